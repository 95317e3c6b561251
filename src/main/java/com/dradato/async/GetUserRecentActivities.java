/*
 * Fetches the user's recent activity since the last saved server timestamp and reports the titles
 * to a listener. When the network is up, doInBackground sends the stored timestamp and the access
 * token to the server and parses the returned stream into titles. It then saves the new timestamp
 * and copies the store count into PapyrusConst. onPostExecute passes the titles, titleList and
 * isSampleExist to the listener on the main thread.
 */
package com.dradato.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelf.CustomBookShelfUtils;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.bookshelfparser.UserRecentActivityParser;
import com.dradato.interfaces.UserActivityListener;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This class is used to get the user recent activities
 * 
 * 
 * This used method {@link SocialLayer#getUserRecentActivity} to get the user recent activities
 * 
 */
public class GetUserRecentActivities extends AsyncTask<Void, Void, Void> {

	 /**
	  * Optional; when null, results are still fetched and saved but nothing is notified.
	  */
	 UserActivityListener userListener=null;
	  PapyrusBaseLibraryActivity baseLibrary;
	  private Context mContext;

	/**
	 * This method is a constructure which is used to initialize PapyrusBaseLibrary and UserActivityListener
	 *
	 * @param context context used for network and preference access
	 * @param baseLibrary its a reference of papyrus baselibrary
	 * @param userListener its a reference of userActivityListner
	 */
	public GetUserRecentActivities(Context context, PapyrusBaseLibraryActivity baseLibrary,
									UserActivityListener userListener) {
		this.mContext = context;
		this.baseLibrary = baseLibrary;
		this.userListener = userListener;
	}
	   

	LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<String, TitleObject>();
	HashMap<String, String>titleList=new HashMap<String, String>();
	String serverTimeStamp = "";
	/**
	 * Stays -1 when offline or when no stream comes back, and PapyrusConst.USER_SHELF_COUNT is
	 * then left unchanged.
	 */
	int storeCount = -1;
	/**
	 * Left null by the three-argument constructor, and that null is what the listener then
	 * receives.
	 */
	Boolean isSampleExist;


	public GetUserRecentActivities(Context context, PapyrusBaseLibraryActivity baseLibrary,
								   UserActivityListener userListener, Boolean isSampleExist) {
		this.mContext = context;
		this.baseLibrary = baseLibrary;
		this.userListener = userListener;
		this.isSampleExist = isSampleExist;
	}
	   

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (Utils.checkNetworkStatus(mContext)) {
			InputStream inputStream = null;
			if (Utils.checkNetworkStatus(mContext))
				inputStream = getRecentActivities();
					
			if (inputStream != null) {
				UserRecentActivityParser userResponseParser = new UserRecentActivityParser(inputStream);
			
				mapTitles = userResponseParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(baseLibrary));
				serverTimeStamp=userResponseParser.getServerTimeStamp();
				// The saved value becomes the lastTimeStamp sent on the next run.
				setServerTimeStamp(serverTimeStamp);
				storeCount = userResponseParser.getStoreCount();
				PapyrusConst.USER_SHELF_COUNT=storeCount;
				// A store count of 2 sets the flag, while 0 or 1 leaves it as it was, so this code
				// never resets it to false.
				if(storeCount > 1)
					BookShelfTheme.MY_SHELF_EXISTS = true;
				// After a parsed response the listener gets null for titleList; otherwise it gets
				// the empty map created with the object.
				titleList=null;
			}
		}
			
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(userListener != null)
			userListener.onUserActivitiesFetched(mapTitles, titleList, isSampleExist);
	}
	
	/**
	 * This method uses {@link SocialLayer#getUserRecentActivity} for working.
	 */
	private InputStream getRecentActivities() {
		InputStream inputStream = null;

		try {
			String lastTimeStamp=getServerTimeStamp();
			inputStream = SocialLayer.getUserRecentActivity(MBConst.ACCESS_TOKEN,lastTimeStamp);
			
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
		return inputStream;
	}
	
	private void setServerTimeStamp(String serverTimeStamp)
	{
		SharedPreferences sharedPreferences= SharedPref.getBookShelfSharedPref(mContext);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString("LastTimestamp", serverTimeStamp);
		// commit() writes synchronously; this runs from doInBackground, off the main thread.
		editor.commit();
	}

	/**
	 * Returns the last server timestamp saved in preferences.
	 */
	private String getServerTimeStamp()
	{
		SharedPreferences sharedPreferences= SharedPref.getBookShelfSharedPref(mContext);
		// Returns an empty string when nothing has been saved yet, as on the first run.
		return sharedPreferences.getString("LastTimestamp", "");
	}
}
