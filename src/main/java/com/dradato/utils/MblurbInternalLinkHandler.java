/*
 * Routes link actions coming from a web view ("open", "stats", "create") to social-layer screens
 * and dialogs for one instance id. A single shared instance stores each call's context, web view,
 * ids, title, query map and image url in fields, and the private helpers read these fields, so
 * every call replaces the state left by the previous one. getMBComponent reuses the component
 * registered for the instance id or builds a new one, and re-initialises a reused one; getMBDialog
 * does the same for the dialog.
 */
package com.dradato.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dradato.sociallayer.MBComponent;
import com.dradato.sociallayer.MBComponentDialog;
import com.dradato.sociallayer.MBParams;
import com.dradato.sociallayer.MBlurbUtils;

import java.util.HashMap;

/**
 * Handler to support MblurbInternal link actions
 */
public class MblurbInternalLinkHandler {

    private static final String TAG = "mb internal link";

    private String title;
    private String instanceID;

    /**
     * Query map from the most recent call; getMblurbStats and the share path of doMblurbAction
     * read it.
     */
    private HashMap<String, Object> mapQuery;

    private Context mContext;
    /**
     * Created eagerly, and every caller shares it, so its fields hold whichever call ran last.
     */
    private static MblurbInternalLinkHandler instance = new MblurbInternalLinkHandler();

    private WebView webView;

    private String imageUrl = "";

    /**
     * Rebuilt on each call from the query, web view and action, then passed to component lookup,
     * component set-up and the sign-in screen.
     */
    private MBParams mbParams = null;

    private MblurbInternalLinkHandler() {

    }

    public static MblurbInternalLinkHandler getInstance() {
        return instance;
    }

    /**
     * Every argument is cached before dispatch, so the helpers see only this call's values; an
     * action other than open, stats or create returns after caching with nothing else done.
     */
    public void processMblurbInternalLink(Context context, WebView webView, String action, HashMap<String, Object> mapQuery,
            String imageUrl, String instanceID, String title) {

        // The early return needs both a missing action or instance id and a missing or empty
        // "type"; if only one is missing the call goes on, and a null action then matches none of
        // the actions below.
        if ((action == null || instanceID == null) &&
                (mapQuery == null || !mapQuery.containsKey("type") ||
                        TextUtils.isEmpty(mapQuery.get("type").toString()))) {
            return;
        }

        mbParams = MBParams.getInstance(mapQuery, webView, action);

        mContext = context;
        this.webView = webView;
        this.instanceID = instanceID;
        this.title = title;
        this.mapQuery = mapQuery;
        this.imageUrl = imageUrl;

        // Action names are compared ignoring case, so "OPEN" and "open" behave alike.
        if ("open".equalsIgnoreCase(action)) {
            if (mapQuery != null && mapQuery.containsKey("type")) {
                openMBDialog(mapQuery.get("type").toString());
            }
        } else if ("stats".equalsIgnoreCase(action)) {
            getMblurbStats();

        } else if ("create".equalsIgnoreCase(action)) {

            if (mapQuery != null && mapQuery.containsKey("type")) {

                // A "create" map without "type" does nothing; a missing "text" becomes the empty
                // string.
                doMblurbAction(mapQuery.get("type").toString(),
                        mapQuery.containsKey("text") ? mapQuery.get("text").toString() : "");
            }
        }
    }

    /**
     * Returns true only when the map has both "type" and "onSuccess" keys, for example
     * {"type":"likes","onSuccess":"cb"}; the two values are only checked for presence, and the
     * method then only obtains the component.
     */
    private boolean getMblurbStats() {

        if (mapQuery == null) {

            return false;
        }

        String type = null;
        String onSuccess = null;

        if (mapQuery.containsKey("type")) {

            type = mapQuery.get("type").toString();
        }

        if (mapQuery.containsKey("onSuccess")) {

            onSuccess = mapQuery.get("onSuccess").toString();
        }

        if (type != null && onSuccess != null) {

            getMBComponent();
            return true;
        }

        return false;
    }

    /**
     * Maps a type name, ignoring case, to a home-screen code: likes 1, loves 2, comments 3,
     * commentpost 4; any other name returns false, and the caller ignores that result.
     */
    private boolean openMBDialog(String type) {

        boolean success = true;

        if (type.equalsIgnoreCase("likes")) {

            getMBComponent().startMBHomeScreen(1, null);
        } else if (type.equalsIgnoreCase("loves")) {

            getMBComponent().startMBHomeScreen(2, null);
        } else if (type.equalsIgnoreCase("comments")) {

            getMBComponent().startMBHomeScreen(3, null);
        } else if (type.equalsIgnoreCase("commentpost")) {

            getMBComponent().startMBHomeScreen(4, null);
        } else if (type.equalsIgnoreCase("newslettersignup")) {

            // Newsletter sign-up needs an email login; without one the sign-in screen opens with
            // the current params.
            if (MBlurbUtils.isLoggedInWithEmail(mContext)) {

                getMBComponent().startNewsLetterSignUp(mContext, "");
            } else {

                getMBComponent().startSignInScreen(mbParams);
            }

        } else {

            success = false;
        }

        return success;
    }

    /**
     * Returns true for likes, loves, comments or comment, and share; any other type returns false
     * and does nothing.
     */
    private boolean doMblurbAction(String actionType, String text) {

        MBComponentDialog mbDialog = getMBDialog();

        if (actionType.equalsIgnoreCase("likes")) {

            mbDialog.createLike();
        } else if (actionType.equalsIgnoreCase("loves")) {

            // loves are accepted but trigger no action
        } else if (actionType.equalsIgnoreCase("comments") || actionType.equalsIgnoreCase("comment")) {

            // Uses the same screen code 4 as "commentpost", but passes the text from the query.
            getMBComponent().startMBHomeScreen(4, text);
        } else if (!actionType.equalsIgnoreCase("share") && !actionType.equalsIgnoreCase("share")) {

            return false;
        } else {

            getMBComponent().showCustomShareSelector(mapQuery, imageUrl, webView);
        }

        return true;
    }

    /**
     * The lookup uses both the instance id and the params; either way the component ends up set up
     * with the current context and title.
     */
    private MBComponent getMBComponent() {

        MBComponent mbComp = MBComponent.getCurrentInstance(instanceID, mbParams);

        if (mbComp == null) {

            Utils.Logd(TAG, "mb internal link create new mbdialog");
            mbComp = new MBComponent(mContext, instanceID, title, mbParams);
        } else {

            mbComp.initMBComponent(mContext, instanceID, title, mbParams);
        }

        return mbComp;
    }

    /**
     * The dialog is looked up by instance id alone, and initMBDialog runs whether it was found or
     * newly made.
     */
    private MBComponentDialog getMBDialog() {

        MBComponentDialog mbDialog = MBComponentDialog.getCurrentInstance(instanceID);
        if (mbDialog == null) {

            mbDialog = new MBComponentDialog();
        }

        mbDialog.initMBDialog(mContext, instanceID, this.title);

        return mbDialog;
    }
}
