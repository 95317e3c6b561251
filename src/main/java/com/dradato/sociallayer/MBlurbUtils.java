package com.dradato.sociallayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.dradato.analytics.GoogleAnalyticsTracking;
import com.dradato.analytics.GoogleTagManager;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Utility class which contains mblurb data and utility methods.
 */
public class MBlurbUtils {

	/**
	 * Stores {@link PapyrusBaseLibraryActivity} object <code>activity</code> in {@link MBComponent#baseLibraryActivity} 
	 * @param activity {@link PapyrusBaseLibraryActivity} object
	 */
	public static void setBaseLibraryActivity(PapyrusBaseLibraryActivity activity) {
		// updateAccessToken and setAccessToken do nothing while this is null.
		MBComponent.baseLibraryActivity = activity;
	}
	
	/**
	 * Fetches the comment, like and love counts of the current book together with the user's actions
	 * and stores them in the static variables of {@link MBConst}.
	 * @param userEmail first request parameter
	 * @param access_token access token, fetched if empty or "-1"
	 * @param isCSRF CSRF flag passed on to the request
	 */
	public static void getAllCommentsCount(String userEmail,String access_token,boolean isCSRF) {
		access_token=getAccessTokenIfEmpty(access_token);
		SocialLayer socialLayer = new SocialLayer();
		InputStream inputStream= socialLayer.getAllCommentCount(userEmail, access_token, isCSRF, PapyrusConst.CURRENT_BOOK_ID);
		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 String name;
		 // The counts and flags are reset before parsing, so a failed parse or a type missing from
		 // the response leaves it at 0 and false rather than at a stale value.
		 MBConst.tot_love_count=0;
		 MBConst.tot_like_count=0;
		 MBConst.tot_comments_count=0;
		 MBConst.IS_LOVE_USER_ACTIVE=false;
		 MBConst.IS_LIKE_USER_ACTIVE=false;
		 MBConst.IS_COMMENT_USER_ACTIVE=false;
		 try {
				Document document = dbf.newDocumentBuilder().parse(inputStream);
			   NodeList nodList = document.getElementsByTagName("Name");
			    for (int i = 0; i < nodList.getLength(); i++) { 
			      // Count and UserAction are read by the same index as Name, so the response must
			      // list the three tags in matching order for each entry.
			      name=document.getElementsByTagName("Name").item(i).getTextContent();
			      if(name.equalsIgnoreCase("Comment")){
					MBConst.tot_comments_count=Integer.parseInt(document.getElementsByTagName("Count").item(i).getTextContent());
					MBConst.IS_COMMENT_USER_ACTIVE=Boolean.parseBoolean(document.getElementsByTagName("UserAction").item(i).getTextContent());
			      }
				 else if(name.equalsIgnoreCase("Like")){
					MBConst.tot_like_count=Integer.parseInt(document.getElementsByTagName("Count").item(i).getTextContent());
					MBConst.IS_LIKE_USER_ACTIVE=Boolean.parseBoolean(document.getElementsByTagName("UserAction").item(i).getTextContent());
			      }
			     else if(name.equalsIgnoreCase("love")){
					MBConst.tot_love_count=Integer.parseInt(document.getElementsByTagName("Count").item(i).getTextContent());
					MBConst.IS_LOVE_USER_ACTIVE=Boolean.parseBoolean(document.getElementsByTagName("UserAction").item(i).getTextContent());
			      }
			      
			    }
					inputStream.close();
			
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Get Total Count of comments for a particular book irrespective of User.
	 * 
	 *  Note: Invoke this method to update total comments list.
	 * @param username username
	 * @param accessToken access token, fetched if empty or "-1"
	 * @return True, if Comment has been accepted by the user, otherwise false returned 
	 */
	public static boolean getTotalComments(String username,String accessToken){
		accessToken=getAccessTokenIfEmpty(accessToken);
		SocialLayer objSocialLayer = new SocialLayer();
		InputStream inputStream = objSocialLayer.getTotalComments(username, accessToken,PapyrusConst.CURRENT_BOOK_ID);
		Object []values=getCountAndUserAction(inputStream);
		// A failed request or parse sets the count to 0 and returns false.
		MBConst.tot_comments_count=(Integer) values[0];
		return (Boolean) values[1];
	}
	
	/**
	 * Get Total Count of Like for a particular book irrespective of user. 
	 * Note: Invoke this method to set  Total Like count.
	 * @param username username
	 * @param accessToken access token, fetched if empty or "-1"
	 * @return True, if Like has been accepted by the user, otherwise false returned
	 */
	public static boolean getTotalLikeCount(String username, String accessToken){
		accessToken=getAccessTokenIfEmpty(accessToken);
		SocialLayer objSocialLayer = new SocialLayer();
		InputStream inputStream = objSocialLayer.getTotalLikeCount(username, accessToken,PapyrusConst.CURRENT_BOOK_ID);
		Object []values=getCountAndUserAction(inputStream);
		MBConst.tot_like_count=(Integer) values[0];
		return (Boolean) values[1];
	}
	
	/**
	 * Get Total Count of Love for a particular book irrespective of user.
	 * Note: Invoke this method to set Total Love List.
	 * @param username username
	 * @param accessToken access token, fetched if empty or "-1"
	 * @return True, if Love has been accepted by the user, otherwise false returned
	 */
	public static boolean getTotalLoveCount(String username,String accessToken){
		accessToken=getAccessTokenIfEmpty(accessToken);
		SocialLayer objSocialLayer = new SocialLayer();
		InputStream inputStream = objSocialLayer.getTotalLoveCount(username, accessToken,PapyrusConst.CURRENT_BOOK_ID);
		Object []values=getCountAndUserAction(inputStream);
		MBConst.tot_love_count=(Integer) values[0];
		return (Boolean) values[1];
	}
	
	
	/**
	 * Stores the current access token and isStatsAccessToken in the shared preferences and
	 * updates them for the current book in {@link PapyrusBaseLibraryActivity}.booksViewModel.
	 */
	public static  void updateAccessToken(){
		if(MBComponent.baseLibraryActivity != null){
			// Prefs and the book row both take MBConst.ACCESS_TOKEN and IS_STATS_ACCESS_TOKEN as
			// they are at call time, so set those first.
			MBlurbUtils.updateAccessTokenInPref(MBComponent.baseLibraryActivity, MBConst.ACCESS_TOKEN, MBConst.IS_STATS_ACCESS_TOKEN);
			Books libbooks = new Books();
			libbooks.setBookID(PapyrusConst.CURRENT_BOOK_ID);
			libbooks.setAccessToken(MBConst.ACCESS_TOKEN);
			// The boolean is stored as 1 for a stats token and 0 otherwise.
			libbooks.setIsStatsAccessToken(MBConst.IS_STATS_ACCESS_TOKEN?1:0);

			// Only the book ID, access token and stats flag carry real values here. Every other
			// field gets the "NoUpdate" marker or Books.NO_UPDATE_INT, and the purchase status
			// gets -2.
			libbooks.setBookImageCheckSum("NoUpdate");
			libbooks.setDownloadedChecksum("NoUpdate");
			libbooks.setBookVersion("NoUpdate");
			libbooks.setDownloadedDateTime("NoUpdate");
			libbooks.setTitlePrice("NoUpdate");
			libbooks.setImgUrl("NoUpdate");
			libbooks.setCdnUrl("NoUpdate");
			libbooks.setBookName("NoUpdate");
			libbooks.setZipUrl("NoUpdate");
			libbooks.setSplashImage("NoUpdate");
			libbooks.setDownloadStatus(Books.NO_UPDATE_INT);

			libbooks.setZipStatus(Books.NO_UPDATE_INT);
			libbooks.setTitlePurchaseStatus(-2);
			MBComponent.baseLibraryActivity.booksViewModel.updateBook(libbooks);
		}
	}
	
	/**
	 * Returns total count and user action of comment, like and love
	 * @param inputStream input stream of XML format.
	 * @return totalCount and userAction.
	 */
	private static Object[] getCountAndUserAction(InputStream inputStream){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		int totalComments;
		boolean userAction;
		// values[0] is the Integer count and values[1] the Boolean user action; callers cast in
		// this order.
		Object []values=new Object[2];
		try {
				Document document = dbf.newDocumentBuilder().parse(inputStream);
				// Only the first Count and UserAction elements are read. A missing tag gives 0 or
				// false, and any UserAction text other than "true" (any case) is false.
				if(document.getElementsByTagName("Count").item(0)!=null)
				totalComments=Integer.parseInt(document.getElementsByTagName("Count").item(0).getTextContent());
				else
					totalComments=0;
				if(document.getElementsByTagName("UserAction").item(0)!=null)
				userAction=document.getElementsByTagName("UserAction").item(0).getTextContent().equalsIgnoreCase("true");
				else
					userAction=false;
				inputStream.close();
				
		} catch (Exception e) {
			// A parse error, including a non-numeric Count, also gives 0 and false.
			totalComments=0;userAction=false;
				e.printStackTrace();
		}
		values[0]=totalComments;
		 values[1]=userAction;
		 return values;
	}
	
	/**
	 * Invokes {@link MBlurbUtils#getTotalLikeCount(String, String)} method for updating total like count.
	 * @param username username
	 * @param mAccessToken mAccessToken
	 */
	public static void setTotalLikes(String username,String mAccessToken) {
		// The token is resolved before the call, so getTotalLikeCount receives a non-empty value.
		// The like flag takes the returned UserAction.
		mAccessToken=getAccessTokenIfEmpty(mAccessToken);
		MBConst.IS_LIKE_USER_ACTIVE=MBlurbUtils.getTotalLikeCount(username, mAccessToken);
	}
	
	/**
	 * Gets the default access token by parsing the XML from the data service.
	 * @return default "-1" if access token is not valid else return the parsed access token.
	 */
	private static String getAccessToken() {
		String access_token = "";
		InputStream inputStream = SocialLayer.getDefaultAccessToken();
		access_token = XMLUtils.getDocNodeValue(inputStream, "Token", false, true);
		// An empty Token becomes "-1", the value used throughout for "no token".
		if (access_token.equals(""))
			return  "-1";

		return access_token;
	}
	
	/**
	 *  Invokes {@link MBlurbUtils#getTotalLoveCount(String, String)} method for updating total love count.
	 * @param username username contained in sharedpref, null or empty otherwise
	 * @param mAccessToken access token
	 */
	public static void setTotalLove(String username,String mAccessToken) {
		// The love flag takes the UserAction returned by getTotalLoveCount.
		mAccessToken=getAccessTokenIfEmpty(mAccessToken);
		MBConst.IS_LOVE_USER_ACTIVE=MBlurbUtils.getTotalLoveCount(username, mAccessToken);
	}

	/**
	 * Sets access token if the current access token in the {@link MBConst} is not valid. A newly
	 * fetched token is stored via {@link MBlurbUtils#updateAccessToken()}.
	 * @param skipLoginCheck if false, a login with the stored credentials is tried before the default token is fetched.
	 * @return the access token.
	 */
	public static String setAccessToken(boolean skipLoginCheck) {
		// Without a base activity nothing is fetched, and the current MBConst.ACCESS_TOKEN is
		// returned as it is.
		if(MBComponent.baseLibraryActivity != null) {
			String accessToken = MBConst.ACCESS_TOKEN;
			boolean isStatsToken = false;
			if (accessToken != null && !accessToken.equals("-1")) {
				MBConst.ACCESS_TOKEN = accessToken;
			} else if (Utils.checkNetworkStatus(MBComponent.baseLibraryActivity)) {

				//check login, only if the token is null and if the last login or
				//registered email user
				if (!skipLoginCheck) {

					// On success getATFromRequestToken has already set MBConst.ACCESS_TOKEN, so
					// that value is returned directly.
					if (registerOrLoginUser(MBComponent.baseLibraryActivity, "", ""))
						return MBConst.ACCESS_TOKEN;
				}

				//Delete previous logged user information from shared pref
				updateUserSharedpref(MBComponent.baseLibraryActivity, "");

				//Fetch the default access token
				MBConst.ACCESS_TOKEN = getAccessToken();
				// Only the default-token path sets isStatsToken, so a reused token or one set by a
				// successful login is not written again here.
				isStatsToken = true;
			} else
				MBConst.ACCESS_TOKEN = "-1";

			// A "-1" result, from an empty Token or no network, is never persisted.
			if (!MBConst.ACCESS_TOKEN.equals("-1") && isStatsToken)
				updateAccessToken();

		}

		return MBConst.ACCESS_TOKEN;
	}

	/**
	 * Returns access token.
	 * @param accessToken access token
	 * @return access token
	 */
	public static String getAccessTokenIfEmpty(String accessToken) {
		// "" and "-1" both mean no token. skipLoginCheck is true, so this path reuses the current
		// token or fetches the default one and never logs in. A null argument throws
		// NullPointerException.
		if(accessToken.equals("") || accessToken.equals("-1"))
			accessToken = setAccessToken(true);
		return accessToken;
	}
	
	/**
	 * Returns true if the user is logged in otherwise return false.
	 * @param context {@link Context}
	 * @return true if the user is logged in otherwise return false.
	 */
	public static boolean mbIsUserLoggedIn(Context context) {
		// Depends only on IS_STATS_ACCESS_TOKEN: logged in means the current token is not a stats
		// token.
		return  !MBConst.IS_STATS_ACCESS_TOKEN;
	}

	/**
	 * Returns true if the user is logged in with email otherwise return false.
	 * @param context {@link Context}
	 * @return true if the user is logged in with email otherwise return false.
	 */
	public static boolean isLoggedInWithEmail(Context context) {

		// This also refreshes MBConst.MB_USERNAME_PASSWORD from prefs as a side effect. A bare ":"
		// counts as empty, so it gives false.
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		MBConst.MB_USERNAME_PASSWORD  = prefs.getString("mbCredential", "");

		if(MBConst.MB_USERNAME_PASSWORD.equals(":"))
			MBConst.MB_USERNAME_PASSWORD = "";

		// Because the credential is stored as "userName:", an email username is detected by its
		// "@".
		return MBConst.MB_USERNAME_PASSWORD.contains("@") ? true : false;
	}


	/**
	 * This function removes login details from local storage
	 * @param context
	 */
	public static void clearLoginDetails(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("mbCredential", "");
		// -1 is stored as the login type after logout.
		edit.putInt("loginType", -1);
		edit.commit();

		//Reset the stored access token to the default
		updateAccessTokenInPref(context, "-1", true);
		MBConst.IS_LOGGED_IN = false;
	}

	/**
	 * Stores username to App internal sharedpref.
	 * @param context {@link Context}
	 * @param userName username
	 */
	public static void storeUserDisplayname(Context context, String userName) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("displayname", userName);
		edit.commit();
	}

	/**
	 * Gets username which is stored in App internal sharedpref. If the username is not avalaible
	 * it returns an empty string.
	 * @param context {@link Context}
	 * @return default "" if the username is null, otherwise returns username
	 */
	public static String getUserDisplayname(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		return prefs.getString("displayname", "");
	}


	/**
	 * Stores the credential string to App internal sharedpref; a bare ":" is stored as an empty string.
	 * @param context {@link Context}
	 * @param mbCredential credential string
	 */
	public static void updateUserSharedpref(Context context, String mbCredential) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// A null credential is stored as null; only the exact string ":" becomes "".
		if(mbCredential != null && mbCredential.equals(":"))
			mbCredential = "";

		edit.putString("mbCredential", mbCredential);
		edit.commit();
	}
	
