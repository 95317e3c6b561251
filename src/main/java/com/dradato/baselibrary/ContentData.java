/*
 * Represents one media item, page or group entry, together with its download and database state.
 * The constructors cover a group marker, a caption/url pair, a named page with an order, and a
 * full item whose height and width arrive as strings. compareTo sorts by order in ascending order,
 * and equals matches items by UID ignoring case.
 */
package com.dradato.baselibrary;

public class ContentData implements Comparable<ContentData>
{
	public String 							name,caption,url,thumbnail,downloadUrl,groupName;
	public int 								width = 0,height = 0,order;
	public Boolean		 					isGroup = false;
	/**
	 * The download status codes are 0, 1, 3 and 4; none of these constants uses 2.
	 */
	public static int						DOWNLOAD_STARTED = 0;
	public static int						DOWNLOAD_INPROGRESS = 1;
	public static int						DOWNLOAD_COMPLETED = 3;
	public static int						DOWNLOAD_NOT_STARTED = 4;
	public String							artistname = "";
	public String duration ="" ;
	public String dbDuration ="" ;
	public String blurred_thumbnail = "";
	public String UID = "";
	public String checksum = "";
	public DBProcessor						dbProcessor;
	public int 								downloaded = 0;
	public int 								progress = 0;
	public String 							bookPath = "";
	public String 							bookId = "";
	public int 								downloadingStatus = DOWNLOAD_NOT_STARTED; //1:reprsents downloading is in progress
	public boolean						updateExists = false;
	public String tableName = "";
	public String instanceId = "";

    public ContentData(String groupName,Boolean _isGroup) {
		this.groupName   = groupName;
		this.isGroup	 = _isGroup;
    }

	public ContentData(String caption, String url) {
		this.caption   = caption;
		this.url	   = url;
	}

	public ContentData(String name, String url,int order) {
		this.name   = name;
		this.url	   = url;
		this.order	 = order;
	}
	
	public ContentData(String caption,String url,String height,String width,String thumbnail,String downloadurl,int order) {        
        this.caption      	= caption;
        this.url          	= url;
		this.thumbnail    	= thumbnail;
        this.downloadUrl  	= downloadurl;
		this.order			= order;
        
        // Height and width are parsed only when non-null and non-empty, otherwise they stay 0. A
        // non-numeric value such as "12px" makes parseInt throw out of the constructor.
        if( (height != null  && (!height.equals("") )) )
        this.height = Integer.parseInt(height);
        
        if( (width != null && (!width.equals("") ))  )
        this.width  = Integer.parseInt(width);
       
	}  
	
/**
 * Same as the seven-argument constructor, but it also stores duration, UID and checksum, any of
 * which may be null.
 */
public ContentData(String caption,String url,String height,String width,String thumbnail,String downloadurl,int order,String duration,String UID,String checksum) {        
        
	this.caption      	= caption;
        this.url          	= url;
		this.thumbnail    	= thumbnail;
        this.downloadUrl  	= downloadurl;
		this.order			= order;
        
        if( (height != null  && (!height.equals("") )) )
        this.height = Integer.parseInt(height);
        
        if( (width != null && (!width.equals("") ))  )
        this.width  = Integer.parseInt(width);
       
        this.duration = duration;
        this.UID = UID;
        this.checksum = checksum;
	}  

	/**
	 * For example, this.order 2 against other.order 5 gives -1, so this item sorts first; equal
	 * orders give 0.
	 */
	public int compareTo(ContentData other) {
		// ascending order
		
		return (other.order > this.order) ? -1 : (other.order == this.order ) ? 0 : 1;

	}

	/**
	 * Matches on UID ignoring case, so "ab12" equals "AB12". A null UID makes the result false,
	 * even when compared with itself.
	 */
	@Override
	public boolean equals(Object o) {
		if(UID != null) {
			ContentData g = (ContentData) o;
			return UID.equalsIgnoreCase(g.UID);
		} else
			return false;
	}
}
