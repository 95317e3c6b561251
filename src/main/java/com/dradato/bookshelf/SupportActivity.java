/*
 * Shows a themed support form where the user describes a problem, optionally lists the steps that
 * led to it, and gives an email address unless already logged in with one. Pressing send checks
 * the input and builds a JSON payload from the form plus a device summary. sendLogAsEmail then
 * works on a background thread: it gathers log, preference and database files, packs those that
 * exist into an AES-encrypted zip in the cache directory, and posts the zip with the JSON through
 * SocialLayer. The server's message is shown in a toast on the UI thread. The visible progress
 * views and the send button's clickability act as the busy state shared by the click handler, the
 * JavaScript bridge and the upload thread.
 */
package com.dradato.bookshelf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradato.async.GetStoreShelfSettingsAsync;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.DatabaseHelper;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.customviews.PButton;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.CustomLog;
import com.dradato.utils.FileUtils;
import com.dradato.utils.MapUtils;
import com.dradato.utils.PermissionUtil;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must set mContext and call init before configUI and startListingFiles, because both of
 * those use the views and context that init prepares.
 */
public class SupportActivity extends PapyrusBaseLibraryActivity implements View.OnClickListener {

    Context mContext;
    PButton btnSend;
    EditText etComments, etRecentChanges, etEmail;
    ProgressBar pdDialog;
    FrameLayout fltopbar;
    /**
     * init assigns this value as the send button's id, replacing its layout id, so onClick can
     * switch on a compile-time constant.
     */
    private final int BTN_SEND = 1;
    PTextView tvHeader, tvCommentHeader, tvCommentSubHeader, tvRecentHeader, tvRecentSubHeader, tvEmailHeader;
    LinearLayout llProgress;
    ImageView ivBackground, ivHeaderBG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes at once instead of rebuilding the form, so text typed before
        // the recreation is dropped rather than restored.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // This enter animation pairs with the exit animation used in onBackPressed.
        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        setContentView(R.layout.activity_support);


        // With the status bar shown, fullscreen is cleared and the bar made translucent, and init
        // pads the root view by the bar's height so the top bar is not drawn underneath it.
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mContext = this;

