/*
 * Sends a push token to the server on a background thread and records in shared preferences
 * whether the server accepted it.
 */
package com.dradato.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.SharedPref;
import com.dradato.utils.XMLUtils;

public class RegisterPushNotification extends AsyncTask<String, Void , String[]> {

    Context mContext;
    public RegisterPushNotification(Context context){
        this.mContext = context;
    }

    @Override
    protected String[] doInBackground(String... params) {
      // params[0] must hold the token, so callers pass at least one string.
      String reply = SocialLayer.registerPushNotification(params[0], MBConst.ACCESS_TOKEN);

      // Index 1 below is read as the second requested node, Status, and any case of "success" sets
      // the stored flag.
      String[] response = XMLUtils.getDocNodeValue(reply, new String[] {"StatusCode", "Status", "Value", "Message"},
              false);
      if(response != null && response.length > 1 && response[1] != null && response[1].equalsIgnoreCase("success"))
        storePnsUpdateValue(true);
      return response;
    }

    @Override
    protected void onPostExecute(String[] response) {
        if(response != null && response.length >1 && response[1]!= null && response[1].equalsIgnoreCase("success")) {
        }
        super.onPostExecute(response);
    }

    /**
     * To store the value(false/true) status of push notification token updated to server
     * SharedPref
     *
     * @param aValue - flag true - push notification token updated to server; false - not
     *        updated
     */
    private void storePnsUpdateValue(boolean aValue) {
        // The flag is only ever set to true here, so a failed registration leaves any earlier
        // value in place.
        SharedPreferences.Editor editor = SharedPref.getBookShelfSharedPref(mContext).edit();
        editor.putBoolean("storePnsUpdateValue", aValue);
        editor.commit();
    }

    /**
     * Reads the same key that storePnsUpdateValue writes, defaulting to false before any
     * successful registration.
     */
    public boolean isPnsRegisteredToServer() {
        return SharedPref.getBookShelfSharedPref(mContext).getBoolean("storePnsUpdateValue",
                false);
    }
}
