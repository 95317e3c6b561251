package com.dradato.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Runtime permission requests for an Activity. The result comes back to the Activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtil {

    /**
     * Returns false when the permission is already held. Otherwise asks for it and returns true:
     * directly, or, when the user has refused it before, through a snack bar that explains why
     * it is needed.
     */
    public static boolean askForPermissionIfNeeded(Context context, String permission, String rationale, int requestCode) {
        // With the permission already held, the Activity's onRequestPermissionsResult is not
        // called.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The context must be an Activity; anything else throws ClassCastException.
        Activity activity = (Activity) context;
        // This is true only after an earlier refusal where the user did not choose "don't ask
        // again".
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showSnackBar(context, permission, rationale, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return true;
    }

    /**
     * Shows the reason for a refused permission. Its action asks again while the system still
     * lets the app ask; once the user has chosen not to be asked again, it opens the app's
     * settings page instead, where the permission can be granted.
     */
    public static void showSnackBar(final Context context, final String permission, String rationale, final int requestCode) {
        final Activity activity = (Activity) context;
        // The snack bar is attached to the Activity's content root, so it shows over any layout.
        View view = activity.findViewById(android.R.id.content);
        // Read once, when the snack bar is built. The action keeps this answer even if the user
        // changes the permission in the meantime.
        final boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        // LENGTH_INDEFINITE keeps the explanation up until the action is tapped or it is
        // dismissed.
        Snackbar snackbar = Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(canAskAgain ? "Allow" : "Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canAskAgain) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    // Granting from the settings page sends no onRequestPermissionsResult. The
                    // caller has to check the permission again when the screen resumes.
                    context.startActivity(intent);
                }
            }
        });
        snackbar.show();
    }
}