        init();
        configUI();
        startListingFiles();
    }

    private void startListingFiles() {
        // The log file is created and listing started only when the helper returns false. Request
        // code 10 must match the case in onRequestPermissionsResult, which calls this method again
        // after a grant.
        if (!PermissionUtil.askForPermissionIfNeeded(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                mContext.getResources().getString(R.string.storage_permission_description), 10)) {
            CustomLog.createCustomLogFile(mContext);
            CustomLog.startListingFiles(mContext);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
                // An interrupted request delivers empty arrays: nothing was granted or refused.
                if (grantResults.length == 0)
                    break;
                // Only the first result is read, because the request asks for a single permission.
                // A refusal shows a snackbar with the same explanation text.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startListingFiles();
                } else {
                    PermissionUtil.showSnackBar(mContext, permissions[0],
                            mContext.getResources().getString(R.string.storage_permission_description), requestCode);
                }
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!PapyrusConst.ALLOW_SCREEN_ROTATION) {

        } else {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }

    /**
     * Looks up the platform dimension named status_bar_height and returns 0 when no such resource
     * exists, so init then adds no top padding.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void init() {
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            findViewById(R.id.clParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            findViewById(R.id.clParent).setPadding(0, getStatusBarHeight(), 0, 0);
        }
        tvHeader = (PTextView) findViewById(R.id.tvHeader);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvCommentHeader = (PTextView) findViewById(R.id.tvCommentHeader);
        tvCommentHeader.setTypeFace(10);
        tvCommentSubHeader = (PTextView) findViewById(R.id.tvCommentSubHeader);
        tvRecentHeader = (PTextView) findViewById(R.id.tvRecentHeader);
        tvRecentHeader.setTypeFace(10);
        tvRecentSubHeader = (PTextView) findViewById(R.id.tvRecentSubHeader);
        etComments = (EditText) findViewById(R.id.etComments);
        etRecentChanges = (EditText) findViewById(R.id.etRecentChanges);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvEmailHeader = (PTextView) findViewById(R.id.tvEmailHeader);
        tvEmailHeader.setTypeFace(10);
        btnSend = (PButton) findViewById(R.id.btnSend);
        // Overwrites the id from the layout with BTN_SEND, which onClick matches on.
        btnSend.setId(BTN_SEND);
        btnSend.setOnClickListener(this);
        btnSend.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        // For a user logged in with email the email field stays hidden. onClick then skips email
        // validation and never puts an Email key into the form map.
        if (MBlurbUtils.isLoggedInWithEmail(mContext)) {
            tvEmailHeader.setVisibility(View.GONE);
            etEmail.setVisibility(View.GONE);
        }
        llProgress = (LinearLayout) findViewById(R.id.llProgress);
        pdDialog = (ProgressBar) findViewById(R.id.pddialog);
        // The progress views start hidden. onClick shows them while an upload runs, and the UI
        // callback in sendLogAsEmail hides them again.
        llProgress.setVisibility(View.GONE);
        pdDialog.setVisibility(View.GONE);

        setColors();
    }

    private void setColors() {
        // mutate() gives each view its own drawable state, so recolouring here does not change
        // other views that share the same background resource. Backgrounds that are not
        // GradientDrawable keep their original colours. The input fields get a 1-pixel stroke in
        // the theme colour.
        if (btnSend.getBackground() != null && btnSend.getBackground() instanceof GradientDrawable) {
            GradientDrawable shape =  (GradientDrawable) btnSend.getBackground().mutate();
            shape.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            shape.invalidateSelf();
        }
        if (etComments.getBackground() != null && etComments.getBackground() instanceof GradientDrawable) {
            GradientDrawable shape =  (GradientDrawable) etComments.getBackground().mutate();
            shape.setStroke(1, BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            shape.invalidateSelf();
        }
        if (etRecentChanges.getBackground() != null && etRecentChanges.getBackground() instanceof GradientDrawable) {
            GradientDrawable shape =  (GradientDrawable) etRecentChanges.getBackground().mutate();
            shape.setStroke(1, BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            shape.invalidateSelf();
        }
        if (etEmail.getBackground() != null && etEmail.getBackground() instanceof GradientDrawable) {
            GradientDrawable shape =  (GradientDrawable) etEmail.getBackground().mutate();
            shape.setStroke(1, BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            shape.invalidateSelf();
        }
    }

    private void configUI() {
        tvHeader.setText(getResources().getText(R.string.bs_slide_menu_item_help));
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
        FrameLayout.LayoutParams lytpInneView = (FrameLayout.LayoutParams) ivHeaderInnerView.getLayoutParams();
        // The height is the top bar height minus three density units. For example, a 112 px bar at
        // density 2.0 gives 106 px. The view is hidden just after, but it is still passed to
        // SetHeader.
        lytpInneView.height = (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (PapyrusConst.DISPLAY_DENSITY * 3));
        ivHeaderInnerView.setLayoutParams(lytpInneView);

        ivHeaderInnerView.setVisibility(View.GONE);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        // SHELF_BACKGROUND is either a colour string starting with '#', parsed by Color.parseColor
        // (for example "#FF0000"), or a file name under the bookshelf base directory, loaded at
        // screen width through Glide. When it is null, the layout's default background stays.
        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                String shelfBackgroundPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND;
                File shelfBackgroundImgFile = new File(shelfBackgroundPath);
                new GlideLib(mContext, shelfBackgroundImgFile, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, null);
            }
        }

        BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);
    }

    private JSONObject createFormData(Map<String, String> formValues) {

        // The line separators are the two characters backslash and n, written as "\\n" in source,
        // not newline characters.
        String strDeviceInfo = "Manufacturer - " + Build.MANUFACTURER
                + "\\nDevice Model - " + Build.MODEL
                + "\\nID - " + Build.ID
                + "\\nDisplay - " + Build.DISPLAY
                + "\\n Build.VERSION.SDK_INT - " + Build.VERSION.SDK_INT
                + "\\n Build.VERSION.RELEASE - " + Build.VERSION.RELEASE
                + "\\n Build.VERSION.INCREMENTAL - " + Build.VERSION.INCREMENTAL
                + "\\n Build.VERSION.HOST - " + Build.HOST
                + "\\n Build.VERSION.BRAND - " + Build.BRAND
                + "\\n Total Device Ram - " + Utils.getTotalRam(mContext)
                + "\\n Total Internal Storage - " + Utils.getTotalInternalMemorySize()
                + "\\n Available Internal Storage - " + Utils.getAvailableInternalMemorySize()
                + "\\n Total External Storage - " + Utils.getTotalExternalMemorySize()
                + "\\n Available External Storage - " + Utils.getAvailableExternalMemorySize()
                + "\\n Build.VERSION.HOST - " + Build.HOST;


        // The keys read from formValues must match those put by onClick and those produced from
        // the JavaScript bridge's JSON. A missing key yields null, and JSONObject.put with a null
        // value removes the key, so absent fields are simply left out of the payload.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Type", "Support");
            jsonObject.put("Comments", formValues.get("commenttext"));
            jsonObject.put("RecentChanges", formValues.get("Steps_to_recreate"));
            jsonObject.put("Email", formValues.get("Email"));
            jsonObject.put("DeviceInfo", strDeviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * The whole collect, zip and post sequence runs on a new thread, so the click handler returns
     * at once. Only the final toast and the progress reset go back to the UI thread.
     */
    public void sendLogAsEmail(final JSONObject userTextJson) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                CustomLog.startListingFiles(mContext);

                ArrayList<String> attachments = new ArrayList<String>();
                // This task is started but not waited on, so nothing here ensures it has finished
                // before the zip is built.
                if (Utils.doExecuteOnExecutor()) {
                    new GetStoreShelfSettingsAsync(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetStoreShelfSettingsAsync(mContext).execute();
                }

                // The custom log in the cache directory is attached when it exists or is readable.
                File customLog = new File(mContext.getCacheDir() + "/" + "TrellLog.txt");
                if (customLog.exists() || customLog.canRead())
                    attachments.add(customLog.getAbsolutePath());
                // This path is added without any check; zipContentsWithPwd later skips every path
                // whose file does not exist.
                attachments.add(Environment.getExternalStorageDirectory() + "/" + "SharedPrefernce.txt");
                // The database export has to run before the check for the backup file further
                // down, or that file would not yet be there to attach.
                exportDbToSdCard();
                List<String> bookIds = getDownloadedBooks();
                if (bookIds != null && bookIds.size() > 0) {
                    // For each downloaded book, that book's PapertrellExtras.sqlite is copied
                    // beside itself under a name prefixed with the book id. For example, book
                    // "123" gives "123PapertrellExtras.sqlite", so each book's copy carries a
                    // distinct name. A book whose copy fails is left out, and the rest still go
                    // in.
                    for (final String bookId : bookIds) {
                        File sqlLiteExtras = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + "PapertrellExtras.sqlite");
                        File bookSQlLiteExtras = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");
                        if (sqlLiteExtras.exists()) {
                            try {
                                copy(sqlLiteExtras, bookSQlLiteExtras);
                                attachments.add(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                File exportedDBFile = new File(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
                if (exportedDBFile.exists())
                    attachments.add(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
                // The zip is built only after every attachment is listed. deleteLogs then removes
                // the custom log and the id-prefixed copies whether or not zipping worked, since
                // the archive holds its own copy of each file.
                zipContentsWithPwd(attachments, mContext.getCacheDir() + "/" + "TrellLog.zip");
                deleteLogs(bookIds);

                HashMap<String, String> Params = new HashMap<String, String>();
                Params.put("UserTextJson", userTextJson.toString());
                // The file parameter is added only when a zip was actually produced; otherwise the
                // form JSON is posted alone.
                if (new File(mContext.getCacheDir() + "/" + "TrellLog.zip").exists()) {
                    Params.put("file", mContext.getCacheDir() + "/" + "TrellLog.zip");
                }
                // postSupportForm blocks this background thread. A null stream is handled below as
                // a failure.
                final InputStream is = SocialLayer.postSupportForm(Params, MBConst.ACCESS_TOKEN);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress views are hidden and the button is made clickable again
                        // whatever the outcome. The default failure text is replaced only when the
                        // response parses into exactly three values; the third, Message, is then
                        // shown.
                        if (pdDialog != null) {
                            llProgress.setVisibility(View.GONE);
                            pdDialog.setVisibility(View.GONE);
                            btnSend.setClickable(true);
                            String msg = "Failed to submit your request. Check your network connection and try again.";

                            if (is != null) {
                                String nodeValues[] = XMLUtils.getDocNodeValue(is, new String[]{"StatusCode", "Status", "Message"}, false);
                                if (nodeValues != null && nodeValues.length == 3)
                                    msg = nodeValues[2];
                            }
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        }).start();
    }

    private void exportDbToSdCard() {
        DatabaseHelper.exportDbToPath(mContext);
    }


    /**
     * Copies in 1 KB chunks until read returns no more bytes, overwriting dst if it exists.
     * Callers catch the IOException and skip that file.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private void zipContentsWithPwd(ArrayList<String> attachments, String destZipFile) {
        // Initiate ZipFile object with the path/name of the zip file.
        try {

            // Any earlier archive is deleted first, so addFiles creates a new zip instead of
            // adding entries to the old one.
            if (new File(destZipFile).exists()) {
                new File(destZipFile).delete();
            }
            ArrayList<File> filesToAdd = new ArrayList<File>();
            ZipFile zipFile = new ZipFile(destZipFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level
            // Entries are deflated at normal level and encrypted with 256-bit AES using the
            // password set below.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            // Only paths that exist on disk are added, which is what lets the caller pass optional
            // files such as the preference dump without checking them first.
            for (int i = 0; i < attachments.size(); i++) {
                if (new File(attachments.get(i)).exists())
                    filesToAdd.add(new File(attachments.get(i)));
            }

            // Add the existing files to the zip file
            zipFile.addFiles(filesToAdd, parameters);
        } catch (ZipException e) {
            // On a ZipException the archive may be missing or incomplete. The caller only checks
            // whether the zip file exists before attaching it.
            e.printStackTrace();
        }
    }

    // Appends the entries of the given shared preferences to a file.
    private boolean saveSharedPreferencesToFile(File dst, String PREF) {
        // Returns true only when every entry was written. Each entry is written as "key : - value"
        // between newline bytes; for example, key "theme" with value 3 gives "\ntheme : - 3\n".
        // ObjectOutputStream also writes its stream header when constructed, and the file is
        // opened in append mode.
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst, true));
            SharedPreferences pref = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                String sharedPrefs = key + " : - " + value;
                output.write('\n');
                output.write(sharedPrefs.getBytes("UTF-8"));
                output.write('\n');
            }
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    private List<String> getDownloadedBooks() {
        List<String> downloadedBookIds = null;
        try {
            // Any exception is swallowed and null is returned, which both callers treat the same
            // as having no downloaded books.
            downloadedBookIds = booksViewModel.getBookIdByStatus(2);
        } catch (Exception e) {
        }
        return downloadedBookIds;
    }

    private void deleteLogs(List<String> bookIds) {
        // Removes the custom log through CustomLog and the id-prefixed database copies made in
        // sendLogAsEmail. The original PapertrellExtras.sqlite files are left in place.
        CustomLog.deleteCustomLogFile(mContext);
        if (bookIds != null && bookIds.size() > 0) {
            for (final String bookId : bookIds) {
                File actualsqlLiteExtras = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId + File.separator + bookId + "PapertrellExtras.sqlite");
                if (actualsqlLiteExtras.exists()) {
                    actualsqlLiteExtras.delete();
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case BTN_SEND:
                boolean loggedInWithEmail = MBlurbUtils.isLoggedInWithEmail(mContext);
                // An empty comment does not send anything; instead the hint text turns red. The
                // network check shows its own toast when it fails.
                if (TextUtils.isEmpty(etComments.getText())) {
                    etComments.setHint("Please enter your issue/suggestions here.");
                    etComments.setHintTextColor(Color.RED);
                } else if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    String emailValidationMessage = Utils.loginValidation(etEmail.getText().toString().trim());
                    // Only the two named validation messages block sending, and only for users not
                    // logged in with email. Any other message from loginValidation lets the
                    // request go through.
                    if (!loggedInWithEmail && (emailValidationMessage.equalsIgnoreCase("Email cannot be empty") || emailValidationMessage.equalsIgnoreCase("Email is invalid"))) {
                        Utils.showToast(mContext, emailValidationMessage);
                    } else {
                        llProgress.setVisibility(View.VISIBLE);
                        pdDialog.setVisibility(View.VISIBLE);
                        // The button is disabled before the upload starts, so a second tap cannot
                        // start another upload until the UI callback in sendLogAsEmail enables it
                        // again.
                        btnSend.setClickable(false);
                        Map<String, String> formValues = new HashMap<>();
                        formValues.put("commenttext", etComments.getText().toString());
                        formValues.put("Steps_to_recreate", etRecentChanges.getText().toString());
                        if (!loggedInWithEmail) {
                            formValues.put("Email", etEmail.getText().toString());
                        }
                        sendLogAsEmail(createFormData(formValues));
                    }
                }
                break;

            default:
                break;
        }
    }

    private class FormDataInterface {
        @JavascriptInterface
        public void processFormData(String jSONObjectString) {
            if (Utils.checkNetworkAndShowToast(mContext, true)) {
                if (pdDialog != null && pdDialog.getVisibility() == View.VISIBLE) {
                    Utils.showToast(mContext, "Your complaint/feedback is being submitted. Please wait.");
                } else {

                    Map<String, String> formValues = MapUtils.convertToMap(jSONObjectString);
                    sendLogAsEmail(createFormData(formValues));
                }
            }
        }
    }

}
