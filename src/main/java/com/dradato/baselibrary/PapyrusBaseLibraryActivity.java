/*
 * Base activity for a book reader whose screens, called components, are described in a book's XML
 * file; it finds a component by XPath, maps its template id to a class, and then starts that class
 * as an activity or calls a method on it by reflection. Most state is static and lives in
 * PapyrusConst: the current book, the XML parser, the current component data and the screen
 * metrics. A static cache of parsed nodes sits beside them, so a book's XML must be loaded through
 * CreateXMLDoc before any component lookup. The "openedBooks" preference holds a JSON array used
 * as a stack of opened books. startHomeComponent pushes the current book, onBackPressed on a home
 * component pops it and reloads the previous book, and restoreAppDetails reads the top entry when
 * a saved state exists. The lifecycle hooks run an analytics session and set up Google Analytics
 * and Tag Manager, and camera or gallery results go to a crop view.
 */
package com.dradato.baselibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.content.CursorLoader;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.dradato.analytics.ContainerHolderSingleton;
import com.dradato.analytics.GoogleAnalyticsTracking;
import com.dradato.analytics.GoogleTagManager;
import com.dradato.baselibrary.librarydb.BookShelfViewModel;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.BooksViewModel;
import com.dradato.customviews.ImageCropView;
import com.dradato.sociallayer.MBConst;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DataProcessor;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.Encoder;
import com.dradato.utils.FileUtils;
import com.dradato.utils.MyShelfUtils;
import com.dradato.utils.NavigateToBook;
import com.dradato.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PapyrusBaseLibraryActivity extends FragmentActivity {

	/**
	 * Set to this activity in onCreate. Instance methods use it for resources, preferences and
	 * class-name checks, so they must not run before onCreate.
	 */
	protected Context mContext;
	/**
	 * Static cache from XPath string to parsed node, shared by every instance and cleared only by
	 * startHomeComponent. The current book id is also stored in it as a key with a null value, and
	 * that key marks the cache as filled for that book.
	 */
	private static HashMap<String, Node> mapComponentData = new HashMap<String, Node>();
	/**
	 * Holds the WebView most recently passed to executeInComponent. It is assigned just before the
	 * reflective call.
	 */
	private static WebView webView;
	public static String selectedBookLocation;
	/**
	 * Request codes tested in onActivityResult. REQUEST_CAMERA expects a Bitmap in the "data"
	 * extra, and SELECT_FILE expects a content URI in the result's data.
	 */
	public static int REQUEST_CAMERA = 10, SELECT_FILE = 20;
	/**
	 * Name of the preference file that onCreate opens into papyrusPrefs.
	 */
	public static String PAPYRUS_PREFERENCES = "papyrus.preferences";
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE = "papyrus.preferences.file.downloadactivity";
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADING = "papyrus.preferences.file.downloading";
	public static String PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS = "papyrus.preferences.file.downloadstatus";
	public static String PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD = "papyrus.preferences.file.canceldownload";
    /**
     * Both view models are obtained in onCreate. booksViewModel backs the database lookup in
     * IsZipModified.
     */
    public BooksViewModel booksViewModel;
    public BookShelfViewModel bookShelfViewModel;
    /**
     * Result of the latest startActivityWithClassName call. It is reset to false at the start of
     * each call and is shared by all callers.
     */
    private static boolean isActivityStarted = false;

	/**
	 * Reads the curr_app_store_type string resource. setScreenDimensions compares this value with
	 * "nook" to set IS_NOOK.
	 */
	public static String getAppStoreName(Context context){
		String	currAppStoretType = context.getResources().getString(R.string.curr_app_store_type);
		return currAppStoretType;
	}
	/**
	 * Only logs values: native heap size, native free size, and the process's PSS, private-dirty
	 * and shared-dirty totals from Debug.MemoryInfo. It changes no state.
	 */
	public void initMemory() {
		Utils.Logd("::::getNativeHeapSize :: " + Debug.getNativeHeapSize() ,"logmemory");
		Utils.Logd("::::getNativeHeapFreeSize :: " + Debug.getNativeHeapFreeSize() ,"logmemory");
		final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo( memoryInfo );
		final double KILOBYTE = 1024.0;
		final String memoryFormat = "Memory: Pss=%.2f KB, Private=%.2f KB, Shared=%.2f KB";
		final String memoryInfoMessage = String.format(
				memoryFormat,
				memoryInfo.getTotalPss()/KILOBYTE,
				memoryInfo.getTotalPrivateDirty()/KILOBYTE,
				memoryInfo.getTotalSharedDirty()/KILOBYTE);
		Utils.Logd("::::logmemmsg::::: " + memoryInfoMessage,"logmemmsg");
	}
	/**
	 * Returns true when this activity's simple class name matches any entry of
	 * HOME_COMPONENT_NAMES, ignoring case. onBackPressed uses it to decide whether leaving this
	 * screen should pop the opened-books stack. Any exception gives false.
	 */
	private boolean standAloneConfirmExit()
	{
		try 
		{
			for (int componentConter = 0; componentConter < PapyrusConst.HOME_COMPONENT_NAMES.length; componentConter++) {
				if(mContext.getClass().getSimpleName().equalsIgnoreCase(PapyrusConst.HOME_COMPONENT_NAMES[componentConter]))
					return true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * Copies the running SDK level into the static PapyrusConst.DEVICE_API_LEVEL.
	 */
	public void setCurrentBuildVersion() {
		int currAndroidVersion = Build.VERSION.SDK_INT;
		PapyrusConst.DEVICE_API_LEVEL = currAndroidVersion;
	}

	public void setConfigProperties(Context mContext, String className)
	{
		/*
		 * getSharedPreferences(name, mode) ;
		 * name The name of the preference to retrieve.
		 * mode Operating mode  :0 (Context.MODE_PRIVATE) means the file will not be accessible from other application
		 */
		SharedPreferences prefs = mContext.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
		// The mContext parameter hides the field. apply() writes the class name to "appConfig"
		// asynchronously, under the key "loginActivityName".
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("loginActivityName", className);
		edit.apply();


	}

	/**
	 * Finds the component class for instanceId, creates it through its no-argument constructor and
	 * calls its public executeInComponent(Context, String, Bundle, WebView). A missing class,
	 * constructor or method is caught and only printed, and so is a null bundle, which fails at
	 * containsKey; in each case no component code runs.
	 */
	public static void executeInComponent(Context context, String instanceId,
			Bundle bundle, WebView webView) {
		try {
			String xmlFile = getXMLFilePath(bundle);

			Class<?> classObj = getClassWithInstanceID(instanceId, xmlFile);
			Utils.Logd("openingclass ", "openingclass :" + classObj.getName());
			Object component = classObj.newInstance();

			// The "hashMapExtra" value is cast unchecked into the static HASH_MAP_EXTRA_EXECUTE,
			// where it stays until replaced. A value of another type throws ClassCastException,
			// and the catch swallows it.
			if (bundle.containsKey("hashMapExtra"))
				PapyrusConst.HASH_MAP_EXTRA_EXECUTE = (HashMap<String, String>) bundle
						.get("hashMapExtra");

			
			Method method = classObj.getMethod("executeInComponent",
					new Class<?>[] { Context.class, String.class, Bundle.class,
							WebView.class });

			PapyrusBaseLibraryActivity.webView=webView;
			method.invoke(component,
					new Object[] { context, instanceId, bundle, webView });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective pattern as executeInComponent, but it calls isBookmarked and returns
	 * whatever that call returns. If lookup, construction or invocation throws, the caller gets
	 * the plain Object created on the first line.
	 */
	public static	Object isBookmarked(Context context, String instanceId,
			Bundle bundle, Object result) {
		Object bookmarked = new Object();
		try {
			String xmlFile = getXMLFilePath(bundle);

			Class<?> classObj = getClassWithInstanceID(instanceId, xmlFile);
			Utils.Logd("openingclass ", "openingclass :" + classObj.getName());
			Object component = classObj.newInstance();
			Method method = classObj.getMethod("isBookmarked",
					new Class<?>[] { Context.class, String.class, Bundle.class,
							Object.class });

			bookmarked = method.invoke(component,
					new Object[] { context, instanceId, bundle, result });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookmarked;
	}
	/**
	 * Returns the ComponentData singleton filled from the node at xPath. It reads the
	 * book-specific file when xmlFile is given and the global APP_XML_PARSER otherwise. The cache
	 * is keyed by xPath alone. If the node is not found, the singleton is returned unchanged and
	 * still holds the previous component's data.
	 */
	private static ComponentData getComponentData(String xPath, String xmlFile) {
		Node node = null;
		XMLParser tempXmlParser = PapyrusConst.APP_XML_PARSER;
		if (xmlFile != null) {
			tempXmlParser = new XMLParser(
					FileUtils.getSDCardPathOf(xmlFile));
		}
		// The cache is used only when both the XPath and the current book id are keys. For
		// example, the first call for book "B1" parses and stores {xpath: node, "B1": null}, and a
		// repeat call is served from the map. After a switch to "B2" the call parses again. If the
		// book id is null or empty, the marker is never stored, so every call parses.
		if (mapComponentData.containsKey(xPath)
				&& mapComponentData.containsKey(PapyrusConst.CURRENT_BOOK_ID)) {
			node = mapComponentData.get(xPath);
		} else {
			// A null parse result is cached as well, so later hits for this XPath also yield null.
			node = (Node) tempXmlParser.parse(xPath, XPathConstants.NODE);
			mapComponentData.put(xPath, node);
			if (!TextUtils.isEmpty(PapyrusConst.CURRENT_BOOK_ID))
				mapComponentData.put(PapyrusConst.CURRENT_BOOK_ID, null);
		}


		long time = System.currentTimeMillis();
		Element componentNode = (Element) node;
		// Attributes that are missing stay as empty strings rather than null.
		String	templateID 		= "", 
				instanceID 		= "", 
				componentName 	= "";

		if (componentNode != null) {

			if (componentNode.attribute("templateId") != null) {
				templateID = componentNode.attribute("templateId").getValue();
			}
			if (componentNode.attribute("instanceId") != null) {
				instanceID = componentNode.attribute("instanceId").getValue();
			}
			if (componentNode.attribute("name") != null) {
				componentName = componentNode.attribute("name").getValue();
			}

			Utils.Logd("time getComponentData diff", "time getComponentData diff : "
					+ (System.currentTimeMillis() - time));
			if (node != null && templateID != null &&  instanceID != null
					&& componentName != null && tempXmlParser != null) {
				ComponentData.getInstance().setComponentData(node, templateID,
						instanceID, componentName, tempXmlParser);
			}
		}
		return ComponentData.getInstance();
	}
	
	/**
	 * A null bundle or a missing "XmlFile" gives null, which makes getComponentData use the global
	 * APP_XML_PARSER.
	 */
	private static final String getXMLFilePath(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		return bundle.getString("XmlFile");
	}

	/**
	 * The instanceId argument is passed to getComponentData as the XPath itself, and callers such
	 * as startHomeComponent pass a full component XPath. The method also makes this component
	 * current, logs a "Load" event and returns an Intent for the resolved class. It returns null
	 * when anything fails.
	 */
	public static Intent initIntent(Context context, String instanceId,
			Bundle bundle) {
		Intent intent = null;
		try {

			ComponentData componentData = getComponentData(instanceId,
					getXMLFilePath(bundle));
			Utils.Logd("_BaseActivity",
					"initIntent " + instanceId + " : "
							+ getXMLFilePath(bundle));
			PapyrusConst.CURRENT_COMPONENT_DATA = componentData;

			Class<?> classObj = Class.forName(getClassName(componentData
					.getTemplateID()));

			Map<String, String> parameters = new HashMap<String, String>();
			// Example: template "AB123", instance "7" and name "Menu" give the value
			// "AB123-7-Menu".
			parameters.put("Load", componentData.getTemplateID() + "-"
					+ componentData.getInstanceID() + "-"
					+ componentData.getComponentName());
			TrackEvent(parameters, context);

			Utils.Logd("openingclass ", "openingclass :" + classObj);
			intent = new Intent(context, classObj);

			intent.putExtra("xpath", instanceId);
			// The key is spelled "instnaceId" here and in startComponenetWithInstanceID, so
			// receivers must read that exact key.
			intent.putExtra("instnaceId", componentData.getInstanceID());
			intent.putExtra("BundleExtra", bundle);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}

	/**
	 * Sends one event to up to three analytics back ends, all named after the current book id plus
	 * "-1.0". For book "B1" with {Load=AB123-7-Menu}, the event name is "B1-1.0" and the Tag
	 * Manager string is "B1-1.0 - [AB123-7-Menu]".
	 */
	public static void TrackEvent(Map<String, String> parameters,
			Context context) {
		FlurryAgent.logEvent(PapyrusConst.CURRENT_BOOK_ID + "-" + "1.0",
				parameters);

		GoogleTagManager googleTagManager = new GoogleTagManager(context);

		// ENABLE_GOOGLE_ANALYTICS is loaded from resources in setUpGoogleAnalytics, which onCreate
		// calls.
		if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
			GoogleAnalyticsTracking googleAnalyticsTracking = new GoogleAnalyticsTracking(
					context);
			googleAnalyticsTracking.setAnalyticsParameters(
					PapyrusConst.CURRENT_BOOK_ID + "-" + "1.0",
					"USER_TRACKING", parameters.toString(),
					MBConst.ACCESS_TOKEN);

		}

		// The Tag Manager push is skipped when parameters is null.
		if (parameters != null)
			googleTagManager.pushEvent(PapyrusConst.CURRENT_BOOK_ID + "-"
					+ "1.0" + " - " + parameters.values().toString());

		Utils.Logv("" + parameters, "Tracking");

	}

	public static void startFlurrySession(Context context, String flurryID) 
	{
		try 
		{
			String strFlurryID 	  = null;

			// The session key comes from the flurry_id string resource, not from the flurryID
			// argument.
			strFlurryID			  = context.getResources().getString(R.string.flurry_id);
			FlurryAgent.onStartSession(context, strFlurryID);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static void endFlurrySession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Each visible activity opens a Flurry session in onStart and closes it in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		endFlurrySession(this);

	}

	/**
	 * A non-empty "InternalLink" in the bundle wins. It is decoded from UTF-8 and given to
	 * CustomWebClient, and no intent is built. Otherwise the component intent is built either
	 * right away on the calling thread or in StartComponentAsynch off the main thread, and is
	 * started only if it is not null.
	 */
	public static void startComponent(Context context, String instanceId,
			Bundle bundle, boolean startImmediately) {

		String InternalLink = null;

		if (bundle != null) {
			InternalLink =  bundle.getString("InternalLink");
			// An empty link counts as no link.
			if (InternalLink != null && InternalLink.equals(""))
				InternalLink = null;
		}

		if (InternalLink == null)
		{
			if (startImmediately) 
			{ 				
				Intent intent = initIntent(context, instanceId, bundle);
				if (intent != null)
					context.startActivity(intent);
			} else {
				// When Utils.doExecuteOnExecutor() is true the task runs on the thread pool;
				// otherwise it goes through AsyncTask's default execute().
				if(Utils.doExecuteOnExecutor())
				{
					StartComponentAsynch startComponentAsynch = new StartComponentAsynch(context, instanceId, bundle);
					startComponentAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
				else
				{
					new StartComponentAsynch(context, instanceId, bundle)
					.execute();

				}
			}
		} 
		else
		{
			CustomWebClient.getInstance().processUrl(context,
					Encoder.utf8Decode(InternalLink), null, null);
		}

		
	}

	public static boolean startActivityWithClassName(Context context,	String className, Bundle bundle) {
		return startActivityWithClassName(context, className, bundle, null);
	}

	/**
	 * Starts the activity with the given fully qualified class name, with the bundle stored under
	 * "BundleExtra" and each String extra copied onto the intent. It returns false only when the
	 * class is not found. Other exceptions, such as an activity missing from the manifest, are not
	 * caught here and reach the caller.
	 */
	public static boolean startActivityWithClassName(Context context,
			String className, Bundle bundle, HashMap<String, String> extras) {

		isActivityStarted = false;

		try {

			Class<?> classObj = Class.forName(className);
			Intent intent = new Intent(context, classObj);

			intent.putExtra("BundleExtra", bundle);
			// NEW_TASK lets a non-Activity context, such as the application context, start the
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (extras != null) {

				for (Map.Entry<String, String> entry : extras.entrySet()) {

					intent.putExtra(entry.getKey(), entry.getValue());
				}
			}
			// The key is spelled "CLEAR_ABOVE_ACTIVTY", and senders must use that spelling.
			if (bundle != null
					&& bundle.containsKey("CLEAR_ABOVE_ACTIVTY")) {
				boolean clearTop = bundle
						.getBoolean("CLEAR_ABOVE_ACTIVTY");
				// Clearing the task also finishes the caller when it is an Activity (a
				// notification's link comes with the application's context).
				if (clearTop) {
					// setFlags replaces the flags set earlier, so NEW_TASK is given again here
					// together with CLEAR_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					if (context instanceof Activity)
						((Activity) context).finish();

				} else {
					context.startActivity(intent);
					
				}
			} else {
				context.startActivity(intent);
			}

			isActivityStarted = true;

		} catch (ClassNotFoundException e) {

			e.printStackTrace();
			
		}

		return isActivityStarted;
	}
	/**
	 * Builds the component XPath from a plain instance id, unlike initIntent, which is given the
	 * XPath. It sends no tracking event. It returns false on any exception, including a null
	 * bundle at containsKey.
	 */
	public static boolean startComponenetWithInstanceID(Context context,
			String instanceId, Bundle bundle) 
	{
		try 
		{
			String XPath = "/app/components/component[@instanceId='"
					+ instanceId + "']";
			Boolean switchtocomponent = false;

			Class<?> classObj;
			classObj = getClassWithInstanceID(instanceId,
					getXMLFilePath(bundle));
			Intent intent = new Intent(context, classObj);
			intent.putExtra("xpath", XPath);
			intent.putExtra("instnaceId", instanceId);
			intent.putExtra("BundleExtra", bundle);

			// switchtocomponent is read with Boolean.parseBoolean on its string form, so "true" in
			// any letter case counts.
			if (bundle.containsKey("hashMapExtra")) 
			{
				HashMap<String, Object> hashMapValue = (HashMap<String, Object>) bundle
						.get("hashMapExtra");
				if (hashMapValue != null
						&& hashMapValue
								.containsKey("switchtocomponent")
						&& Boolean.parseBoolean(hashMapValue.get(
								"switchtocomponent").toString())) {
					switchtocomponent = true;
				}
			}
			if (switchtocomponent) {
				// In this branch the caller is finished before the new activity starts, and the
				// context must be an Activity. Any other context throws ClassCastException, and
				// the method returns false.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity) context).finish();
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Looks up the component by instance id, makes it the current component and returns the class
	 * derived from its template id. Because getComponentData keeps the old singleton when the node
	 * is missing, an unknown id resolves to the previous component's class.
	 */
	private static Class<?> getClassWithInstanceID(String instanceId,
			String xmlFile) throws ClassNotFoundException {
		Class<?> classObj;
		String XPath = "/app/components/component[@instanceId='" + instanceId
				+ "']";
		ComponentData componentData = getComponentData(XPath, xmlFile);
		Utils.Logd("_BaseActivity",
				"getClassWithInstanceID " + XPath + " : " + xmlFile);
		PapyrusConst.CURRENT_COMPONENT_DATA = componentData;
		classObj = Class.forName(getClassName(componentData.getTemplateID()));
		return classObj;
	}

	/**
	 * The first two characters of the template id choose the sub-package, so template ids shorter
	 * than two characters throw here. For example, "AB123" resolves to
	 * com.dradato.components.<package for "AB">.AB123.
	 */
	public static String getClassName(String templateID) {
		return "com.dradato.components."
				+ Utils.getPackageName(templateID.substring(0, 2)) + "."
				+ templateID;
	}

	/**
	 * Returns the component's "name" attribute, not its template id. It reads the global parser
	 * directly and bypasses the cache. A missing component or attribute throws
	 * NullPointerException.
	 */
	public String getTemplateName(String instanceId) {
		String xPath = "/app/components/component[@instanceId='" + instanceId + "']";
		Element componentNode = (Element) PapyrusConst.APP_XML_PARSER.parse(xPath, XPathConstants.NODE);
		return componentNode.attribute("name").getValue();
	}

	@Override
	public void onCreate(Bundle bundle) {
		// mContext and the view models are set before super.onCreate. This order allows code run
		// during super.onCreate to use them.
		mContext = this;
		booksViewModel = ViewModelProviders.of(this).get(BooksViewModel.class);
        bookShelfViewModel = ViewModelProviders.of(this).get(BookShelfViewModel.class);
		super.onCreate(bundle);
		
		// Analytics is set up first because it loads ENABLE_GOOGLE_ANALYTICS, which TrackEvent
		// reads.
		setUpGoogleAnalytics();
		setUpGoogleTagManager();
		
		papyrusPrefs = getSharedPreferences(PAPYRUS_PREFERENCES, Context.MODE_PRIVATE);
	}
	/**
	 * Opened at the end of onCreate, so it is null until onCreate has run.
	 */
	public SharedPreferences papyrusPrefs;

	/**
	 * Copies the enableGoogleAnalytics bool resource into the static flag. When the flag is on, it
	 * constructs a tracker, which is not kept.
	 */
	private void setUpGoogleAnalytics() {

		PapyrusConst.ENABLE_GOOGLE_ANALYTICS = mContext.getResources()
				.getBoolean(R.bool.enableGoogleAnalytics);
		if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
			new GoogleAnalyticsTracking(mContext);
		}
	}

	/**
	 * Asks Tag Manager for the container with the google_tag_mager_key id, preferring a
	 * non-default copy over the bundled raw gtm_default. The callback stores the holder in
	 * ContainerHolderSingleton within a 2000 ms timeout and logs a failed status. The two
	 * data-layer pushes that follow run at once and do not wait for the container.
	 */
	private void setUpGoogleTagManager() {
		TagManager tagManager = TagManager.getInstance(this);
		tagManager.setVerboseLoggingEnabled(true);
		PendingResult<ContainerHolder> pending = tagManager
				.loadContainerPreferNonDefault(
						getResources().getString(
								R.string.google_tag_mager_key),
						R.raw.gtm_default);

		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				ContainerHolderSingleton
						.setContainerHolder(containerHolder);
				containerHolder.getContainer();
				if (!containerHolder.getStatus().isSuccess()) {
					Utils.Loge("GoogleTagManager",
							"failure loading container");
				}

			}
		}, 2000, TimeUnit.MILLISECONDS);
		TagManager tm =  TagManager.getInstance(mContext);
		DataLayer dataLayer = tm.getDataLayer();
		dataLayer.push(DataLayer
				.mapOf("event", "screenVisible", "screenName",
						"BASE LIBRARY"));
		dataLayer
				.push(DataLayer.mapOf("screenName", "BASE LIBRARY"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results other than RESULT_OK, including a cancelled camera or picker, are ignored.
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == REQUEST_CAMERA) {
				// The camera returns only the small Bitmap in the "data" extra, and that Bitmap is
				// what is cropped.
				Bitmap bitmap	= (Bitmap) intent.getExtras().get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				showCropView(bitmap);
			}
			else if (requestCode == SELECT_FILE)  {
				Uri uri	= intent.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				CursorLoader cursorLoader = new CursorLoader(mContext,  
						uri, filePathColumn, null, null, null);        
				// The loader runs synchronously on the calling thread. It resolves the picked URI
				// to a file path through the MediaStore DATA column.
				Cursor cursor =cursorLoader.loadInBackground();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// The path is read from the first row of the cursor.
				cursor.moveToFirst();
				String selectedImagePath = cursor.getString(column_index);
				cursor.close();
				decodeSelectedImage(selectedImagePath);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		Utils.Logd("asdasdas","asdasdasdasd"+requestCode);
		switch (requestCode) {
		// REQUEST_PERMISSION_CAMERA is the camera request and REQUEST_PERMISSION_STORAGE the
		// gallery request. An empty grantResults throws, and the catch only logs it.
		case PapyrusConst.REQUEST_PERMISSION_CAMERA:
			try{
				// Only the first grant result is checked, which matches the single permission
				// asked for in each request.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Utils.startCamera(mContext);

				}
				else
				{
					Toast.makeText(mContext, "Permision Denied by user", Toast.LENGTH_SHORT).show();	
				}
			}catch(Exception e)
			{
				Utils.Logd("asdasdas","asdasdasdasd"+e.getLocalizedMessage());
			}
			break;
		case PapyrusConst.REQUEST_PERMISSION_STORAGE:
			try{
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Utils.startGallery(mContext);
				}
				else
				{
					Toast.makeText(mContext, "Permision Denied by user", Toast.LENGTH_SHORT).show();	
				}
			}catch(Exception e){
				Utils.Logd("asdasdas","asdasdasdasd"+e.getLocalizedMessage());
			}

			break;
			default:
				break;
		}
		
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds. The second decodes with a
	 * power-of-two sample size that keeps both sides at least 200 pixels.
	 */
	private void decodeSelectedImage(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		final int REQUIRED_SIZE = 200;
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		// Scale doubles while halving again would keep both sides at least 200 pixels. For
		// 1600x1200: at scale 1 the halves are 800 and 600, so scale becomes 2; then 400 and 300,
		// so scale becomes 4; then 200 and 150, and the loop stops. The result is a 400x300
		// bitmap.
		while (true) {
			if (width_tmp / scale / 2 < REQUIRED_SIZE
					|| height_tmp / scale / 2 < REQUIRED_SIZE) {
				break;
			}
			scale *= 2;
		}

		// decode with inSampleSize
		options.inSampleSize = scale;
		// For an undecodable file the bounds are -1, so the loop stops at scale 1, this decode
		// yields null, and null is passed to the crop view.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		showCropView(bitmap);
	}
	/**
	 * Wraps the bitmap in an ImageCropView and shows it.
	 */
	private void showCropView(Bitmap bitmap){
		ImageCropView imageCropView = new ImageCropView(mContext, bitmap);
		imageCropView.showCropView();
	}

	/**
	 * On a home component, going back pops the top book off the "openedBooks" stack and makes the
	 * book below it current before the screen closes. Any exception still falls through to the
	 * normal back action, so back never gets stuck.
	 */
	@Override
	public void onBackPressed() 
	{
		try {

			if (standAloneConfirmExit()) 
			{			
				// The font path is cleared before the check of the stack, so it is cleared
				// whenever a home component goes back.
				GlobalProperties.getInstane().setAppFontPath("");
				
				SharedPreferences pref = mContext.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
				
				String booksJson = pref.getString("booksJsonArray", "[]");
				
				JSONArray booksArray = null;
				
				booksArray = new JSONArray(booksJson);
				
				// With one book or none on the stack there is nothing to return to, and the stack
				// is left unchanged.
				if(booksArray.length() <=1)
				{
					super.onBackPressed();
					return;
				}
				
				if(booksArray.length() == 1){
					super.onBackPressed();					
					return;
				}
				
				JSONArray remainingBooks = new JSONArray();				
				
				// Copies every entry except the last. For example, a stack of [A, B, C] is saved
				// as [A, B], and B becomes the current book.
				for(int i = 0; i < booksArray.length() -1 ; i ++){
					remainingBooks.put(booksArray.getJSONObject(i));
				}			
				
				SharedPreferences preference = mContext.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = preference.edit();			
				
				editor.putString("booksJsonArray", remainingBooks.toString());
				
				editor.apply();	
				
				JSONObject jObject = remainingBooks.getJSONObject(remainingBooks.length()-1);
				
				PapyrusConst.CURRENT_BOOK_ID = jObject.getString("BookId");
				
				PapyrusConst.APP_NAME = jObject.getString("Bookname");
				PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;	
				
				PapyrusConst.CURRENT_BOOK_CHECKSUM = jObject.getString("DownloadedChecksum");

				// Runs before the XML path is built because it sets PAPYRUS_BASE_DIRECTORY. The
				// result has the form <base>/<bookId>/<checksum>/app.xml.
				createBaseDirectory(mContext);				
				
				// The book's XML is in its checksum folder: sampleapp.xml for a sample (zip status 1).
				String xmlName = NavigateToBook.getDownloadedBooksZipStatus(this, PapyrusConst.CURRENT_BOOK_ID).equals("1") ? "sampleapp.xml" : "app.xml";
				CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/" + xmlName);
				
				super.onBackPressed();
				return;

			}
			super.onBackPressed();

		} catch (Exception ex) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	/**
	 * Any exception from super.onDestroy is printed and not passed on.
	 */
	@Override
	protected void onDestroy() 
	{

		try {
			
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the "Books", "BookShelf" and "cacheImageDir" folders and the base folder (an empty
	 * name) through FileUtils, and stores their paths in PapyrusConst. It must run before any code
	 * that builds paths from these values, such as onBackPressed and the delete helpers.
	 */
	public static void createBaseDirectory(Context context) 
	{
		Utils.Logv("Subscription_check", "Subscription_check_createBaseDirectory");

		PapyrusConst.PAPYRUS_BASE_DIRECTORY = FileUtils.createDirectory(
				context, null, "Books");

		PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = FileUtils
				.createDirectory(context, null, "BookShelf");

		PapyrusConst.CACHE_IMAGE_DIR = FileUtils.createDirectory(context, null,
				"cacheImageDir");

		PapyrusConst.APP_BASE_PATH = FileUtils.createDirectory(context, null, "");

		MyShelfUtils myShelfUtils = new MyShelfUtils();
		myShelfUtils.checkBookShelfPath();

	}

	/**
	 * Deletes the whole books folder through FileUtils.deleteDir, passing the folder as both
	 * target and root, and forwards ClientConstants.
	 */
	public static void deleteBaseDirectory(String ClientConstants,
			String IntegrationConstants, String MBConstants) {
		FileUtils.deleteDir( new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY),
				new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY), ClientConstants);
	}

	/**
	 * An empty version deletes the whole title folder; otherwise only <base>/<title>/<version> is
	 * deleted. For example, ("B1", "v2") removes <base>/B1/v2. A null version throws
	 * NullPointerException.
	 */
	public static void deleteTitleDirectory(String titleName, String version) {
		if (!version.equalsIgnoreCase("")) {
			FileUtils.deleteTitleDir(
					new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titleName + "/" + version), new File(
									PapyrusConst.PAPYRUS_BASE_DIRECTORY));
		} else {
			FileUtils.deleteTitleDir(
					new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titleName), new File(
									PapyrusConst.PAPYRUS_BASE_DIRECTORY));
		}
	}

	/**
	 * Works under the app's internal files folder instead of the books folder. It deletes only
	 * when <files>/<title>/<version> exists, and passes the title folder as the root.
	 */
	public static void deleteTitleDirectory(String titleName, String version,
			Context context) {
		String dir = context.getFilesDir().getAbsolutePath();
		File file = new File(dir + File.separator + titleName + File.separator
				+ version);

		if (file.exists()) {
			FileUtils.deleteTitleDir(file, new File(dir + File.separator
					+ titleName + File.separator));
		}

	}

	/**
	 * Runs initIntent, which may parse XML, on a background thread, then starts the resulting
	 * activity on the main thread in onPostExecute. The XPath field holds the value given to
	 * startComponent as instanceId.
	 */
	private static class StartComponentAsynch extends
			AsyncTask<Void, Void, Intent> {

		private Context context;
		private String XPath;
		private Bundle extras;

		public StartComponentAsynch(Context context, String XPath, Bundle extras) 
		{
			this.context = context;
			this.XPath = XPath;
			this.extras = extras;

		}

		/**
		 * A null intent means the lookup failed, and nothing is started.
		 */
		@Override
		protected void onPostExecute(Intent chapterIntent) 
		{
			super.onPostExecute(chapterIntent);

			if (chapterIntent != null) 
			{
				context.startActivity(chapterIntent);
			}

		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

		}

		@Override
		protected Intent doInBackground(Void... params) {

			Intent intent = initIntent(context, XPath, extras);
			return intent;

		}

	}

	public static ArrayList<HashMap<String, String>> getHomeComponentProperties(
			Context context) throws XPathExpressionException {
		String xPath = "/app/@start";

		XMLParser tempXmlParser = PapyrusConst.APP_XML_PARSER;

		Object startNode = tempXmlParser.parse(xPath, XPathConstants.STRING);

		String instanceId = (String) startNode;

		Utils.storeBookStartID(context, instanceId);

		parseGlobalProperties();

		xPath = "/app/components/component[@instanceId='" + instanceId + "']";

		// The null xmlFile makes this lookup use the global parser.
		PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData(xPath, null);
		Utils.Logd("_BaseActivity",
				"getHomeComponentProperties " + xPath + " : null");
		return DataProcessor.parseProperties(PapyrusConst.CURRENT_COMPONENT_DATA.getComponentNode(), "ComponentProperties",
				"/sections/section[@name='ComponentProperties']/properties");
	}

	/**
	 * Follows the start component's first MainSection object: its "Action" value is used as the
	 * XPath of the target component, and that component's template id is returned. The result is
	 * "" when the start id is null or the section has no objects.
	 */
	public static String getStartingComponent(Context context) throws XPathExpressionException {

		String xPath = "/app/@start";

		XMLParser tempXmlParser = PapyrusConst.APP_XML_PARSER;

		String instanceId = (String) tempXmlParser.parse(xPath, XPathConstants.STRING);

		ArrayList<HashMap<String, String>> componentParsedData = null;

		if (instanceId != null) {

			componentParsedData = DataProcessor
					.parseProperties(
							"/sections/section[@name='MainSection']/objects",
							getComponentData("/app/components/component[@instanceId='"
									+ instanceId + "']", null));

			Utils.Logd("_BaseActivity","getStartingComponent /app/components/component[@instanceId='" + instanceId + "']"+ " : null");

			if (componentParsedData != null && componentParsedData.size() > 0
					&& componentParsedData.get(0) != null) {

				ComponentData componentData = getComponentData(
						componentParsedData.get(0).get("Action"), null);
				Utils.Logd("_BaseActivity","getStartingComponent " + componentParsedData.get(0).get("Action")+ " : null");

				return componentData.getTemplateID();

			}
		}
		return "";
	}

	/**
	 * Clears GlobalProperties and then loads the first property map of the GlobalProperties
	 * section. An empty or missing section leaves them cleared.
	 */
	private static void parseGlobalProperties() {
		String xPath = "/app/sections/section[@name= 'GlobalProperties']";
		ArrayList<HashMap<String, String>> parsedData = DataProcessor
				.parsePropertiesFromNode((Node) PapyrusConst.APP_XML_PARSER.parse(xPath, XPathConstants.NODE));
		GlobalProperties.getInstane().resetGlobalProperties();
		if (parsedData != null && parsedData.size() > 0) {
			HashMap<String, String> map = parsedData.get(0);
			GlobalProperties.getInstane().setGlobalProperties(map);
		}
	}

	/**
	 * Pushes the current book onto the "openedBooks" stack and then shows either the splash
	 * screen, the home screen's auto-click target or the home component itself.
	 * CURRENT_COMPONENT_DATA must already be set, as getHomeComponentProperties does. An empty
	 * list throws at get(0), and the catch swallows it, so nothing opens.
	 */
	public static void startHomeComponent(Context context,
			ArrayList<HashMap<String, String>> componentParsedData) {

		try {

			// The cache is cleared so nodes from the previous book are not reused.
			mapComponentData.clear();

			String splash = componentParsedData.get(0).get("SplashScreen");

			Map<String, String> propertyMap = new HashMap<String, String>();
			propertyMap.put("bookId", PapyrusConst.CURRENT_BOOK_ID);
			propertyMap.put("bookName",PapyrusConst.APP_NAME);

			// There is no duplicate check, so opening the same book twice adds two entries.
			SharedPreferences pref = context
					.getSharedPreferences("openedBooks", MODE_PRIVATE);
			String booksJson = pref.getString("booksJsonArray", "[]");
			JSONArray currentArray = new JSONArray(booksJson);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("BookId", PapyrusConst.CURRENT_BOOK_ID);
			jsonObj.put("Bookname", PapyrusConst.APP_NAME);
			jsonObj.put("DownloadedChecksum", PapyrusConst.CURRENT_BOOK_CHECKSUM);
			currentArray.put(jsonObj);

			String saveBooksJson = currentArray.toString();
			SharedPreferences.Editor editor = context
					.getSharedPreferences("openedBooks", MODE_PRIVATE).edit();
			editor.putString("booksJsonArray", saveBooksJson);
			// commit writes synchronously, so the entry is saved before any component is launched.
			editor.commit();

			String XPath = "/app/components/component[@instanceId='"
					+ PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID() + "']";

			// The splash check ignores case, so "Visible" also shows the splash.
			if (splash != null
					&& splash.toLowerCase().equals("visible")) {
				Class<?> classObj = Class
						.forName("com.dradato.components.homescreen.PapyrusBookSplash");
				Intent intent = new Intent(context, classObj);
				intent.putExtra("xpath", XPath);
				context.startActivity(intent);
			} else 
			{
				HashMap<String, String> map = parseHomeScreenButtons();

				if (map != null) 
				{
					
					String actionParameters = map.get("ActionParameters");
					String internalLink = map.get("InternalLink");

					String action = map.get("Action");
					// The caption is shortened by TextUtils.addDotOnLengthExceeds with a limit of
					// 28 on tablets and 18 otherwise.
					openNewComponent(
							context,
							com.dradato.utils.TextUtils.addDotOnLengthExceeds(
									map.get("Caption"),
									PapyrusConst.IS_TABLET == true ? 28
											: 18), action, actionParameters,
									internalLink, map.get("XmlFile"));

				} else {
					// With no auto-click button, the home component itself opens asynchronously
					// through its XPath.
					startComponent(context, XPath, null, false);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs an event mapping the current component's instance id to the caption. It then starts the
	 * action through startComponent, so a non-empty internalLink is handled by CustomWebClient and
	 * otherwise the action is used as the component XPath.
	 */
	protected static void openNewComponent(Context context, String caption,
			String action, String actionParameters, String internalLink,
			String xmlFile) 
	{

		Map<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put(PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID(),
				caption);
		TrackEvent(propertyMap, context);

		Bundle bundle = new Bundle();
		bundle.putString("ActionParameters", actionParameters);
		bundle.putString("InternalLink", internalLink);
		bundle.putString("XmlFile", xmlFile);

		startComponent(context, action, bundle, false);

	}

	/**
	 * Returns the first object whose "AutoClick" parses as true, searching the MainSection objects
	 * first and the AppBar objects only when none match. It returns null when there is no match or
	 * no current component. For example, [{AutoClick=false}, {AutoClick=TRUE}] gives the second
	 * map.
	 */
	public static HashMap<String, String> parseHomeScreenButtons() {
		HashMap<String, String> buttonParsedData = null;
		Boolean breakTheLoop = false;

		if (PapyrusConst.CURRENT_COMPONENT_DATA != null) {
			ArrayList<HashMap<String, String>> parsedData = DataProcessor
					.parseProperties(
							"/sections/section[@name='MainSection']/objects",
							PapyrusConst.CURRENT_COMPONENT_DATA);

			if (parsedData != null) {
				for (HashMap<String, String> data : parsedData) {

					Boolean autoClick = Boolean.parseBoolean(data
							.get("AutoClick"));
					if (autoClick) {
						buttonParsedData = data;
						breakTheLoop = true;

						break;
					}
				}
			}

			if (!breakTheLoop) {
				parsedData = DataProcessor
						.parseProperties(
								"/sections/section[@name='AppBar']/objects",
								PapyrusConst.CURRENT_COMPONENT_DATA);
				if (parsedData != null) {
					for (HashMap<String, String> data : parsedData) {

						Boolean autoClick = Boolean.parseBoolean(data
								.get("AutoClick"));
						if (autoClick) {
							buttonParsedData = data;
							breakTheLoop = true;

							break;
						}
					}
				}

			}

		}
		return buttonParsedData;
	}

	/**
	 * Sets FLAG_FULLSCREEN on the window; showStatusBar clears it. Both do nothing on Kindle,
	 * whose flag is set in setScreenDimensions.
	 */
	public void hideStatusBar()
	{
        if(PapyrusConst.IS_KINDLE)
            return;
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	public void showStatusBar()
	{
        if(PapyrusConst.IS_KINDLE)
            return;

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	/**
	 * Replaces the global parser with one for the given file. CURR_BOOK_XML_LOC is updated first,
	 * so if parsing fails the location changes but the old parser stays, and the error is only
	 * printed. The node cache is not cleared here.
	 */
	public static void CreateXMLDoc(String sXMLFileLocation) {
		try {
			Utils.Logd("_BaseActivity", sXMLFileLocation);
			PapyrusConst.CURR_BOOK_XML_LOC = sXMLFileLocation;
			PapyrusConst.APP_XML_PARSER = new XMLParser(sXMLFileLocation);

		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Loads the default book icon and default image drawables into static fields.
	 */
	public void setDefaultImages(Context context) {
		PapyrusConst.DEFAULT_BOOKICON = ContextCompat.getDrawable(context,
				R.drawable.bookshelf_defaultbook);
		PapyrusConst.DEFAULT_IMAGE = ContextCompat.getDrawable(context,
				R.drawable.defaultimg);
	}
	/**
	 * Fills the static screen state used across the app: density ratio and flags, short and long
	 * sides, tablet, Kindle, Nook and BlackBerry flags, book image size, rotation permission and
	 * image suffix.
	 */
	public void setScreenDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The resolution flags are only ever set to true and never reset. Densities outside the
		// four listed buckets, such as 480, fall to the default ratio of 6.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			// 120 dpi (ldpi)
			PapyrusConst.IS_LOW_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 3;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			// 160dpi (mdpi)
			PapyrusConst.IS_MEDIUM_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 4;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			// 240 dpi (hdpi)
			PapyrusConst.IS_HIGH_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			// 320 dpi (xhdpi)
			// Consider extra High resolution as high resolution
			PapyrusConst.IS_EXTRA_HIGH_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
			break;
		default:
			PapyrusConst.IS_DEFAULT_RESOLUTION = true;
			PapyrusConst.SCREEN_DENSITY_RATIO = 6;
		}
		PapyrusConst.SCREEN_DENSITY = metrics.densityDpi;
		PapyrusConst.DISPLAY_DENSITY = metrics.density;
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// SCREEN_WIDTH always holds the shorter side and SCREEN_HEIGHT the longer one. For
		// example, 1920x1080 in landscape gives a width of 1080 and a height of 1920.
		if (width > height) 
		{
			PapyrusConst.SCREEN_WIDTH = height;
			PapyrusConst.SCREEN_HEIGHT = width;
		} else
		{
			PapyrusConst.SCREEN_WIDTH = width;
			PapyrusConst.SCREEN_HEIGHT = height;
		}

		PapyrusConst.IS_TABLET = DisplayUtils.isTabletDevice(mContext);
		Utils.Logd("screen dimension", "screen MANUFACTURER :: " + Build.MANUFACTURER);
		Utils.Logd("screen dimension", "screen MODEL :: " + Build.MODEL);
		Utils.Logd("screen dimension", "screen SCREEN_DENSITY :: " + PapyrusConst.SCREEN_DENSITY);
		Utils.Logd("screen dimension", "screen DISPLAY_DENSITY :: " + PapyrusConst.DISPLAY_DENSITY);

		String	currAppStoretType = getAppStoreName(mContext);


		if (Build.MANUFACTURER.toString().equalsIgnoreCase("Amazon")) {
			PapyrusConst.IS_KINDLE = true;

		} else {
			PapyrusConst.IS_KINDLE = false;

		}
		PapyrusConst.IS_NOOK = currAppStoretType.equalsIgnoreCase("nook")?true:false;

		Utils.Logd("screen dimension is kindle? " + PapyrusConst.IS_KINDLE,
				"screen dimension is kindle");

		// The book image size is chosen from the short side: below 300 it is 87x97, below 480 it
		// is 117x130, and otherwise 163x181.
		if (PapyrusConst.SCREEN_WIDTH < 300) {
			PapyrusConst.BOOK_IMG_WIDTH = 87;
			PapyrusConst.BOOK_IMG_HEIGHT = 97;
		} else if (PapyrusConst.SCREEN_WIDTH < 480) {
			PapyrusConst.BOOK_IMG_WIDTH = 117;
			PapyrusConst.BOOK_IMG_HEIGHT = 130;

		} else {
			PapyrusConst.BOOK_IMG_WIDTH = 163;
			PapyrusConst.BOOK_IMG_HEIGHT = 181;

		}

		// A screen counts as small when its longer side is at most 500 pixels.
		if (PapyrusConst.SCREEN_HEIGHT <= 500) {
			PapyrusConst.IS_SMALL_SCREEN = true;
		} else
			PapyrusConst.IS_SMALL_SCREEN = false;

		Utils.Logd("screen dimension original width"
				+ PapyrusConst.SCREEN_WIDTH, "screen dimension");
		Utils.Logd("screen dimension original height"
				+ PapyrusConst.SCREEN_HEIGHT, "screen dimension");

		// Rotation is allowed only on tablets whose short side is at least 650, and the BlackBerry
		// store type below turns it off in every case.
		if (DisplayUtils.isTabletDevice(mContext)) {
			PapyrusConst.ALLOW_SCREEN_ROTATION = true;
			if (PapyrusConst.SCREEN_WIDTH < 650) {
				PapyrusConst.ALLOW_SCREEN_ROTATION = false;
			}
		} else {
			PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		}

		if (getResources()
				.getString(R.string.curr_app_store_type)
				.equals(getResources().getString(
						R.string.app_store_type_blackberry))) {
			PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		}

		PapyrusConst.IS_DEBUG_MODE = getResources().getBoolean(
				R.bool.isDebugMode);

		PapyrusConst.IS_BLACKBERRY = getResources()
				.getString(R.string.curr_app_store_type)
				.equals(getResources().getString(
						R.string.app_store_type_blackberry));

		// Suffix by density: up to 120 takes the LDPI range's, up to 240 the MDPI range's, up to 320
		// the HDPI range's, and above that the XHDPI range's.
		if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_LOW) {
			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(PapyrusConst.IMAGE_DEVICE_RANGE_LDPI);
		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_MEDIUM) {
			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(PapyrusConst.IMAGE_DEVICE_RANGE_MDPI);
		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_HIGH) {
			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(PapyrusConst.IMAGE_DEVICE_RANGE_MDPI);
		} else if (PapyrusConst.SCREEN_DENSITY <= DisplayMetrics.DENSITY_XHIGH) {
			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(PapyrusConst.IMAGE_DEVICE_RANGE_HDPI);
		} else {
			PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES
					.get(PapyrusConst.IMAGE_DEVICE_RANGE_XHDPI);
		}

		Utils.Logd("screen dimension", "screen dimension current image suffix :"
				+ PapyrusConst.CURR_IMAGE_SUFFIX);

		// Built last, after every screen value above has been set.
		PapyrusConst.layoutHeights = new LayoutHeights();

	}

	/**
	 * Rebuilds the static state when the activity comes back with a saved state. It takes the
	 * current book from the top of the stack, reloads its XML, recomputes the screen values,
	 * directories and default images, and makes the start component current. It does nothing when
	 * there is no saved state or the stack is empty.
	 */
	protected void restoreAppDetails(Bundle savedInstanceState,
			Context context) {
		if(savedInstanceState == null)
			return;
		try {
			Utils.Logd("restore", "restoring app details");
			String booksJson = "";
			SharedPreferences pref = mContext.getSharedPreferences("openedBooks", Context.MODE_PRIVATE);
			booksJson = pref.getString("booksJsonArray", "[]");
			JSONArray bookArr = new JSONArray(booksJson);

			if(bookArr.length()<1)
				return;

			// Only the id and name are restored from the entry; the checksum is not.
			JSONObject jObj = bookArr.getJSONObject(bookArr.length()-1);
			PapyrusConst.CURRENT_BOOK_ID	= jObj.getString("BookId");
			PapyrusConst.APP_NAME		= jObj.getString("Bookname");
			PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

		}catch (JSONException e) {
			e.printStackTrace();
		}

		PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils
				.getDeviceUniqueId(mContext);

		// Utils.setCurrBookDetails returns the start instance id that is used for the XPath below.
		String startComponentInstanceId = Utils.setCurrBookDetails(context);
		CreateXMLDoc(PapyrusConst.CURR_BOOK_XML_LOC);

		// Loads the stored "usernamepassword" value, or "" when it is absent.
		SharedPreferences preferences = getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);

		PapyrusConst.USERNAMEPASSWORD = preferences.getString("usernamepassword", "");



		setScreenDimensions();

		setDefaultImages(context);

		setCurrentBuildVersion();

		createBaseDirectory(mContext);

		PapyrusConst.layoutHeights = new LayoutHeights();

		String xPath = "/app/components/component[@instanceId='" + startComponentInstanceId + "']";

		PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData(xPath, null);
		Utils.Logd("_BaseActivity", "restoreAppDetails " + xPath + " : null");
	}

	/**
	 * Returns true when the book is in the database and either its download status is 4 or its
	 * stored version differs from a non-empty epubVersion. For development titles it is also true
	 * when a non-empty checksum differs from the stored one. An unknown book gives false.
	 */
	protected boolean IsZipModified(String bookID, String epubVersion,String sEPubCheckSum)
	{
		Books searchBook = booksViewModel.getBookById(bookID);

		if(searchBook !=null ) {
			searchBook.getZipStatus();
			String dbEpubCheckSum = searchBook.getDownloadedChecksum();
			int dbDownloadStatus = searchBook.getDownloadStatus();


			if(Utils.isDevelopmentTitle(bookID))
			{
				if(!TextUtils.isEmpty(sEPubCheckSum) && !dbEpubCheckSum.equalsIgnoreCase(sEPubCheckSum) || dbDownloadStatus == 4)
					return true;
			}

			// && binds tighter than ||, so status 4 alone returns true. For example, stored "2"
			// against epubVersion "3" gives true, while an empty epubVersion with any other status
			// gives false.
			if(searchBook.getBookVersion() != null && !TextUtils.isEmpty(epubVersion) && !searchBook.getBookVersion().equalsIgnoreCase(epubVersion) || dbDownloadStatus == 4)
				return true;
		}
		return false;
	}

}
