/*
 * Sets up app-wide services when the process starts. onCreate calls FabricHandler.initFabric and
 * requests the Firebase instance-id token asynchronously. It also creates three notification
 * channels, starts loading the Tag Manager container and sets the web service base URL in MBConst.
 * On debuggable builds it enables WebView debugging. The token callback runs later, so push
 * registration and FlurryHandler setup happen only once the token arrives, and not at all if the
 * request fails.
 */
package com.dradato.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dradato.R;
import com.dradato.analytics.ContainerHolderSingleton;
import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.helpers.FabricHandler;
import com.dradato.helpers.FlurryHandler;
import com.dradato.pushnotification.RegisterPushNotification;
import com.dradato.sociallayer.MBConst;
import com.dradato.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DradaToApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize Fabric Lib
        FabricHandler.initFabric(this);


        // The listener fires after onCreate has returned, so any work that needs the token has to
        // live inside it.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {


                        if (!task.isSuccessful()) {
                            Utils.Logd("ReaderApp", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // The token is passed as the single argument of RegisterPushNotification
                        // through AsyncTaskExecutor.executeConcurrently.
                        AsyncTaskExecutor.executeConcurrently(new RegisterPushNotification(DradaToApp.this), new String[]{token});
                        FlurryHandler.getInstance().initFlurry(DradaToApp.this, token);
                    }
                });
        // Create notification channel for O onward
        HashMap<String, String> notifChannels = new HashMap<String, String>();
        // Keys are channel ids and values are the user-visible names; a HashMap gives no fixed
        // creation order.
        notifChannels.put(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID, "Media Notifications");
        notifChannels.put(PapyrusConst.PUSH_NOTIF_CHANNEL_ID, "Push Notifications");
        notifChannels.put(PapyrusConst.MISCELLANEOUS_CHANNEL_ID, "Miscellaneous");
        createNotificationChannel(notifChannels);

        setUpGoogleTagmanager();
        // Assigned during onCreate, so components created afterwards read this base URL from
        // MBConst.
        MBConst.MBLURB_WEBSERVICE_URL = "https://api.reader-app.example/";
        // Enable WebView debugging on debuggable builds
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void createNotificationChannel(HashMap<String, String> channelsMap) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (String notifChannelId: channelsMap.keySet()) {
                String channelName = channelsMap.get(notifChannelId);
                // Every channel gets default importance, shows on the lock screen publicly and has
                // its sound set to null, so notifications posted to it play no sound.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(notifChannelId, channelName, importance);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null, null);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

        }
    }

    /**
     * This method is responsible to initialize google tag manager.
     */
    private void setUpGoogleTagmanager() {

        TagManager tagManager = TagManager.getInstance(getApplicationContext());
        // Modify the log level of the logger to print out not only warning
        // and error messages, but also verbose, debug, info messages.
        tagManager.setVerboseLoggingEnabled(true);
        // R.raw.gtm_default is supplied as the bundled default container for the container id read
        // from resources.
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault(getResources().getString(R.string.google_tag_mager_key),
                        R.raw.gtm_default);

        ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {

                // The holder is stored even when loading failed, so code reading it from
                // ContainerHolderSingleton must check its status itself.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess())
                    Log.e("TAGManager", "failure loading container");
            }
        };
        // If no result arrives within 2000 ms, the callback receives a result whose status is not
        // successful, which takes the error-log branch.
        pending.setResultCallback(callback, 2000, TimeUnit.MILLISECONDS);


    }

}
