/*
 * A SAX handler that turns XML built from group, folder, item and page elements into ContentData
 * lists. Element names are matched on localName, ignoring case. With includeFolder true, each
 * group or folder start begins a fresh contentlist, and each folder end wraps the current list
 * into a MenuItem appended to menuItemlist. With includeFolder false, items and pages collect in
 * one list read through getContentData. setIncludeFolder has to be called before parsing starts to
 * take effect.
 */
package com.dradato.baselibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ContentHandler extends DefaultHandler
{
    ArrayList<HashMap<String,String>> contentData;
    ArrayList<ContentData>					contentlist=new ArrayList<ContentData>();
    ArrayList<MenuItem>				menuItemlist = new ArrayList<MenuItem>();
    ContentData 			content;
    MenuItem				menuItem;
    String 					foldername = "";
    String						groupname = "";

	/**
	 * Chooses between per-folder MenuItems (true) and one flat list (false).
	 */
	private Boolean includeFolder = true;
    
	public void setIncludeFolder(Boolean includeFolder) {
		this.includeFolder = includeFolder;
	}

	public ArrayList<ContentData> getContentData()
    {
        return contentlist;
    }
    
    public ArrayList<MenuItem> getParsedData()
    {
       return menuItemlist;
    }
    
    @Override
    public void startDocument() throws SAXException  
    {
        contentData = new ArrayList<HashMap<String,String>>();
    }
    
    @Override  
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException  
    {  
    	if( localName.equalsIgnoreCase("group") )  
    	{
    		// The group name is recorded in both modes, but only the flat mode uses it, to build a
    		// group marker.
    		groupname = attributes.getValue("name");
    		
    		if(includeFolder) {
    			foldername = attributes.getValue("name");
    			// Replacing the list means getContentData returns only entries added since the
    			// last group or folder start.
    			contentlist 	= new ArrayList<ContentData>();
    		} else {
    			// The group marker is kept in the content field and is not added to contentlist.
    			content = new ContentData(groupname, true);
    		}
    	}  
    	else if( localName.equalsIgnoreCase("folder") )  
    	{
    		if(includeFolder) {
    			foldername  = attributes.getValue("name");
    			contentlist 	= new ArrayList<ContentData>();
    		}
    	}
    	else
    	{
    		if( localName.equalsIgnoreCase("item") )  
    		{   
				// Order falls back to 0 when the attribute is missing or not numeric, since
				// parseInt(null) throws NumberFormatException and the exception is caught.
				int order = 0;
				try {
					order = Integer.parseInt(attributes.getValue("order"));
				}catch (Exception e)
				{

				}
				// Attributes.getValue returns null for an absent attribute instead of throwing, so
				// duration, UID and checksum can end up null rather than "".
				String duration = "";
				try {
					duration = attributes.getValue("duration");
				}catch (Exception e)
				{

				}
				String UID = "";
				try {
					UID = attributes.getValue("UID");
				}catch (Exception e)
				{

				}
				String checksum = "";
				try {
					checksum = attributes.getValue("checksum");
				}catch (Exception e)
				{

				}
				// Height and width are passed as raw strings and parsed inside ContentData.
				contentlist.add(new ContentData(attributes.getValue("caption"), attributes.getValue("url"),attributes.getValue("height"),attributes.getValue("width"),attributes.getValue("thumbnail"),attributes.getValue("downloadurl"),order,duration,UID,checksum));
    		}
    		else if( localName.equalsIgnoreCase("page") )
	    	{     
				int order = 0;
				try {
					order = Integer.parseInt(attributes.getValue("order"));
				}catch (Exception e)
				{

				}
				// A page uses its name attribute, where an item uses caption.
				contentlist.add(new ContentData(attributes.getValue("name"), attributes.getValue("url"),order));
	    	}
    	} 
    }  
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException  
    {  
    	// Only a folder end produces a MenuItem; a group end adds nothing.
    	if( localName.equalsIgnoreCase("folder") )  
    	{
    		if(includeFolder) {
    			menuItem = new MenuItem(foldername , contentlist,false);
                menuItemlist.add(menuItem);
    		}
    	}
    }
    
    
   
    @Override
    public void endDocument() throws SAXException  
    {  
        
    }  
    
}