	/**
	 * Updates access token to app internal sharedpref.
	 * @param context {@link Context}
	 * @param accesstoken access token
	 * @param isStats whether it is a stats access token
	 */
	public static void updateAccessTokenInPref(Context context, String accesstoken, boolean isStats) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		prefs.edit();

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("accessToken", accesstoken);
		edit.putBoolean("isStats", isStats);
		edit.commit();
	}

	/**
	 * Updates user ID to app internal sharedpref.
	 * @param context {@link Context}
	 * @param userID userid
	 */
	public static void updateUserIdInPref(Context context, String userID) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		prefs.edit();

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("userId", userID);
		edit.commit();
	}


	/**
	 * Store user logged in type
	 *
	 * @param context
	 * @param loginType
	 */
	public static void storeLoginType(Context context, int loginType) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("loginType", loginType);
		// The in-memory login type changes before the commit, so it is set even if the write
		// fails.
		MBConst.CURRENT_LOGIN_TYPE = loginType;
		edit.commit();
	}


	/**
	 * Updates theme resource encryption status in shared preferences
	 * @param context
	 * @param encryptionStatus
	 */

	public static void updateEncryptionStatusPref(Context context, Boolean encryptionStatus) {
		SharedPreferences singletonShared = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorShared = singletonShared.edit();
		editorShared.putBoolean("encryptionStatus", encryptionStatus);
		// apply writes asynchronously, while reads through the same SharedPreferences see the new
		// value at once.
		editorShared.apply();
	}

	public static boolean getEncryptionStatusPref(Context context) {
		SharedPreferences singletonShared = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		return singletonShared.getBoolean("encryptionStatus", false);
	}

	public static void updateReaderLogoChangeStatusPref(Context context, Boolean isLogoChangedStatus) {
		SharedPreferences singletonShared = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorShared = singletonShared.edit();
		editorShared.putBoolean("isLogoChangedStatus", isLogoChangedStatus);
		editorShared.apply();
	}

	public static boolean getReaderLogoChangeStatusPref(Context context) {
		SharedPreferences singletonShared = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		return singletonShared.getBoolean("isLogoChangedStatus", false);
	}
	/**
	 * Gets access token from app internal sharedpref.
	 * @param context {@link Context}
	 * @return default "-1" if access token is not avalaible, else returns access token.
	 */
	public static String getAccessTokenFromPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		return prefs.getString("accessToken", "-1");
	}

	/**
	 * Gets isStatsAccessToken from app internal sharedpref.
	 * @param context {@link Context}
	 * @return return true if it is stats access token, else return false.
	 */
	public static boolean getIsStatsAccessTokenFromPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		// With no stored value, true is returned, which matches the "-1" token default.
		return  prefs.getBoolean("isStats", true);
	}

	/**
	 * Gets user ID from app internal sharedpref.
	 * @param context {@link Context}
	 * @return user ID
	 */
	public static String getUserIdFromPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		// "-1" is returned when no user ID has been stored.
		return prefs.getString("userId", "-1");
	}

	/**
	 * Invokes {@link SocialLayer#loginUser(String, String, String)} and {@link MBlurbUtils#updateAccessToken()} methods.
	 * @param context {@link Context}
	 * @param userName username
	 * @param password password
	 * @return object array which contains <code>Success</code> and <code>Error Message</code>
	 * @throws Exception
	 */
	public static Object[] loginUser(Context context, String userName, String password) throws Exception {
		SocialLayer objSocialLayer = new SocialLayer();
		Boolean success = false;
		String errorMessage = context.getResources().getString(R.string.str_some_error_occurred_msg);
		InputStream inputStream;
		try {
			// Both username and password are encrypted with TextUtils before they are sent. Any
			// exception from the call returns the generic error message.
			inputStream = objSocialLayer.loginUser(TextUtils.getEncryptedData(userName), TextUtils.getEncryptedData(password), PapyrusConst.DEVICE_UNITQUE_ID);
		}
		catch (Exception e) {

			return new Object[]{success, errorMessage};
		}

		if (inputStream == null) {
			return new Object[]{success, errorMessage};
		} else {
			// The result follows the requested tag order: [0] Token, [1] StatusCode, [2] Status,
			// [3] Message.
			String nodeValues[] = XMLUtils.getDocNodeValue(inputStream, new String[]{"Token", "StatusCode", "Status", "Message"}, false);
			String requestToken = nodeValues[0];
			// An empty Token returns the server Message. A non-empty one is exchanged for an
			// access token, and a null one also returns the Message.
			if (nodeValues[0]!=null && nodeValues[0].equals(""))
				return new Object[]{success, nodeValues[3]};
			else if (nodeValues[0] != null && !nodeValues[0].equals(""))
				return getATFromRequestToken(context, requestToken, userName, password);
			else
				return new Object[]{success, nodeValues[3]};
		}
		
	}
	
	
	/**
	 * Exchanges a request token for an access token and user ID. Returns {true, ""} on success,
	 * otherwise {false, message}, with the token reset to "-1" and the stats flag set to true.
	 */
	private static Object[] getATFromRequestToken(Context context, String reqToken, String userName, String pwd) {
		Boolean success = false;
		String errorMessage = context.getResources().getString(R.string.str_some_error_occurred_msg);
		if (!reqToken.equals("")) {
			SocialLayer objSocialLayer = new SocialLayer();
			InputStream inputStream = objSocialLayer.getAccessToken(reqToken, "YOUR_APP_KEY", userName, PapyrusConst.BOOK_SHELF_ID , context);

			if (inputStream == null) {
				return new Object[]{success, context.getResources().getString(R.string.str_some_error_occurred_msg)};
			} else {
				String nodeValues[] = XMLUtils.getDocNodeValue(inputStream, new String[]{"Token", "UserId"}, false);
				// The length checks guard against a short result; a missing entry leaves the
				// previous MBConst value in place.
				if (nodeValues.length > 0) {
                    MBConst.ACCESS_TOKEN = nodeValues[0];
				}
				if (nodeValues.length > 1) {
                    MBConst.USER_ID = nodeValues[1];
				}

				// The user ID is stored only when it is non-empty.
				if (!MBConst.USER_ID.equals("")) {
					//Updating userId in pref
					updateUserIdInPref(context, MBConst.USER_ID);
				}

				if (!MBConst.ACCESS_TOKEN.equals("")) {
					// The session is marked as a user token before updateAccessToken runs, so the
					// book row and prefs store isStats as false (0).
					MBConst.IS_STATS_ACCESS_TOKEN = false;
					if (MBComponent.baseLibraryActivity != null)
						updateAccessToken();

					// The newsletter sign-up is sent once, and the flag is cleared after the first
					// successful login.
					if (PapyrusConst.SET_NEWSLETTER) {
						objSocialLayer.setNewsLetterSignUp("", MBConst.ACCESS_TOKEN);
						PapyrusConst.SET_NEWSLETTER = false;
					}

					// Only the username followed by ":" is kept as the credential; the password is
					// not written to prefs.
					MBConst.MB_USERNAME_PASSWORD = userName + ":";
					updateUserSharedpref(context, MBConst.MB_USERNAME_PASSWORD);
					return new Object[]{true, ""};
				}
				else {
					errorMessage = context.getResources().getString(R.string.str_could_not_get_access_token_msg);
					// After a failed exchange the session goes back to the "no token" state that
					// setAccessToken checks for.
					MBConst.ACCESS_TOKEN = "-1";
                    MBConst.IS_STATS_ACCESS_TOKEN = true;

				}
			}
		}
		
		return  new Object[]{success, errorMessage};
	}


	/**
	 * Invokes {@link SocialLayer#bookshelfSignIn} and exchanges the returned request token for an access token.
	 * @param context {@link Context}
	 * @param userName username
	 * @param password password
	 * @return object array which contains <code>Success</code> and <code>Error Message</code>
	 * @throws Exception
	 */
	public static Object[] bookshelfloginMerge( Context context, String userName, String password) throws Exception {
		SocialLayer objSocialLayer = new SocialLayer();
		Boolean success = false;
		String errorMessage = context.getResources().getString(R.string.str_some_error_occurred_msg);
		InputStream inputStream = null;
        // Unlike loginUser, userName and password are passed as given.
        inputStream = SocialLayer.bookshelfSignIn(PapyrusConst.DEVICE_UNITQUE_ID,"Android", PapyrusConst.BOOK_SHELF_ID, userName, password);


        String nodeValues[] = XMLUtils.getDocNodeValue(inputStream, new String[]{"Token", "StatusCode", "Status", "Message"}, false);
		String requestToken = nodeValues[0];
		if (nodeValues[0]!=null && nodeValues[0].equals(""))
			return new Object[]{success, nodeValues[3]};
		else if (!nodeValues[0].equals(""))
			return getATFromRequestToken(context, requestToken, userName, password);
		else
			return new Object[]{success, nodeValues[3]};
	}

	/**
	 * Invokes {@link SocialLayer#deleteFromApp(String, String, String)} method and gets the status code, status and message
	 * from the XML. If the input stream is null a failure status is returned.
	 * @param context {@link Context}
	 * @param accessToken access token
	 * @param userName username 
	 * @param password password
	 * @return user status code, status and message.
	 */
	public static String[] deleteAccount(Context context, String accessToken, String userName, String password) {
		// Returns an empty array if the call throws, a three-element failure array if the stream
		// is null, and otherwise whatever the XML parse gives, so callers must check the length
		// before indexing.
		String deleteStatus[] = new String[] {};
		try {
			InputStream inputStream = SocialLayer.deleteFromApp(accessToken, userName, password);
			if (inputStream == null) {
				deleteStatus = new String[3];
				deleteStatus[0] = "0";
				deleteStatus[1] = "Fail";
				deleteStatus[2] = "Please Try Again";
			} else {
				deleteStatus = XMLUtils.getDocNodeValue(inputStream, new String[]{"StatusCode", "Status", "Message"}, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  deleteStatus;
	}

	/**
	 * Returns the given instance id, or the first 11 characters of the current book id if it is empty.
	 * @param existingInstaceId existing Instance id
	 * @return instance id
	 */
	public static String getInstaceId(String existingInstaceId) {
		// CURRENT_BOOK_ID must have at least 11 characters, otherwise substring throws. For
		// example, a 20-character ID yields its first 11.
		if(existingInstaceId.equals(""))
			existingInstaceId = PapyrusConst.CURRENT_BOOK_ID.substring(0, 11);

		return existingInstaceId;
	}

	/**
	 * Invokes {@link MBlurbUtils#loginUser} method to get the access token.
	 * @param context {@link Context}
	 * @return true if the user has own access token/registered account, otherwise return false.
	 */
	public static boolean registerOrLoginUser(Context context, String userName, String password) {
		// A login is tried only when the stored credential contains "@". The credentials come from
		// PapyrusConst.USERNAMEPASSWORD, split by TextUtils into index 0 (name) and 1 (password).
		if(!isLoggedInWithEmail(context))
			return false;
		boolean isSuccess = false;
		PapyrusConst.USERNAMEPASSWORD.split(":");

		try {
			Boolean success = (Boolean) MBlurbUtils.loginUser(context, TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 0), TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 1))[0];
			isSuccess = success ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return  isSuccess;
	}

	/**
	 * Offline always gives false. A user without an email credential may act only with a user
	 * token. An email user holding a stats token is logged in again first, and the result of that
	 * login decides.
	 */
	public static final boolean canDoAction(Context context, int action) {
		if (!Utils.checkNetworkStatus(context))
			return  false;

		if (!isLoggedInWithEmail(context))
			return !MBConst.IS_STATS_ACCESS_TOKEN;

		if (MBConst.IS_STATS_ACCESS_TOKEN)
			return registerOrLoginUser(context, "", "");

		return true;
	}

	/**
	 * The event name goes to Flurry as is and to Tag Manager with the prefix "MBLURB ". Google
	 * Analytics receives it only when ENABLE_GOOGLE_ANALYTICS is true, together with the current
	 * access token.
	 */
	public static final void TrackEvent(MBFlurryParams params, String category, Context context) {
		FlurryAgent.logEvent(params.getEventName());
		GoogleTagManager googleTagManager = new GoogleTagManager(context);
		if (params != null) {
			googleTagManager.pushEvent("MBLURB " + params.getEventName());
		}

		if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
			GoogleAnalyticsTracking googleAnalyticsTracking = new GoogleAnalyticsTracking(context);
			googleAnalyticsTracking.setAnalyticsParameters(params.getEventName(), "USER_TRACKING", params.getEventName(), MBConst.ACCESS_TOKEN);
		}

	}

}
