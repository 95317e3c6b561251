/*
 * Tests that a Firebase message delivered to DradaToMessagingService posts one notification on the
 * app's push channel. Tapping that notification must open PapyrusLogin with the message's deep
 * link, and an image key must give a big-picture notification. Other tests check that a new token
 * reaches the server and that GCMBroadcastReceiver also shows a notification with the link. Each
 * test calls the service or receiver directly, then reads the posted notifications from
 * Robolectric's shadow NotificationManager through posted(). The stub server is started once for
 * the whole class.
 */
package com.dradato.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dradato.AppRun;
import com.dradato.PapyrusLogin;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.SharedPref;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications delivered to the app's messaging service, and its token reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Deep link put into the test messages; the first and fourth tests expect it back as the data
     * of the intent the notification's tap fires.
     */
    private static final String LINK = "dradato://navigatetotitle/0400000000101";

    /**
     * Runs once before any test of the class, so every test talks to the same running stub server.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void deliveredMessageShowsItsNotificationWhoseTapOpensTheAppOnItsLink() throws Exception {
        // No image is passed, so the message gets no image key and a plain notification is
        // expected.
        deliver(message("New in the store", "The Little Reader is here.", LINK, null));

        // only() fails the test unless exactly one notification was posted, so a duplicate post is
        // caught here.
        Notification shown = only(posted());
        assertEquals(PapyrusConst.PUSH_NOTIF_CHANNEL_ID, shown.getChannelId());
        assertEquals("New in the store", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Little Reader is here.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its shadow keeps the Intent it was built from, so
        // the target activity and data are read without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PapyrusLogin.class.getName(), tap.getComponent().getClassName());
        assertEquals(LINK, tap.getDataString());
    }

    @Test
    public void aBannerImageInTheMessageIsShownAsTheNotificationsPicture() throws Exception {
        // With a URL here, message() adds the image key that the big-picture check below depends
        // on.
        deliver(message("Listen", "Two tunes from the sea.", LINK,
                "https://api.reader-app.example/images/banner-listen.png"));

        // The banner is downloaded before the notification shows.
        assertTrue(AppRun.waitFor(() -> posted().size() == 1, 20000));
        // EXTRA_TEMPLATE holds the class name of the style the builder used, so a plain
        // notification fails this comparison.
        assertEquals(Notification.BigPictureStyle.class.getName(),
                posted().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's start registers its token first; then the flag is cleared to see the new one's.
        assertTrue(AppRun.waitFor(() -> SharedPref.getBookShelfSharedPref(app)
                .getBoolean("storePnsUpdateValue", false), 20000));
        // commit() writes synchronously, so the wait below only succeeds once the app sets the
        // flag again for the new token.
        SharedPref.getBookShelfSharedPref(app).edit().putBoolean("storePnsUpdateValue", false).commit();

        // The host's part: the instance id's token changes, then the service hears of it.
        String token = "refreshed-" + System.nanoTime();
        // System.nanoTime in the token makes it differ on every run; it is written to this
        // preferences file before onNewToken so both hold the same value.
        app.getSharedPreferences("firebase_iid_stand_in", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        // create() runs the service's onCreate before onNewToken is called on that instance.
        Robolectric.buildService(DradaToMessagingService.class).create().get().onNewToken(token);

        assertTrue(AppRun.waitFor(() -> SharedPref.getBookShelfSharedPref(app)
                .getBoolean("storePnsUpdateValue", false), 20000));
        // The server knows the token already: sending it again re-registers it.
        String reply = SocialLayer.registerPushNotification(token, "-1");
        // The server's reply is the assertion message, so a failure shows what it answered.
        assertTrue(reply, reply.contains("re-registered"));
    }

    @Test
    public void aGcmMessageShowsItsNotificationWithItsLink() throws Exception {
        // The data extra is a JSON string: alert is expected as the notification text and the ^d
        // key carries the link, as the assertions below check.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("data", "{\"alert\":\"Harbour Songs has a new tune.\",\"title\":\"Listen\",\"^d\":\"" + LINK + "\"}");
        // The receiver is called directly with the application context; no broadcast is sent.
        new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), gcm);

        Notification shown = only(posted());
        assertEquals("Harbour Songs has a new tune.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LINK, shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }

    /** A message as Google's service hands it over: a notification part and data. */
    private static RemoteMessage message(String title, String body, String link, String image) {
        Bundle bundle = new Bundle();
        // Keys under the gcm. prefix make up the notification part; keys outside it, such as
        // deeplink and is_background, end up in the message's data map.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        bundle.putString("deeplink", link);
        bundle.putString("is_background", "false");
        // Only a non-null image adds the key, so the first test's message has no picture.
        if (image != null) {
            bundle.putString("image", image);
        }
        return new RemoteMessage(bundle);
    }

    private static void deliver(RemoteMessage message) {
        // A fresh service instance is built for each delivery; idling afterwards lets work the
        // service queued run before the caller reads the notifications.
        Robolectric.buildService(DradaToMessagingService.class).create().get().onMessageReceived(message);
        AppRun.idle();
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists the notifications posted in this test's application, in the order the shadow
        // manager holds them.
        return shadowOf(manager).getAllNotifications();
    }

    private static Notification only(List<Notification> notifications) {
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }
}
