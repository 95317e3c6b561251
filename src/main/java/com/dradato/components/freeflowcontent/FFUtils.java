/*
 * Static, stateless helpers shared by the free-flow content activities. They collect launch extras
 * into an ExtraParamsData and build a page list and start index from the component XML. They also
 * pick the starting page, assemble and load a WebView URL with query parameters and a fragment,
 * and record the current page in the header and last-read storage. They build internal navigation
 * links as well. The current book id and name come from PapyrusConst globals.
 */
package com.dradato.components.freeflowcontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.XMLParser;
import com.dradato.utils.CustomLog;
import com.dradato.utils.DataProcessor;
import com.dradato.utils.Encoder;
import com.dradato.utils.MapUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

/**
 * Class contains static methods used for freeflow component activities.
 *
 */
public class FFUtils {
	
/**
 * Returns {instanceId, caption}. With a "type" key the caption is TabName, else Caption; without
 * one it is "name". Example: {type:"x", Caption:"Intro"} with structuredDataId "s1" gives
 * {"s1","Intro"}; an ObjInstanceId entry replaces the id whenever it is present.
 */
public static	String[] getCurrPageDetails(HashMap<String,String> params,String structuredDataId){			
	String type = params.get("type");
	String url = params.get("url");
	String caption = null; 		String instanceId = structuredDataId;
	if(type != null ){ 		
		instanceId = Utils.getKeyValue(params, "ObjInstanceId", structuredDataId);
		caption = params.get("TabName");
		if(caption == null) caption = params.get("Caption");
	}
	else {
		caption = params.get("name");
	}
	if(params != null && params.containsKey("ObjInstanceId")){
		instanceId = params.get("ObjInstanceId");
	}
	return new String[] {instanceId,caption};
}

