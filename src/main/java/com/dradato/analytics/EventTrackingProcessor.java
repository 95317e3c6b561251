/*
 * Turns a tracking URL into a background Google Analytics event. The constructor parses the URL's
 * query string into a map and reads its "type" entry. process() starts an AsyncTask only when that
 * type equals "google", ignoring case. The task copies the screen name, event key and event value
 * from the same map into this object's fields, then hands them with the access token to
 * GoogleAnalyticsTracking. With an unparseable URL, type stays null and process() does nothing.
 */
package com.dradato.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.dradato.sociallayer.MBConst;
import com.dradato.utils.MapUtils;
import com.dradato.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class EventTrackingProcessor {
	
	private static final String SCREEN_NAME = "screenname";
	private static final String EVENT_KEY = "eventkey";
	private static final String EVENT_VALUE = "eventValue";
	private static final String TYPE = "type";

	private String screenname = "";
	private String eventkey = "";
	private String eventValue = "";
	private String type;
	private Map mapExtras;
	
	URI mUri;
    Context mContext;
	
	/**
	 * If the URL fails to parse, the exception is printed and both mapExtras and type stay null.
	 */
	public EventTrackingProcessor(Context context, String url)
	{
		mContext = context;
		try {
			mUri = new URI(url);
			mapExtras = MapUtils.convertToMap(mUri.getQuery());
			
			if( mapExtras.containsKey(TYPE) )
				type = mapExtras.get(TYPE).toString();
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public void process()
	{
		if( type != null )
		if( type.equalsIgnoreCase("google") )
		{
			// When Utils.doExecuteOnExecutor() is true the task goes to the shared thread-pool
			// executor; otherwise plain execute() is used.
			if(Utils.doExecuteOnExecutor())
                new SendGoogleAnalytics(mapExtras).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new SendGoogleAnalytics(mapExtras).execute();
		}
		
		
	}
	
	/** This will send the Google Analytics in Background **/
    private class SendGoogleAnalytics extends AsyncTask<Void, Void, Void>
    {
    	private Map mapExtras;
    	
    	public SendGoogleAnalytics(Map map)
    	{
    		mapExtras = map;
    	}
    	
        @Override
        protected Void doInBackground(Void... params)
        {
        	// A missing key leaves the outer field at its previous value, which starts as an empty
        	// string.
        	if( mapExtras.containsKey(SCREEN_NAME) )
        		screenname = mapExtras.get(SCREEN_NAME).toString();
        	
        	if( mapExtras.containsKey(EVENT_KEY) )
        		eventkey = mapExtras.get(EVENT_KEY).toString();
        	
        	if( mapExtras.containsKey(EVENT_VALUE) )
        		eventValue = mapExtras.get(EVENT_VALUE).toString();
        	
        	new GoogleAnalyticsTracking(mContext).setAnalyticsParameters(screenname, eventkey, eventValue, MBConst.ACCESS_TOKEN);
        	return null;
        }
    }
}
