/*
 * Routes link clicks inside a WebView to app screens, system intents and media players, serves
 * decrypted files for encrypted epub pages, and injects a click-rewriting script after each page
 * load. shouldOverrideUrlLoading lets the listener claim a URL first, then processUrl dispatches
 * on the scheme. The app's own schemes go to processNavigationUrl, which dispatches on the host to
 * handlers that turn the query string into a "hashMapExtra" map via getQryMap and start activities
 * by class name. The Context is held weakly in mContext, which processUrl and setContext replace
 * and every handler reads when it runs. Static fields (the last constructed client, the audio
 * player, cached intents) are shared by all instances.
 */
package com.dradato.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.dradato.analytics.EventTrackingProcessor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.customviews.PAudioPlayer;
import com.dradato.glide.GlideUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CustomWebClient extends WebViewClient {
	/**
	 * Optional collaborator; when it is null, handlers fall back to no WebView, an empty internal
	 * link and PapyrusConst.APP_NAME as the context name.
	 */
	private WebClientListener clientListener = null;
	/**
	 * Passed to processUrl as the instance id; processIsBookmarked overwrites it, so later links
	 * from the same client see the rewritten value.
	 */
	private String instanceID;
	/**
	 * Static, so one player is shared by all clients; pause and stop in processFileScheme, the
	 * completion listener and releaseAudio all act on it.
	 */
	private static MediaPlayer mAudioPlayer;
	/**
	 * Weak so the client does not keep an Activity alive; get() can return null once the Context
	 * is collected, and it stays null after construction with a null Context.
	 */
	private WeakReference<Context> mContext;
	/**
	 * Built lazily on first use and kept for the process; each call only swaps in new data with
	 * setData.
	 */
	private static Intent call_intent, skype_intent, goToMarket;
	/**
	 * These four values must match the query suffixes that getJS appends, because
	 * processFileScheme compares the file URL's query against them.
	 */
	private static final String play_audio = "playAudio";
	private static final String stop_audio = "stopAudio";
	private static final String pause_audio = "pauseAudio";
	private static final String play_video = "playVideo";
	/**
	 * Overwritten by every constructor, so getInstance hands back the most recently built client.
	 */
	private static CustomWebClient customClient = null;
	private static final String APP_STORE_KEY = "AppStore";
	private ProgressDialog pd = null;
	public static final String CLICK_TARGET_QUIZ = "quiz";

	/**
	 * When playback ends, the shared player is stopped, reset and dropped, so a later pause or
	 * stop finds no player; exceptions are only printed.
	 */
	private static MediaPlayer.OnCompletionListener onAudioCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
				mAudioPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Appends " AppStore/<store name>" to the WebView's current user agent when the listener
	 * supplies a WebView, so a user agent "X" becomes "X AppStore/<name>". A failure here is
	 * printed and does not stop construction.
	 */
	public CustomWebClient(Context context, boolean isDownloadPdf, String pId,
			WebClientListener listener) {
		customClient = this;
		// append the app store name to the user agent
		try {
			if (listener != null && listener.getWebView() != null) {
				listener.getWebView()
						.getSettings()
						.setUserAgentString(
								listener.getWebView().getSettings()
										.getUserAgentString()
										+ " "
										+ APP_STORE_KEY
										+ "/"
										+ PapyrusBaseLibraryActivity
												.getAppStoreName(context));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null Context leaves mContext null until setContext or processUrl supplies one, which
		// is how getInstance builds its fallback client.
		if (context != null) {
			mContext = new WeakReference<Context>(context);
		}
		clientListener = listener;

		this.instanceID = pId;
	}

	/**
	 * Replaces the weak reference and returns this so the call can be chained after getInstance().
	 */
	public CustomWebClient setContext(Context context) {
		mContext = new WeakReference<Context>(context);
		return this;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Only logs; the WebView's default error handling still runs through super.
		Utils.Logd("error webview", "error webview : " + description);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);

	}

	// serves decrypted content for encrypted epub pages and images
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		// Interception is active only when both global flags are set; otherwise every request
		// loads normally.
		if (BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK) {
			EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(
					mContext.get());
			// Matching is a substring test anywhere in the URL, so ".html", ".xhtml" and ".shtml"
			// all pass through ".htm" or ".xht", and a name merely containing ".png" also matches.
			if (url != null
					&& (url.contains(".htm") || url.contains(".xht")
							|| url.contains(".jht") || url.contains(".stm")
							|| url.contains(".shtm") || url.contains(".jpg")
							|| url.contains(".png") || url.contains(".jpeg"))) {
				String path = url.replace("file://", "");
				if (path.contains("?")) {
					path = path.split("\\?")[0];
				}
				if (path.contains("#")) {
					path = path.split("#")[0];
				}
				path = Uri.decode(path);
				WebResourceResponse webResourceResponse = encryptDecryptUtils
						.concealDecryptData(new File(path));
				// A null result from concealDecryptData falls back to the WebView's normal loading
				// of the same URL.
				if (webResourceResponse != null) {
					return webResourceResponse;
				} else {
					return super.shouldInterceptRequest(view, url);
				}
			} else {
				return super.shouldInterceptRequest(view, url);
			}
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Overload that newer WebViews call with a request object; it uses the same filter and
	 * path-cleaning steps as the String version, applied to the request's URL.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {

		if (BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK) {
			String url = request.getUrl().toString();
			EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(
					mContext.get());
			if (url != null
					&& (url.contains(".htm") || url.contains(".xht")
							|| url.contains(".jht") || url.contains(".stm")
							|| url.contains(".shtm") || url.contains(".jpg")
							|| url.contains(".png") || url.contains(".jpeg"))) {
				url = url.replace("file://", "");
				if (url.contains("?")) {
					url = url.split("\\?")[0];
				}
				if (url.contains("#")) {
					url = url.split("#")[0];
				}
				url = Uri.decode(url);
				WebResourceResponse webResourceResponse = encryptDecryptUtils
						.concealDecryptData(new File(url));
				if (webResourceResponse != null) {
					return webResourceResponse;
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			} else {
				return super.shouldInterceptRequest(view, request);
			}
		} else {
			return super.shouldInterceptRequest(view, request);
		}
	}

	/**
	 * The listener gets first refusal; returning true means the WebView does not load the URL
	 * itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// let the listener handle the url first
		if (clientListener != null
				&& clientListener.onCustomOverrideUrl(view, url)) {
			return true;
		}
		// Set before dispatch so that gotToShelf's "alltitles" branch can consume it; calls that
		// reach processUrl directly do not set it.
		PapyrusConst.IS_INTERNAL_LINK = true;
		return processUrl(mContext.get(), url, null, instanceID);
	}

	/**
	 * Adopts the given Context as mContext, normalizes the URL and chooses a handler by scheme. It
	 * returns false only when parsing throws or when the file handler declines. Empty schemes,
	 * unknown schemes and every other handled scheme return true, so the WebView never loads them
	 * itself.
	 */
	public boolean processUrl(Context context, String url, String type,
			String instanceId) {
		mContext = new WeakReference<Context>(context);
		Utils.Logd("url processUrl", "url processUrl" + url);
		URI uri = null;
		String scheme = "";
		String host = "";
		try {
			// add a scheme to urls starting with www.
			if (url != null && url.toLowerCase().startsWith("www.")) {
				url = "http://" + url;
			}

			// Fix invalid Urls which break the app
			if (!TextUtils.isEmpty(url)) {
				// java.net.URI rejects a raw "|", so "a|b" becomes "a%7Cb". URI.getQuery and
				// getQryMap decode it back, which lets processIsBookmarked still split contextkey
				// values on "|".
				url = url.replace("|", "%7C");
			}

			// A null url reaches length() and throws, and the catch below returns false; an empty
			// url leaves the scheme empty and returns true further down.
			if (url.length() > 0) {
				if (url != null) {
					// URI.create throws on malformed syntax. A URL without a scheme leaves
					// getScheme null, so the equalsIgnoreCase call throws; the catch turns both
					// cases into a false return.
					uri = URI.create(url);
					scheme = uri.getScheme();
					// The alternate scheme is treated exactly like "dradato".
					if (scheme.equalsIgnoreCase("papertrell")) {
						scheme = "dradato";
					}
					host = uri.getHost();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		Utils.Logd("scheme ", "scheme " + scheme + ": host :" + host
				+ "::url :" + url);
		if (TextUtils.isEmpty(scheme)) {
			return true;
		} else if (scheme.equalsIgnoreCase("dradato")) {
			return processNavigationUrl(context, url, host, uri, type,
					instanceId);
		}
		// navigation links scoped to the current book or shelf
		else if (scheme.equalsIgnoreCase("dradato"
				+ getIdWithoutHyphen(PapyrusConst.CURRENT_BOOK_ID))) {
			return processNavigationUrl(context, url, host, uri, type,
					instanceId);
		} else if (scheme.equalsIgnoreCase("dradato"
				+ getIdWithoutHyphen(PapyrusConst.BOOK_SHELF_ID))) {
			return processNavigationUrl(context, url, host, uri, type,
					instanceId);
		} else if (scheme.equalsIgnoreCase("dradato"
				+ getIdWithoutHyphen(BookShelfTheme.DEFAULT_BOOKSHELF_ID))) {
			return processNavigationUrl(context, url, host, uri, type,
					instanceId);
		}

		else if (scheme.equalsIgnoreCase("http")
				|| scheme.equalsIgnoreCase("https")) {
			// The match is case-sensitive and looks at the very end of the URL, so "clip.mp4?t=1"
			// or "CLIP.MP4" goes to the browser instead of the in-app video dialog.
			if (url.endsWith(".mp4")) {
				startVideoPlayer(url);
				return true;
			} else {
				startExternalBrowser(url);
				return true;
			}
		} else if (scheme.equalsIgnoreCase("file")) {
			// The result is passed through, so a file URL with an unrecognized query is left for
			// the WebView to load.
			return processFileScheme(uri);
		} else if (scheme.equalsIgnoreCase("mailto")) {
			processMailTo(url);
		} else if (scheme.equalsIgnoreCase("skype")) {
			openSkype(uri);
		} else if (scheme.equalsIgnoreCase("tel")) {
			startCalling(uri);
		}
		return true;
	}

	/**
	 * Forwards an "mblurb" link to MblurbInternalLinkHandler. The context key defaults to the
	 * instance id and is overridden by a "contextkey" query parameter.
	 */
	private void processMblurbUrl(String path,
			HashMap<String, Object> queryMap, String type, String instanceId) {

		// without a path or instance id, only links with a non-empty type are handled
		if (path == null || instanceId == null) {
			if (queryMap == null || !queryMap.containsKey("type")) {
				return;
			}
			if (TextUtils.isEmpty(queryMap.get("type").toString())) {
				return;
			}
		}
		String contextKey = instanceId;
		if (queryMap != null && queryMap.containsKey("contextkey")) {
			contextKey = (String) queryMap.get("contextkey");
		}

		String contextName = clientListener == null ? PapyrusConst.APP_NAME
				: clientListener.getContextName();
		// A listener that returns null for the context name yields "" rather than null.
		contextName = contextName == null ? "" : contextName;
		WebView webView = null;
		if (clientListener != null) {
			webView = clientListener.getWebView();
		}
		MblurbInternalLinkHandler.getInstance().processMblurbInternalLink(
				mContext.get(), webView, path, queryMap, type, contextKey,
				contextName);
		return;

	}

	// processes tracking events
	private void processTrackingEvents(String url) {
		// The full URL is handed over, so the processor reads the event details from it.
		EventTrackingProcessor eventTrackingProcessor = new EventTrackingProcessor(
				mContext.get(), url);
		eventTrackingProcessor.process();
	}

	// processes a navigate to component link
	private void processNavigateToComponent(URI uri, String path) {

		String internalLink = "";
		if (clientListener != null) {
			internalLink = clientListener.getInternalLink();
		}

		// When a "?" is present, the raw, still-encoded text after it is used, and getQryMap
		// decodes each value itself. Without one, uri.getQuery() is null and the bundle's map is
		// null.
		if (uri.toString().contains("?")) {
			goToComponent(path, getQueryStringFromUri(uri.toString()),
					internalLink);

		} else {
			goToComponent(path, uri.getQuery(), internalLink);
		}
	}

	// processes a switch to component link
	private void processSkipToComponent(URI uri, String path) {
		String internalLink = "";
		if (clientListener != null) {
			internalLink = clientListener.getInternalLink();
		}
		if (uri.toString().contains("?")) {
			skipToComponent(path, getQueryStringFromUri(uri.toString()),
					internalLink);
		} else {
			skipToComponent(path, uri.getQuery(), internalLink);
		}
	}

	// processes a navigate to book link
	private void processNavigateToBook(URI uri, String url) {
		// Example: path "/pub7/book9" gives publication id "pub7" and book id "book9"; a missing
		// segment becomes "".
		String[] bookDetails = getBookDetails(uri.getPath());
		goToBook(bookDetails[0], bookDetails[1], url);
	}

	// processes an execute in component link
	private void processExecuteInComponent(URI uri, String path) {
		Bundle extras = getExtras(getQueryStringFromUri(uri.toString()));
		String contextKey = "";
		// The context key comes from a decoded "contextkey" parameter when present, otherwise from
		// the listener's internal link, otherwise "".
		HashMap<String, Object> qryMap = getQryMap(uri.getQuery());
		if (qryMap != null && qryMap.containsKey("contextkey")) {
			contextKey = (String) qryMap.get("contextkey");
		} else if (clientListener != null) {
			contextKey = clientListener.getInternalLink();
		}

		extras.putString("contextKey", contextKey);

		WebView webView = null;
		if (clientListener != null) {
			webView = clientListener.getWebView();
		}

		PapyrusBaseLibraryActivity.executeInComponent(mContext.get(), path,
				extras, webView);

	};

	// processes an is bookmarked link
	private void processIsBookmarked(URI uri, String path) {
		WebView webView = null;
		if (clientListener != null) {
			webView = clientListener.getWebView();
		}
		Bundle extras = getExtras(uri.getQuery());

		HashMap<String, Object> qryMap = getQryMap(uri.getQuery());
		if (qryMap != null && qryMap.containsKey("contextkey")) {
			// The id is kept to its first two "|" fields and stored back in instanceID, for
			// example "a|b|c" becomes "a|b". The split needs at least two fields.
			instanceID = (String) qryMap.get("contextkey");
		}
		String[] arrayInstanceId = instanceID.split("\\|");
		instanceID = arrayInstanceId[0] + "|" + arrayInstanceId[1];

		extras.putString("contextKey", instanceID);

		PapyrusBaseLibraryActivity.isBookmarked(mContext.get(), path, extras,
				webView);
	}

	// processes an onclick link
	private void processOnClickLink(URI uri, String path) {

		// Only the "zoom" path does anything; its query parameters become the extras for the image
		// zoom screen.
		if (path != null && path.equalsIgnoreCase("zoom")) {
			Bundle extras = getExtras(uri.getQuery());
			startImageZoom(extras);
		}
	}

	/**
	 * Acts only when the URI has a host, and always returns true. The path passed on is the first
	 * path segment from getPath. A shelfId that differs from the current shelf takes priority over
	 * the host; otherwise the host, compared case-insensitively, picks the handler, and unknown
	 * hosts are ignored.
	 */
	public boolean processNavigationUrl(Context context, String url,
			String host, URI uri, String type, String instanceId) {
		String path = getPath(uri.getPath());
		if (!(host == null)) {
			Map<String, String> queryStringMap = MapUtils
					.convertToMapUriInString(uri);
			String SHELF_ID = "";
			String startDownload = "false";
			String SHELF_NAME = "";

			if (queryStringMap != null && queryStringMap.size() > 0) {
				if (queryStringMap.containsKey("shelfId")) {
					SHELF_ID = queryStringMap.get("shelfId");
					if (queryStringMap.containsKey("shelfname")) {
						SHELF_NAME = queryStringMap.get("shelfname");
					}
				}
				if (queryStringMap.containsKey("startdownload")) {
					startDownload = queryStringMap.get("startdownload")
							.toString();
				}
			}
			// Reset on every navigation URL with a host: it is false unless "startdownload" is
			// present, and Boolean.valueOf accepts only "true" in any case, so "yes" gives false.
			PapyrusConst.AUTO_START_DOWNLOAD = Boolean.valueOf(startDownload);
			if (!TextUtils.isEmpty(SHELF_ID)
					&& !TextUtils.equals(SHELF_ID, PapyrusConst.BOOK_SHELF_ID)
					&& context != null) {
				processNavigateToShelfSwitch(uri, SHELF_ID, SHELF_NAME,
						startDownload);

			}
			else if (host.equalsIgnoreCase("navigatetocomponent")) {
				processNavigateToComponent(uri, path);
			}
			else if (host.equalsIgnoreCase("switchtocomponent")) {
				processSkipToComponent(uri, path);
			}
			else if (host.equalsIgnoreCase("navigatetobook")) {
				processNavigateToBook(uri, url);
			}
			else if (host.equalsIgnoreCase("navigatetoshelf")) {
				gotToShelf(uri, "navigatetoshelf");
			}
			else if (host.equalsIgnoreCase("skiptoshelf")) {
				gotToShelf(uri, "skiptoshelf");
			}
			else if (host.equalsIgnoreCase("navigatetotitle")) {
				// "navigatetotitle" is handled exactly like "navigatetobook".
				processNavigateToBook(uri, url);
			}
			else if (host.equalsIgnoreCase("onClick")) {
				processOnClickLink(uri, path);
			}
			else if (host.equalsIgnoreCase("executeInComponent")) {
				processExecuteInComponent(uri, path);
			}
			else if (host.equalsIgnoreCase("mblurb")) {
				processMblurbUrl(path, getQryMap(uri.getQuery()), type,
						instanceId);
			}
			else if (host.equalsIgnoreCase("isBookmarked")) {
				processIsBookmarked(uri, path);
			}
			else if (host.equalsIgnoreCase("trackevent")) {
				processTrackingEvents(url);
			}
		}
		return true;
	}

	/**
	 * Starts the shelf screen, clearing the activities above it, with a redirect URL so the
	 * original link can run after the shelf changes.
	 */
	private void processNavigateToShelfSwitch(URI uri, String SHELF_ID,
			String SHELF_NAME, String startDownload) {
		Bundle bundle = new Bundle();
		String redirectUrl = uri.toString().replace("?" + uri.getQuery(), "");
		if (redirectUrl.contains("?")) {
			String[] redirectUrlArr = redirectUrl.split(Pattern.quote("?"));
			redirectUrl = redirectUrlArr[0];
		}
		if (!TextUtils.isEmpty(startDownload)) {
			if (redirectUrl.contains("?")) {
				redirectUrl += "&" + "startdownload" + "="
						+ startDownload;
			} else {
				redirectUrl += "?" + "startdownload" + "="
						+ startDownload;
			}
		}
		bundle.putString("SHELF_NAME", SHELF_NAME);
		bundle.putString("SHELF_ID", SHELF_ID);
		bundle.putString("REDIRECTURL", redirectUrl);
		bundle.putString(PapyrusConst.NAVIGATION_TYPE,
				"navigatetoshelf");
		bundle.putBoolean("IS_SHELF_SWITCH", true);
		bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
				"com.dradato.bookshelf.MyShelvesActivity", bundle);
	}

	/**
	 * Goes to the shelf page named in the uri path (navigate to shelf or skip
	 * to shelf)
	 * 
	 * @param uri
	 * @param type
	 */
	private void gotToShelf(URI uri, String type) {
		// The array keeps the empty element before the first "/", so "/alltitles/fiction" gives
		// ["", "alltitles", "fiction"]. Index 1 is the page and index 2 the optional argument, so
		// the path needs at least one segment.
		String[] pagename = getPagename(uri);
		String nextPage = pagename[1];
		if (nextPage.equalsIgnoreCase("home")) {

			gotoStore(true);

		} else if (nextPage.equalsIgnoreCase("alltitles")) {
			// The flag is consumed once here and turned into IS_FOR_ALL_TITLES, so only a link
			// that came through shouldOverrideUrlLoading marks the all-titles view.
			if (PapyrusConst.IS_INTERNAL_LINK) {
				PapyrusConst.IS_INTERNAL_LINK = false;
				PapyrusConst.IS_FOR_ALL_TITLES = true;
			}

			gotoAlltitles(pagename.length > 2 ? pagename[2] : "", type);
		} else if (nextPage.equalsIgnoreCase("library")) {
			gotoLibrary(type);
		} else if (nextPage.equalsIgnoreCase("titledescription")) {
			// The third path segment must be present; it is converted to a book id through the two
			// Utils helpers before the details screen opens.
			gotoTitleDescription(
					Utils.getISBNBookId(Utils
							.getBookIDWithISBN(pagename[2])), type, "");
		} else if (nextPage.equalsIgnoreCase("samplemoreoptions")) {
			// The theme toggle chooses between the current book's details screen ("detail") and
			// the share sheet (any other value).
			if (BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE
					.equalsIgnoreCase("detail")) {
				gotoTitleDescription(PapyrusConst.CURRENT_BOOK_ID, type, "");
			} else {
				startNativeShare();
			}
		} else if (nextPage.equalsIgnoreCase("support")) {
			gotoSupport(uri);
		} else if (nextPage.equalsIgnoreCase("about")) {
			gotoAbout(uri);
		}
	}

	// opens the support screen
	private void gotoSupport(URI uri) {
		Bundle bundle = new Bundle();
		bundle.putString("NAVIGATION_URL", uri.toString());
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
				"com.dradato.bookshelf.SupportActivity", bundle);
	}

	// opens the about screen
	private void gotoAbout(URI uri) {
		Bundle bundle = new Bundle();
		bundle.putString("NAVIGATION_URL", uri.toString());
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
				"com.dradato.sociallayer.AboutActivity", bundle);
	}

	/**
	 * Opens the bookstore activity
	 */
	private void gotoStore(boolean viaLinkNavigation) {
		// Opens the store with the activities above it cleared and marks the navigation as coming
		// from a link.
		Bundle bundle = new Bundle();
		bundle.putString("home", "home");
		bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
		bundle.putBoolean("VIA_LINK_NAVIGATION", viaLinkNavigation);
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
				"com.dradato.bookshelf.BookStoreActivity", bundle);
	}

	// opens the all-titles page
	private void gotoAlltitles(String tagKey, String type) {
		// Both branches start the same activity; the bundle tells LibraryActivity to show all
		// titles, filtered by tagKey ("" when the path has no third segment).
		Bundle bundle = new Bundle();
		bundle.putString(PapyrusConst.NAVIGATION_TYPE, type);
		bundle.putString("tagKey", tagKey);
		bundle.putString("activityType", "alltitles");
		if (BookShelfTheme.IS_ONLINE) {
			PapyrusBaseLibraryActivity.startActivityWithClassName(
					mContext.get(),
					"com.dradato.bookshelf.LibraryActivity", bundle);
		} else {
			PapyrusBaseLibraryActivity.startActivityWithClassName(
					mContext.get(), "com.dradato.bookshelf.LibraryActivity",
					bundle);
		}
	}

	// opens the library page
	private void gotoLibrary(String type) {
		Bundle bundle = new Bundle();
		bundle.putString(PapyrusConst.NAVIGATION_TYPE, type);
		bundle.putString("activityType", "library");

		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
				"com.dradato.bookshelf.LibraryActivity", bundle);
	}

	/**
	 * Opens the book details screen
	 * 
	 * @param bookId
	 */
	public void gotoTitleDescription(String bookId, String type,
			String redirectUrl) {
		Bundle bundle = new Bundle();
		bundle.putString(PapyrusConst.NAVIGATION_TYPE, type);
		bundle.putString("bookToDisplay", bookId);
		bundle.putString("titledescription",
				"titledescription");
		bundle.putString("REDIRECTURL", redirectUrl);
		bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", false);

		if (mContext.get() != null) {
			PapyrusBaseLibraryActivity.startActivityWithClassName(
					mContext.get(),
					"com.dradato.bookshelf.BookDetailActivity", bundle);
		}
	}

	/**
	 * Returns the raw split of the URI path, including the leading empty element; callers index
	 * into it directly.
	 */
	private String[] getPagename(URI uri) {
		String pagename = "";
		String shelfname = "";
		String[] nameStrings = uri.getPath().split("/");

		if (nameStrings.length > 1) {
			pagename = nameStrings[1];
		}
		if (nameStrings.length > 2) {
			shelfname = nameStrings[2];
		}

		return nameStrings;
	}

	/**
	 * Null passes through unchanged, so concatenating it into a scheme gives "dradatonull".
	 */
	private String getIdWithoutHyphen(String bookId) {
		if (bookId != null) {
			return bookId.replaceAll("[-]", "");
		}
		return bookId;
	}

	private final void processMailTo(String url) {
		// MailTo.parse reads the recipient, subject, cc and body; the cc is passed as a single
		// string, and NEW_TASK lets a non-Activity Context start the intent.
		final MailTo mt = MailTo.parse(url);
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
		i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		i.putExtra(Intent.EXTRA_CC, mt.getCc());
		i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

		// If no app can handle the intent, the exception is printed and the link is still reported
		// as handled.
		try {
			mContext.get().startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the scheme's dedicated app through a privileged call action; if starting it fails, it
	 * opens the store listing instead, and a second failure is silently ignored.
	 */
	private void openSkype(URI uri) {
		try {
			if (skype_intent == null) {
				skype_intent = new Intent("android.intent.action.CALL_PRIVILEGED");
				skype_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				skype_intent.setClassName("com.skype.raider",
						"com.skype.raider.Main");
			}
			skype_intent.setData(Uri.parse(uri.toString()));
			mContext.get().startActivity(skype_intent);
		} catch (Exception e) {
			try {
				if (goToMarket == null) {
					goToMarket = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + "com.skype.raider"));
				}
				mContext.get().startActivity(goToMarket);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * ACTION_CALL needs the call permission; setData replaces the intent's data with the tapped
	 * tel: URI each time, and a refusal or missing handler is caught and printed.
	 */
	private void startCalling(URI uri) {
		try {
			if (call_intent == null) {
				call_intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + "Your Phone_number"));
			}
			call_intent.setData(Uri.parse(uri.toString()));
			mContext.get().startActivity(call_intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for a missing or unrecognized query, so the WebView loads the file itself. If
	 * pause or stop runs with no player held, the call throws and the catch also makes the method
	 * return false.
	 */
	private boolean processFileScheme(URI uri) {
		String query = uri.getQuery();
		if (query == null)
			return false;
		try {
			if (query.equalsIgnoreCase(pause_audio)) {
				mAudioPlayer.pause();
				return true;
			}
			if (query.equalsIgnoreCase(play_audio)) {

				// Audio is played by the PAudioPlayer activity, which gets the decoded file path
				// rather than the full URL.
				Intent mIntent = new Intent(mContext.get(),
						PAudioPlayer.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.putExtra("audioFileName", uri.getPath());
				mContext.get().startActivity(mIntent);
				return true;
			}
			if (query.equalsIgnoreCase(stop_audio)) {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
				mAudioPlayer = null;
				return true;
			}
			if (query.equalsIgnoreCase(play_video)) {
				startVideoPlayer(uri.getPath());
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The path is wrapped in a nested bundle under "BundleExtra" with the key "videopath", which
	 * VideoDialog reads.
	 */
	private void startVideoPlayer(String path) {
		Intent mIntent;
		mIntent = new Intent(mContext.get(), VideoDialog.class);
		Bundle bundle = new Bundle();
		bundle.putString("videopath", path);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra("BundleExtra", bundle);
		mContext.get().startActivity(mIntent);
	}

	/**
	 * Shares the current book using its cached cover when one exists. Otherwise it downloads the
	 * cover to APP_BASE_PATH/<URL-encoded id><checksum>.png and shares from the task's
	 * onPostExecute. Encoding keeps the id usable as a file name, for example "a/b" becomes
	 * "a%2Fb".
	 */
	private void startNativeShare() {
		String bookId = PapyrusConst.CURRENT_BOOK_ID;
		String titleName = "";
		String imgUrl = "";
		String checksum = "";
		Title titleObject = getTitleObject(bookId);
		if (titleObject != null) {
			titleName = titleObject.getTitleName();
			imgUrl = titleObject.getTitleImgUrl();
			checksum = titleObject.getTitleImgCheckSum();
		}
		// Without a Title, the checksum and image URL stay "", and that is what the cache lookup
		// and the download use.
		if (GlideUtils.isImageCachedInBaseFolder(bookId, checksum)) {
			String imagePath = "file://"
					+ GlideUtils.getCachedUrlIfExistsFromBase(bookId, checksum);
			sendShare(titleName, imagePath);
		} else {
			try {
				String filePath = PapyrusConst.APP_BASE_PATH + File.separator
						+ URLEncoder.encode(bookId, "UTF-8") + checksum
						+ ".png";
				// The choice between executeOnExecutor and execute is left to
				// Utils.doExecuteOnExecutor.
				if (Utils.doExecuteOnExecutor()) {
					new DownloadFileFromURL(filePath, titleName)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, imgUrl);
				} else {
					new DownloadFileFromURL(filePath, titleName)
							.execute(imgUrl);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Uses the theme's share template with "{{bookid}}" replaced when the template is non-empty,
	 * otherwise the title name. An image is attached through the FileProvider authority
	 * "<package>.provider", which throws if that path is not configured for the provider.
	 */
	private void sendShare(String titleName, String imagePath) {
		String bookIdWithCountryCode = Utils
				.removeISBN_COUNTRYCODE(PapyrusConst.CURRENT_BOOK_ID);
		String shareText = titleName;
		if (!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase("")) {
			shareText = BookShelfTheme.EBOOK_SHARE_TEXT.replace(
					"{{bookid}}", bookIdWithCountryCode);
		}
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TITLE, shareText);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, titleName);
		String path = imagePath.replace("file://", "");
		if (path != null && !path.equalsIgnoreCase("")) {
			File imageFileToShare = new File(path);
			Uri bmpUri = FileProvider.getUriForFile(mContext.get(), mContext
					.get().getPackageName()
					+ ".provider", imageFileToShare);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.setType("image/*");
		} else {
			sharingIntent.setType("text/plain");
		}
		mContext.get().startActivity(
				Intent.createChooser(sharingIntent, "Share to.."));
	}

	/**
	 * Returns null when the book is not in the library database. The stored name is URL-decoded;
	 * if decoding throws, the raw name is kept and the image URL and checksum stay "".
	 */
	private Title getTitleObject(String bookId) {
		String titleName = "";
		String imgUrl = "";
		String checksum = "";
		Title titleObj = null;
		Books book = LibraryDB.getLibraryDB(mContext.get()).getBooksDao()
				.getBookById(bookId);
		if (book != null) {
			titleName = book.getBookName();
			try {
				titleName = URLDecoder.decode(titleName, "UTF-8");
				imgUrl = book.getImgUrl();
				checksum = book.getBookImageCheckSum();
			} catch (Exception e) {
				e.printStackTrace();
			}
			titleObj = new Title(titleName, imgUrl, checksum);
		}
		return titleObj;
	}

	/**
	 * Plain holder for the three book fields the share flow needs.
	 */
	private static class Title {
		private String titleName = "";
		private String titleImgUrl = "";
		private String titleImgCheckSum = "";

		public Title(String titleName, String titleImgUrl,
				String titleImgCheckSum) {
			this.titleName = titleName;
			this.titleImgUrl = titleImgUrl;
			this.titleImgCheckSum = titleImgCheckSum;
		}

		public String getTitleImgCheckSum() {
			return titleImgCheckSum;
		}

		public void setTitleImgCheckSum(String titleImgCheckSum) {
			this.titleImgCheckSum = titleImgCheckSum;
		}

		public String getTitleName() {
			return titleName;
		}

		public void setTitleName(String titleName) {
			this.titleName = titleName;
		}

		public String getTitleImgUrl() {
			return titleImgUrl;
		}

		public void setTitleImgUrl(String titleImgUrl) {
			this.titleImgUrl = titleImgUrl;
		}
	}

	/**
	 * Returns the first segment of the path
	 * 
	 * @param path
	 */
	private static String getPath(String path) {
		// Returns the first path segment, trimmed: "/comp/x" gives "comp", while "/" and null give
		// "".
		if (path == null) {
			return "";
		}
		String[] nameStrings = path.split("/");
		if (nameStrings.length > 1) {
			return nameStrings[1].trim();
		}
		return "";
	}

	/**
	 * Returns the part of the url following the first '?', or null when there is none
	 * 
	 * @param url
	 * @return
	 */
	private String getQueryStringFromUri(String url) {
		// Only the segment between the first and second "?" is returned, so "a?b=1?c" gives "b=1";
		// a fragment stays attached, so "a?x=1#f" gives "x=1#f".
		String[] split = url.split("\\?");
		return split.length > 1 ? split[1] : null;
	}

	/**
	 * Returns the publication id and book id from the url path
	 * 
	 * @param urlPath
	 * @return
	 */
	private static String[] getBookDetails(String urlPath) {
		String publicationId = "";
		String bookId = "";
		String splitWithSlash = "/";
		// A path without a leading slash shifts the fields, so "p/b" gives publication "b" and
		// book "".
		String[] nameStrings = urlPath.split(splitWithSlash);

		if (nameStrings.length >= 2) {
			publicationId = nameStrings[1];
		}
		if (nameStrings.length >= 3) {
			bookId = nameStrings[2];
		}
		String[] bookDetails = { publicationId, bookId };
		return bookDetails;
	}

	// goes to the component named in the url

	private void goToComponent(String path, String query, String internalLink) {

		Bundle bundle = new Bundle();

		// The internal link is added to the map only when there is a query and the link is
		// non-empty; otherwise the map comes straight from the query and may be null.
		if (query != null && !TextUtils.isEmpty(internalLink)) {
			bundle = getExtrasWithInternalLink(query, internalLink);
		} else {
			bundle = getExtras(query);
		}

		NavigateToComponent.getInstance().navigateToComponent(
				mContext.get(), path,
				true, bundle);
	}

	/**
	 * Same as goToComponent, but it always marks the extras map with switchtocomponent=true so the
	 * target can tell a switch from a navigation.
	 */
	private void skipToComponent(String path, String query, String internalLink) {

		Bundle bundle = new Bundle();
		if (query != null && !internalLink.equalsIgnoreCase("")
				&& internalLink != null) {

			bundle = getExtrasWithInternalLink(query, internalLink);
		} else {
			bundle = getExtras(query);
		}

		if (bundle == null) {
			HashMap<String, Object> qryMap = new HashMap<String, Object>();
			qryMap.put("switchtocomponent", true);
			bundle.putSerializable("hashMapExtra", qryMap);

		} else {

			// The key exists even when its value is null, because getExtras stores a null map for
			// a missing query, so a new map is created in that case.
			if (bundle.containsKey("hashMapExtra")) {
				HashMap<String, Object> qryMap = (HashMap<String, Object>) bundle
						.get("hashMapExtra");
				if (qryMap == null) {
					qryMap = new HashMap<String, Object>();
				}

				qryMap.put("switchtocomponent", true);
				bundle.remove("hashMapExtra");
				bundle.putSerializable("hashMapExtra", qryMap);
			} else {

				HashMap<String, Object> qryMap = new HashMap<String, Object>();
				qryMap.put("switchtocomponent", true);

				bundle.putSerializable("hashMapExtra", qryMap);

			}
		}

		NavigateToComponent.getInstance().navigateToComponent(
				mContext.get(), path,
				true, bundle);
	}

	// creates the bundle used to navigate to a component
	private static Bundle getExtrasWithInternalLink(String query,
			String internalLink) {

		// Callers pass only a non-null query; the listener's internal link is added under
		// "internalLink".
		HashMap<String, Object> qryMap = getQryMap(query);
		Bundle extras = new Bundle();
		qryMap.put("internalLink", internalLink);

		extras.putSerializable("hashMapExtra", qryMap);

		return extras;
	}

	/**
	 * Always returns a Bundle; for a null or empty query, the stored map is null.
	 */
	private static Bundle getExtras(String query) {
		HashMap<String, Object> qryMap = getQryMap(query);
		Bundle extras = new Bundle();
		extras.putSerializable("hashMapExtra", qryMap);
		return extras;
	}

	private void goToBook(String bookId, String bookIdWithISBN, String url) {

		// Only the first id and the full URL are handed to NavigateToBook.
		new NavigateToBook(mContext.get(), bookId, url).goToBook();
	}

	private void startExternalBrowser(String url) {
		if (url.startsWith("https://")
				|| url.contains("reader-partner.example")) {
			Bundle bundle = new Bundle();
			bundle.putString("browserUrl", url);
			PapyrusBaseLibraryActivity
					.startActivityWithClassName(
							mContext.get(),
							"com.dradato.components.commoncomponents.webbrowser.ExternalBrowser",
							bundle);
		} else {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			mContext.get().startActivity(intent);
		}
	}

	private void startImageZoom(Bundle extras) {

		PapyrusBaseLibraryActivity
				.startActivityWithClassName(
						mContext.get(),
						"com.dradato.components.commoncomponents.webbrowser.ImageZoom",
						extras);
	}

	/**
	 * The script is injected after every load, before the listener is told, so media clicks are
	 * rewritten on each new page.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Utils.callJavascript(view, getJS());

		// notify the listener
		if (clientListener != null) {
			clientListener.onCustomPageFinished(view, url);
		}
	}

	/**
	 * Splits on "&" and "=" at the first "=", URL-decodes each value and trims the keys and
	 * values. Example: "a=1&b=x%20y&c" gives {a=1, b=x y}; "c" is skipped, and a later duplicate
	 * key overwrites an earlier one. A value that fails to decode, such as "%zz", is kept raw. A
	 * null or empty query returns null, not an empty map.
	 */
	private static HashMap<String, Object> getQryMap(String query) {
		if (query != null && query.length() >= 1) {
			String[] paramsValue = query.split("&");
			HashMap<String, Object> queryMap = new HashMap<String, Object>();
			for (String current : paramsValue) {
				int equals = current.indexOf("=");
				if (equals != -1) {
					String key = current.substring(0, equals);
					String value = null;
					boolean decodeFail = false;
					try {
						value = URLDecoder.decode(current.substring(equals + 1),
								"utf-8");
					} catch (Exception e) {
						decodeFail = true;
						e.printStackTrace();
					}
					if (decodeFail) {
						value = current.substring(equals + 1);
					}

					queryMap.put(key.trim(), value.trim());
				}
			}
			return queryMap;
		}
		return null;
	}

	/**
	 * Releases the shared player and clears the reference even when release throws, so the next
	 * use starts without a player.
	 */
	public static void releaseAudio() {
		try {
			if (mAudioPlayer != null) {
				mAudioPlayer.release();
			}
			mAudioPlayer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the last constructed client and strips its listener, so its fallbacks apply; if none
	 * exists, it builds one with no Context, which must be supplied through setContext or
	 * processUrl.
	 */
	public static CustomWebClient getInstance() {
		if (customClient == null) {
			customClient = new CustomWebClient(null, false, null, null);
		} else {
			customClient.clientListener = null;
		}
		return customClient;
	}

	private final String getJS() {
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:");
		sb.append("function convertTag(tagToConvert,queryString){");
		sb.append("var arrTags=document.getElementsByTagName(tagToConvert);");
		sb.append("for(var i=0;i<arrTags.length;i++){var currTag = arrTags[i];");
		sb.append("currTag.onclick=function (){var src = this.getAttribute('src');");
		sb.append("if (src == null) {");
		sb.append("src = this.getElementsByTagName('source')[0].getAttribute('src');}");
		sb.append("var targetUrl=src;if(!(src.indexOf('http') === 0)){targetUrl+='?'+queryString+'';}");
		sb.append("this.setAttribute('src',src);window.location=targetUrl;return false;};}}");
		sb.append("convertTag('video','").append("playVideo");
		sb.append("');convertTag('audio','").append("playAudio");
		sb.append("');");
		return sb.toString();
	}

	/**
	 * Inner class, so it uses the outer mContext and sendShare. It shows a non-cancelable spinner,
	 * downloads the cover, then dismisses the spinner and opens the share sheet.
	 */
	public class DownloadFileFromURL extends
			AsyncTask<String, String, String> {
		ProgressDialog progressBar;
		String filePath = "";
		String titleName = "";

		public DownloadFileFromURL(String filepath, String titleName) {
			this.filePath = filepath;
			this.titleName = titleName;
			// Created in the constructor from the current Context, so the Context must be alive
			// when the task is created.
			progressBar = new ProgressDialog(mContext.get());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setCancelable(false);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Please wait!");
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lengthOfFile = connection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				// Opened with append set to false, so an existing file at the path is overwritten.
				OutputStream output = new FileOutputStream(filePath, false);
				byte data[] = new byte[1024];
				long total = 0;
				// Copies in 1 KB chunks until read returns -1.
				while ((count = input.read(data)) != -1) {
					total += count;

					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return null;
			} catch (Exception e) {
				Utils.Loge("Error: ", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressBar.dismiss();
			// Runs on the main thread after the download, whether or not it succeeded, and always
			// attempts the share with the target path.
			sendShare(titleName, "file://" + "/" + filePath);
		}
	}

	private void gotoSearch(String query) {
	}

	/**
	 * Contract for the hosting screen: it may claim URLs first, is notified after each page load,
	 * and supplies the context name, the WebView and the internal link the handlers fall back on.
	 */
	public interface WebClientListener {
		public boolean onCustomOverrideUrl(WebView view, String url);

		public void onCustomPageFinished(WebView view, String url);

		public String getContextName();

		public WebView getWebView();

		public String getInternalLink();
	}
}