	/**
	 * A null "BundleExtra" yields all defaults: index -1, no file or map, not structured, not from
	 * navigation.
	 */
	public static ExtraParamsData getExtraParams(Intent intent) {
		
		Bundle bundle =  intent.getBundleExtra("BundleExtra");         
        int navigateToIndex = -1;
        HashMap<String,Object> mapExtras = null;
        String filter = null;
        boolean isStructuredContent = false;
        String filePath = null;
        String contentpath = null; 
        boolean fromNavigation = false;
        if (bundle != null){
                if(bundle.containsKey("hashMapExtra")){
                	   
                		fromNavigation =	bundle.getBoolean("fromNavigation"); 
                        mapExtras = (HashMap<String, Object>)bundle.getSerializable("hashMapExtra");
                        if(mapExtras != null) {
                                if(mapExtras.containsKey("pageIndex")) {
                                        // The stored pageIndex counts from 1 and is converted to
                                        // count from 0, e.g. 3 becomes 2.
                                        navigateToIndex =  ((Integer)mapExtras.get("pageIndex"))-1;
                                }
                                // The lowercase "filePath" key is checked before "FilePath"; with
                                // neither key, filePath stays null.
                                if(mapExtras.containsKey("filePath")){
                                       filter = "filePath"; 
                                }
                                else if(mapExtras.containsKey("FilePath")){
                                       filter = "FilePath"; 
                                }                               
                                if(filter!=null)
                                	filePath = (String) mapExtras.get(filter);
                                
                        }
                }
        
                else {
                        // Without a hashMapExtra the path is a plain bundle string and
                        // fromNavigation stays false.
                        filePath = bundle.getString("filePath");
                   }
        
                String actionParams = bundle.getString("ActionParameters");
                if(actionParams!=null){
                        HashMap<String,String> params = (HashMap<String, String>) MapUtils.convertToMap( actionParams);
                        isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue( params , "IsStructured" , "false"));
                        contentpath = params.get("ContentFile");
                }
        }
        ExtraParamsData epData = new ExtraParamsData();
        epData.setContentFile(contentpath);
        epData.setMapExtras(mapExtras);
        epData.setNavigateToIndex(navigateToIndex);
        epData.setStructuredContent(isStructuredContent);
        epData.setFilePath(filePath);
        epData.setFromNavigation(fromNavigation);
        return epData;
}
	
	/**
	 * An out-of-range index is reset to 0, then the first page whose url equals url, ignoring
	 * case, replaces it. Example: index 7 with three pages and a match on page 1 gives 1; with no
	 * match it gives 0. An empty list also gives 0.
	 */
	public static int getFirstPageIndex(int pagesDataIndex,ArrayList<HashMap<String,String>> pagesData,String url){
		if(pagesDataIndex < 0 || pagesDataIndex >= pagesData.size())
		{ pagesDataIndex =0;	}
		
		
		if (url != null) {
			for (int i = 0; i < pagesData.size(); i++) {
				String urls = pagesData.get(i).get("url");
				if(urls != null){
				if (url.equalsIgnoreCase(urls)) {
					pagesDataIndex = i;
					break;
				} } 
			}
		}		

		 return pagesDataIndex;
	}

	/**
	 * currPageIndex must be a valid position in pagesList. mBlurbEnabled chooses between
	 * initializing the header's blurb and only updating its details, and the page's instance id is
	 * then stored as the last read item.
	 */
	public static void setMblurbDetails(Context context, FreeFlowHeader ffHeader, int currPageIndex,
			ArrayList<HashMap<String, String>> pagesList, String structuredDataId,boolean mBlurbEnabled) {
		String[] Ids = getCurrPageDetails(pagesList.get(currPageIndex),structuredDataId);
		

		if(mBlurbEnabled)
			ffHeader.initMblurb(Ids[0],Ids[1]);
		else
			ffHeader.setMblurbDetails(Ids[0],Ids[1]);
		
		Utils.Logv("GloballastRead", "GloballastRead_book Id : "+PapyrusConst.CURRENT_BOOK_ID
				+" instanceId : "+Ids[0] +" structuredDataId : "+null);
		
		Utils.storelastFFReadDetails(context, PapyrusConst.CURRENT_BOOK_ID,
				PapyrusConst.CURRENT_BOOK_NAME, Ids[0], false, "","");

		
	
	}
	
	/**
	 * get Array Pages List,instance id, current index
	 */
	@SuppressWarnings("unchecked")
	public static Object[] getArrayPagesList(String contentpath,XMLParser xmlparser) {
		// Returns {page list, chapter instanceId, page index}. The id is null except for a
		// chapter, and the index stays -1 unless an object's ObjInstanceId ends in a numeric part.
		// The list is empty, not null, when no node or enclosing item is found.
		int pageIndex = -1;
		Node node = DataProcessor.parseXMLNode(contentpath, xmlparser);			
		ArrayList<HashMap<String,String>> listObjects = new ArrayList<HashMap<String, String>>();
		String instanceId = null;
		
		if(node!=null){
			String currNodeName = node.getName();
		if(currNodeName.equalsIgnoreCase("chapter")){
			listObjects = DataProcessor.parsePropertiesFromNode(node,"page");
			instanceId = ((DefaultElement)node).attribute("instanceId").getValue();

		} else {
			if(currNodeName.equalsIgnoreCase("object")) {
				String objInstanceId = ((DefaultElement)node).attribute("ObjInstanceId")!= null? ((DefaultElement)node).attribute("ObjInstanceId").getValue():null;
				if(objInstanceId != null){
						String[] objectIndexValue = null;
						if(objInstanceId.contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR)) {
							objectIndexValue = objInstanceId.split(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString());
						}
						else {
							// The backslash makes the regex split on a literal "|", e.g. "a|b|4"
							// gives ["a","b","4"] and page index 4.
							objectIndexValue = objInstanceId.split(""+"\\"+"|");
						}
						
						// An id with one part, or a non-numeric last part, leaves the index at -1.
						if(objectIndexValue.length > 1)
							pageIndex = TextUtils.parseStringToInt(objectIndexValue[objectIndexValue.length-1], -1);
				}
				// Look up to five levels up for an enclosing "item" and list its objects
				int tmpParentCtr = 0;
				int parentCtrCount = 5;
				Node tempParentNode = node;
				// Climbs at most five parents and stops early at the document root, where
				// getParent returns null.
				while(++tmpParentCtr <= parentCtrCount && tempParentNode != null) {
					tempParentNode = tempParentNode.getParent();
					if(tempParentNode != null){
						String nodeName = tempParentNode.getName();
						if(nodeName.equalsIgnoreCase("item")) {
							listObjects = DataProcessor.parsePropertiesFromNode(tempParentNode,"object");
							break;
						}
					}
				}
			}else {
				listObjects = DataProcessor.parsePropertiesFromNode(node,"object");
			}

		}
		}
		Object[] returnObjects = new Object[3]; 
		returnObjects[0] = listObjects;
		returnObjects[1] = instanceId;
		returnObjects[2] = pageIndex;
		return returnObjects;
	}
	

	/**
	 * Loads file in WebView 
	 */
	public static void loadFileInWebView(WebView webView, String filePath, HashMap<String, Object> params) {
		Utils.Logd("loading url","loading url :" +filePath);
		// The URL is filePath, then Highlight, then the other params, then the selector as a
		// fragment. Example: "a.html" with {Highlight:"x%20y", selector:"s2", page:"3"} gives
		// "a.html?Highlight=x y&page=3#s2". Other params follow HashMap iteration order, which is
		// unspecified. Any exception is logged, not thrown.
		String queryStringToLoad = "";
        String highlightQuery = "" ;
        String selectorToLoad = null ;
		try{
			if(params != null){
				if(params.containsKey("Highlight")) {
					try {
						// The highlight value is URL-decoded; if decoding fails the highlight part
						// is dropped.
						highlightQuery = "Highlight=" +URLDecoder.decode((String)params.get("Highlight"), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						highlightQuery = null;
						e1.printStackTrace();
					}
				}
				if(params.containsKey("selector")) {
					selectorToLoad = params.get("selector").toString();
					// An empty selector stays "" and adds nothing; a non-empty one becomes a "#"
					// fragment.
					if(!selectorToLoad.equals("")) {
						selectorToLoad = "#"+selectorToLoad;
					}
				}	
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if(!"selector".equalsIgnoreCase(entry.getKey().toString()) && !"Highlight".equalsIgnoreCase(entry.getKey().toString())){
						if(queryStringToLoad.equals("")) {
							queryStringToLoad += entry.getKey() + "=" + entry.getValue().toString();
						}
						else {
							queryStringToLoad += "&" + entry.getKey() + "=" + entry.getValue().toString();
						}
						
					}
				}
			}
			if(highlightQuery != null){ 
				// "?" starts the query when filePath has none yet; "&" joins each further part.
				if(!(highlightQuery.equals(""))) {
					highlightQuery = (filePath.contains("?") ? "&" : "?") + highlightQuery;	
				}	
			}
			else {
				highlightQuery = "";
			}
			if(!(queryStringToLoad.equals(""))) {
				// Checks filePath together with the highlight, so "&" is used if either already
				// began the query.
				queryStringToLoad = ((filePath + highlightQuery).contains("?") ? "&" : "?") + queryStringToLoad ;
			}
			CustomLog.writeCustomLog("loadFileInWebView, url --> "+filePath+" queryStringToLoad --> "+highlightQuery);
			filePath = filePath + highlightQuery + queryStringToLoad;
			String urlToLoad = filePath;
			
			if(selectorToLoad != null ) {
				urlToLoad += selectorToLoad;
			}
			
			webView.loadUrl(urlToLoad);
			Utils.Logd("url loadfileinwebview", "loadfileinwebview" +filePath);
		}catch(Exception ex){
			CustomLog.writeCustomLog("FFUTILS loadFileInWebView :- "+ex);
		}
	}
	/**
	 * Builds a navigation link to componentName. For structured content the ObjInstanceId value in
	 * contentParam is replaced and the whole result is encoded as ContentFile. Otherwise the
	 * encoded path is sent as filePath with the raw id.
	 */
	public static String getInternalLink(boolean isStructuredContent , String componentName,String structuredDataId,String contentParam ) {
		String tempVal = "";
		StringBuffer sb = new StringBuffer();
		String link = "dradato://navigatetocomponent/"+componentName+"?";
		String oldidval = null;
		if(isStructuredContent) {
			sb.append(contentParam);
		 int index = sb.indexOf("@ObjInstanceId");
		    // Skips the 14 characters of "@ObjInstanceId" plus two more, so
		    // "[@ObjInstanceId='old']" has "old" replaced, giving "[@ObjInstanceId='new']".
		    // contentParam must contain that token followed by a single-quoted value.
		    index += 14;
		    index += 2;
		    oldidval = sb.substring(index);
		    int quoteIndex = oldidval.indexOf("'");
		    
		    sb.replace(index, index+quoteIndex,structuredDataId);
		    tempVal = sb.toString();
		    link = link + "IsStructured="+"True"+"&ContentFile="+Encoder.utf8Encode(tempVal);
		}
		else {
			tempVal = Encoder.utf8Encode(contentParam);
			link = link + "filePath="+tempVal+"&@ObjInstanceId="+structuredDataId;
		}
     return link;
	 }
}
