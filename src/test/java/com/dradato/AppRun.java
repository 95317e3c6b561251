package com.dradato;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, as Android would do it: starts the manifest's launcher activity and each
 * activity the app starts after it, runs the main looper while the app's background work finishes,
 * and reads or saves what a screen shows. Shared by the start command (AppStart) and the tests.
 */
public class AppRun {

    public final List<Activity> screens = new ArrayList<>();

    /** Starts the MAIN/LAUNCHER activity that the manifest names, as the launcher does. */
    public Activity launch(android.net.Uri data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The manifest must declare a MAIN/LAUNCHER activity in this package, or info is null.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The launcher query names only the package, while start() needs the resolved class as the
        // component.
        main.setClassName(app, info.activityInfo.name).setData(data);
        return start(main);
    }

    /** Creates, starts and resumes the activity an intent names. */
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the activity and makes it visible; idle() then runs
        // what those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Activities stay here in start order, also after they finish.
        screens.add(activity);
        idle();
        return activity;
    }

    /**
     * A fresh install's state. The session and the loaded shelf are static: a test that calls this
     * starts signed out, with its shelf loaded into its own files.
     */
    public static void freshInstall() {
        // These fields are static and outlive a test in the same process.
        com.dradato.baselibrary.PapyrusConst.BOOK_SHELF_ID = null;
        com.dradato.sociallayer.MBConst.IS_STATS_ACCESS_TOKEN = true;
        com.dradato.sociallayer.MBConst.ACCESS_TOKEN = "-1";
        com.dradato.sociallayer.MBConst.MB_USERNAME_PASSWORD = "";
    }

    /** Launches the app and returns the store once it shows the text. */
    public Activity openStore(String shown) throws Exception {
        launch(null);
        Activity store = follow("com.dradato.bookshelf.BookStoreActivity", 30000);
        // The store's contents load in the background, so the text is polled rather than read
        // once.
        if (!waitFor(() -> texts(store).contains(shown), 30000)) {
            throw new AssertionError("the store shows " + texts(store));
        }
        return store;
    }

    /** Follows each activity the app starts until one of the given class shows; returns it. */
    public Activity follow(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with no component, such as implicit ones, are taken off the queue and
            // dropped. Every other started activity, not only the target, is started and kept in
            // screens.
            if (next != null && next.getComponent() != null) {
                Activity activity = start(next);
                if (activity.getClass().getName().equals(className)) {
                    return activity;
                }
            } else {
                // Nothing new has started yet; the pause lets background threads post their
                // results before the next idle.
                Thread.sleep(50);
            }
        }
        throw new AssertionError(className + " did not show");
    }

    /**
     * Plays the window's shared-element enter transition, as Android does for an activity started
     * with ActivityOptions.makeSceneTransitionAnimation (Robolectric starts it without one).
     */
    public static void enterTransition(Activity activity) {
        android.transition.TransitionManager.beginDelayedTransition(
                (ViewGroup) activity.getWindow().getDecorView(), activity.getWindow().getSharedElementEnterTransition());
        // The layout request lets the transition capture the change, and idle() runs the frame
        // that plays it.
        activity.getWindow().getDecorView().requestLayout();
        idle();
    }

    /** Creates and starts each service the app has started (Robolectric only records them); returns them in order. */
    public static List<android.app.Service> startServices() throws Exception {
        List<android.app.Service> started = new ArrayList<>();
        Intent next;
        // getNextStartedService removes each intent it returns, so every service is built once. A
        // service started from another's onStartCommand is picked up by this same loop.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            // Every service gets flags 0 and start id 1, and it receives the parceled copy rather
            // than the intent the app sent.
            started.add(Robolectric.buildService(type, delivered(next)).create().startCommand(0, 1).get());
        }
        return started;
    }

    /**
     * The intent as a started service gets it: Android hands on a parceled copy, so the service's
     * extras (a TitleObject) are not the objects the screens go on changing. A ResultReceiver
     * crosses as its binder, whose send() reaches the screens' receiver; Robolectric's send() runs
     * the copy's own empty onReceiveResult instead, so the copy holds the screens' receiver.
     */
    public static Intent delivered(Intent sent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            android.os.Bundle extras = sent.getExtras() == null ? new android.os.Bundle() : sent.getExtras();
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof android.os.ResultReceiver) {
                    copy.putExtra(key, (android.os.ResultReceiver) extras.get(key));
                }
            }
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper runs before the first check, so the condition is tested at least once
            // even with zero millis. False comes only from a check made after the deadline.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Runs what the main looper has due, and one frame's time (layout and drawing run on frames). */
    public static void idle() {
        // 17 ms is about one frame at 60 frames a second. The looper's clock moves on by that
        // much, so delayed posts and frame callbacks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** The texts of the visible TextViews (buttons included) in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The first view of the tree, in drawing order, that is of the type and matches; null when none. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree. Empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a window never laid out has; such a window gives
        // a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Drawn at the frame's time, as ViewRootImpl sets it (Robolectric draws no frames, so it stays 0 and a view
        // removed with its ended animation is drawn as at its start, never let go); the first draw lets such views go.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        // The first draw only lets ended-animation views go, and clearing keeps it out of the
        // saved image.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
