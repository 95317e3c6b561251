/*
 * Thin wrapper around Google Tag Manager. pushEvent pushes a map {"event": name} onto the data
 * layer. getTagManager lazily fetches the TagManager instance with verbose logging turned on. A
 * ContainerHolder can be stored and read back.
 */
package com.dradato.analytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class GoogleTagManager {
	
	public TagManager mTagManager;
    public Tracker mTracker;
    public ContainerHolder mContainerHolder;
    private Context mContext;
    
    public GoogleTagManager(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Calls TagManager.getInstance directly rather than using mTagManager, so it works even if
	 * getTagManager was never called.
	 */
	public void pushEvent(String eventName)
	{
        TagManager.getInstance(mContext).getDataLayer().push(
                DataLayer.mapOf("event", eventName));
	}
    
    public TagManager getTagManager()
    {
    	if( mTagManager == null )
    	{
    		mTagManager = TagManager.getInstance(mContext);
    		mTagManager.setVerboseLoggingEnabled(true);
    	}
    	return mTagManager;
    }
    
    public void setContainerHolder(ContainerHolder containerHolder)
    {
    	this.mContainerHolder = containerHolder;
    }
    
    public ContainerHolder getContainerHolder()
    {
    	return mContainerHolder;
    }
}
