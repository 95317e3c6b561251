package com.dradato.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dradato.baselibrary.R;
import com.dradato.utils.Utils;

import java.io.IOException;

/**
 * GCM registration that caches the ID in private SharedPreferences together with the app
 * versionCode it was issued for.
 */
public class GCMHandler implements IPNSListener {
  public static final String REG_ID = "regId";
  private static final String APP_VERSION = "appVersion";
  static final String TAG = "Register Activity";

  public interface IRetrieveRegistration {
    void onReceiveRegistrationID(String aRegistrationID, boolean isNewRegID);
  }

  private String registrationID = null;

  private Context mContext;
  /**
   * Static, so every instance shares the last sender ID read from resources.
   */
  private static String SENDER_ID;
  private GoogleCloudMessaging gcm = null;
  private PushNotificationListener mListener;

  /**
   * Creates the handler and reads the GCM sender ID from resources.
   * 
   * @param aContext
   */
  public GCMHandler(final Context aContext) {
    mContext = aContext;
    SENDER_ID = aContext.getResources().getString(R.string.gcm_SenderId);
  }

  /**
   * this method is for retrieving a registrationId for the current device.
   * 
   * @param aContext
   * @param listener
   */
  @Override
  public void retrieveRegistrationID(Context aContext, PushNotificationListener listener) {
    mListener = listener;
    mContext = aContext;
    SENDER_ID = aContext.getResources().getString(R.string.gcm_SenderId);
    gcm = GoogleCloudMessaging.getInstance(mContext);
    registrationID = getRegistrationId(mContext);
    // An empty result means no stored ID or a changed app version; only then is a new registration
    // requested in the background.
    if (registrationID.equals("")) {
      if (Utils.doExecuteOnExecutor())
        new RegisterAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      else
        new RegisterAsynch().execute(new Void[0]);
    } else {
      // A cached ID is reported at once with isNewRegID false.
      mListener.onReceivePNSToken(registrationID, false);
    }
  }

  /**
   * for register registrationId
   */
  private class RegisterAsynch extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        // If register throws, registrationID keeps its earlier value (empty here) and nothing is
        // stored, yet onPostExecute still reports it as new.
        registrationID = gcm.register(SENDER_ID);
        storeRegistrationId(mContext, registrationID);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aResult) {
      super.onPostExecute(aResult);
      // Runs on the main thread after doInBackground, so the listener is always called, even after
      // a failed register.
      mListener.onReceivePNSToken(registrationID, true);
    }
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   * 
   * @param aContext context used to read the app version.
   * @param aRegId registration ID
   */
  private void storeRegistrationId(Context aContext, String aRegId) {
    // Must use the same preferences file and keys that getRegistrationId reads.
    final SharedPreferences prefs =
        mContext.getSharedPreferences("com.dradato" + ".GCM", Context.MODE_PRIVATE);
    int appVersion = getAppVersion(aContext);
    Utils.Logi(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(REG_ID, aRegId);
    editor.putInt(APP_VERSION, appVersion);
    editor.apply();
  }

  /**
   * Gets the current registration ID for application on GCM service, if there is one.
   * <p>
   * If result is empty, the app needs to register.
   * 
   * @return registration ID, or empty string if there is no existing registration ID.
   */
  private String getRegistrationId(Context aContext) {
    final SharedPreferences prefs =
        mContext.getSharedPreferences("com.dradato" + ".GCM", Context.MODE_PRIVATE);
    String registrationId = prefs.getString(REG_ID, "");
    if (registrationId == null || registrationId.equals("")) {
      Utils.Logi(TAG, "Registration not found.");
      return "";
    }
    // If the app was updated, the stored regID is treated as missing
    // since it is not guaranteed to work with the new app version.
    int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(aContext);
    if (registeredVersion != currentVersion) {
      Utils.Logi(TAG, "App version changed.");
      return "";
    }
    return registrationId;
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context aContext) {
    try {
      PackageInfo packageInfo =
          aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Should never happen
      Utils.Logd("RegisterActivity", "I never expected this! Going down, going down!" + e);
      // Turns the checked exception into an unchecked one; the package is looked up by its own
      // name.
      throw new RuntimeException(e);
    }
  }
}
