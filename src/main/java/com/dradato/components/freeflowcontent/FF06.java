/*
 * Resolves which PDF to open, from the launching intent's extras or from the current component's
 * XML, then starts PDFActivity with it and closes itself. onCreate inflates the layout, runs init
 * and starts LoadPropertiesAsynch. That task shows a progress dialog and reads the extras through
 * setExtraParams. For structured content it takes the header settings from
 * HomeComponentProperties; otherwise it reads them from the component's content properties.
 * Afterwards, on the UI thread, it applies the header and runs loadContent, which opens the
 * viewer. The fields filled in the background (fileToLoad, contentpath, header values, enable
 * flags) are read in the later steps, so setExtraParams must run before parseProperties and
 * loadContent.
 */
package com.dradato.components.freeflowcontent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dradato.baselibrary.ComponentData;
import com.dradato.baselibrary.EnumForcedOrientations;
import com.dradato.baselibrary.HomeComponentProperties;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.glide.GlideUtils;
import com.dradato.pdfutils.pdfiumpdfviewer.PDFActivity;
import com.dradato.utils.AndroidBug5497Workaround;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DataProcessor;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.MapUtils;
import com.dradato.utils.StructureContentData;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Node;

/**
 *  FF06 Activity for PDF Content.
 */

public class FF06 extends PapyrusBaseLibraryActivity{
	 
	  private final int HEADER_HEIGHT_RATIO = 44;
	  private final int CONTENT_HEIGHT_RATIO = 320;
	  private final int FOOTER_HEIGHT_RATIO = 0;
	  private final int RATIO_CALCULATED_FOR = 480;	
   
	  private int headerTextVisibility;
	  private String headerimage, headerText, forcedOrientations;  
	  private ImageView ivheaderShadow;
	  private boolean showHeaderText; 
	  private String instanceId;	 
	  private ComponentData componentData;	
	  private EnumForcedOrientations fOrientations;
	  private FreeFlowHeader ffHeader;	
	  private boolean enablePrintMode, enableShareMode, enableDualMode;
	  private ProgressDialog pdDialog;	 
	  private String xpath;
	  private String fileToLoad,contentpath;
	  private String structuredContentPath =null;
	  private HashMap<String,Object> mapExtras=null;
	  private boolean isStructuredContent = false;	  
	  private String contextName = "";
	  
	  

	  
	  /**
	   * Starts as white and is replaced only when parseProperties finds a content properties
	   * entry.
	   */
	  private int headerTextColor=Color.parseColor("#ffffff");	 
	  public FF06() {		
		 
	   }
	  
	  @Override
		public void onCreate(Bundle savedInstanceState) {			
			super.onCreate(savedInstanceState);
			// A non-null saved state means the system recreated this activity, so it closes
			// instead of repeating the hand-off to the viewer.
			if(savedInstanceState!=null){
				finish();
			}else{
				setContentView(R.layout.ff06);
				
				DisplayUtils.setScreenConfiguration(this);		
				Utils.setHardWareFlags(this.getWindow());
				this.init();	
				// On Honeycomb and later, executeOnExecutor with the thread pool keeps this task
				// from queuing behind other AsyncTasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
					else{
						new LoadPropertiesAsynch().execute();
					}
			}
		}
	  /**
	   * The header text is passed as an empty string whenever its visibility is not VISIBLE, so a
	   * hidden header never shows stale text.
	   */
	  private void setHeader(){
		   ffHeader.setHeaderImage(headerimage);
		   ffHeader.setHeaderText(headerTextVisibility == View.VISIBLE ?headerText : "",headerTextColor,headerTextVisibility);
		  }
	  
	  /**
	   * Must run before the task starts, because onPreExecute builds its progress dialog from
	   * mContext, which is set here.
	   */
	  private void init(){
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			mContext = FF06.this;
			instanceId = getIntent().getStringExtra("instnaceId");
			ivheaderShadow = (ImageView)findViewById(R.id.ivheaderShadow);
			xpath = getIntent().getStringExtra("xpath");			
			ffHeader = (FreeFlowHeader)findViewById(R.id.llHeader);		
			( (LinearLayout) findViewById(R.id.llContent)).setPadding(0,PapyrusConst.layoutHeights.getTopBarHeight(),  0,  0);
			
			new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);			
			AndroidBug5497Workaround.assistActivity(this);
		}
		/**
		 * A "filePath" entry wins over "filefullPath", and either one returns early, so
		 * structured-content data and ActionParameters are then never read.
		 */
		private void setExtraParams() {
			Bundle bundle =  getIntent().getBundleExtra("BundleExtra");
			if(bundle !=null){			
				mapExtras = (HashMap<String, Object>) bundle.getSerializable("hashMapExtra");
				if(mapExtras!=null){
					if(mapExtras.containsKey("filePath")) {
						fileToLoad =  mapExtras.get("filePath").toString();
						return;
					}
					else if (mapExtras.containsKey("filefullPath")) {
						fileToLoad =  mapExtras.get("filefullPath").toString();
						return;
					}
				}
				// Structured-content extras supply the data source, id and caption; a null id or
				// caption becomes "" so later string use is not handed null.
				if(bundle.getSerializable("structureContentExtra")!=null){					
					StructureContentData mStrData= (StructureContentData)bundle.getSerializable("structureContentExtra");
					structuredContentPath = mStrData.dataSrc;
					instanceId=mStrData.guId;
					headerText = mStrData.caption;
					 if(instanceId==null){instanceId="";}
					 if(headerText==null){headerText = ""; }
					 contextName = headerText;
					}
				// ActionParameters is parsed into key/value pairs; IsStructured defaults to false,
				// and ContentFile becomes the XML path that loadContent looks up.
				String actionParams = bundle.getString("ActionParameters");
				if(actionParams!=null){
					HashMap<String,String> params = (HashMap) MapUtils.convertToMap( actionParams);
					isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue( params , "IsStructured" , "false"));
					contentpath = params.get("ContentFile");
				}
			}				
		}
	/**
	 * Looks up the XML only when the extras gave no file. If no node is found, or no URL can be
	 * taken from it, the method returns without starting the viewer and the activity stays open.
	 */
	private void loadContent(){
 
 		if(fileToLoad == null ){
 			Node node = null;
 			if(componentData != null){
				node = DataProcessor.parseXMLNode(contentpath, componentData.getXmlParser());
			}
 			 
			if(node == null){
				return ;
			}	
			if(node.getName().equalsIgnoreCase("chapter")){				
				// The path is extended to point at the chapter's page url attribute.
				contentpath = contentpath + "/pages/page/@url";
				instanceId = node.selectSingleNode("@instanceId").getStringValue();
				contextName = headerText;  
				 	try{						
					   String chapterName = node.selectSingleNode("pages/page/@url").getStringValue();  
					   // Lowercases only the first character, e.g. "Intro.pdf" becomes
					   // "intro.pdf"; a missing page url or an empty string throws here, is
					   // printed, and leaves fileToLoad null.
					   fileToLoad = chapterName.substring(0, 1).toLowerCase() + chapterName.substring(1);					   
					}catch(Exception ex){
						ex.printStackTrace();
					}	
			}
			else{
				ArrayList<HashMap<String,String>> listObjects = DataProcessor.parsePropertiesFromNode(node,"object");
				if(listObjects!=null && listObjects.size()>0){		
					// Only the first object child is used; its caption becomes both the header
					// text and the context name.
					contextName = headerText = listObjects.get(0).get("Caption"); 
					instanceId = listObjects.get(0).get("ObjInstanceId");
					fileToLoad = (listObjects.get(0).get("url") ); 
				}
			}
			
 		}
		 
 		 if(fileToLoad!=null){
 			startPDFViewer();
 		 }
 		
	 }		
	
	/**
	 * A "filefullPath" extra is parsed as a URI as-is; any other name is first resolved through
	 * FileUtils.getSDCardPathOf. The flags travel inside "BundleExtra", and finish() removes this
	 * loader so Back leaves the viewer for the previous screen.
	 */
	private void startPDFViewer(){
		Uri uri = null;
		if (mapExtras != null && mapExtras.containsKey("filefullPath")) {
			uri=	Uri.parse(fileToLoad);			
		}else {
			uri = Uri.parse(FileUtils.getSDCardPathOf(fileToLoad));
		}
		
		Intent intent = new Intent(FF06.this, PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		Bundle bundle = new Bundle();
		bundle.putString("bookToDisplay", PapyrusConst.CURRENT_BOOK_ID);
		bundle.putBoolean("EnablePrint", enablePrintMode);
		bundle.putBoolean("EnableShare", enableShareMode);
		bundle.putBoolean("EnableDualMode", enableDualMode);	
		bundle.putBoolean("EncryptionEnabled", mContext.getResources().getBoolean(R.bool.enableEncryption));
		intent.putExtra("BundleExtra", bundle);	
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reads only the first properties entry of the content section. Defaults when a key is absent:
	 * print and share on, dual mode and header text off, color white. It runs from doInBackground,
	 * so orientation and visibility are applied through runOnUiThread.
	 */
	private void parseProperties(){
		if(componentData == null ){
 				return;
 			}

		String strHeaderPath = "/sections/section[@name='content']/properties";
		ArrayList<HashMap<String,String>> list = DataProcessor.parseProperties(strHeaderPath,componentData);
		if(list!=null && list.size()>0)
		{
			HashMap<String,String>propertyMap = list.get(0);
			headerimage = Utils.getKeyValue( propertyMap , "HeaderBackground" , "");
			headerText = Utils.getKeyValue( propertyMap , "HeaderText" , "");
			headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue( propertyMap , "HeaderTextColor" , "#ffffff"),"#ffffff");
			forcedOrientations = Utils.getKeyValue( propertyMap , "ForcedOrientations" , "");
		
			// Boolean.parseBoolean ignores case, so the "True"/"False" defaults parse as expected;
			// any other text gives false.
			showHeaderText = Boolean.parseBoolean(Utils.getKeyValue( propertyMap , "ShowHeaderText" , "False"));
			enablePrintMode = Boolean.parseBoolean(Utils.getKeyValue( propertyMap , "EnablePrint" , "True"));
			enableShareMode = Boolean.parseBoolean(Utils.getKeyValue( propertyMap , "EnableShare" , "True"));
			enableDualMode = Boolean.parseBoolean(Utils.getKeyValue( propertyMap , "EnableDualMode" , "False"));
	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty ForcedOrientations value falls back to the ordinary screen
					// configuration instead of a forced one.
					if( !forcedOrientations.equals(null) && (!forcedOrientations.equals("")) ) {
						fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
					  DisplayUtils.setScreenForcedOrientations(fOrientations, ((Activity) mContext));}
					  else{
					DisplayUtils.setScreenConfiguration(((Activity) mContext));
					   }
					headerTextVisibility = showHeaderText ? View.VISIBLE : View.INVISIBLE;

				}
			});
		
		  
		if (headerimage.equals("")){
		}
		

		 

		// The properties' ContentFile is used only when ActionParameters did not already set
		// contentpath.
		if (contentpath==null&&propertyMap.get("ContentFile") != null) {
				contentpath = propertyMap.get("ContentFile");
		   }

		}
		

		
	}
	
 
	/**
	 * Releases shared audio and the header, dismisses the dialog if it still exists, drops
	 * references and requests a garbage collection.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.Logd("nook","nook ff01 ondestroy");
       
		CustomWebClient.releaseAudio(); 
		 
		if(ffHeader!=null){
			ffHeader.onDestroy();
    	}
		
          
     
		
		if(pdDialog != null){
			pdDialog.dismiss();
		  }
		pdDialog = null;
    	componentData = null;
    	xpath = null; 

    	System.gc();
         Runtime.getRuntime().gc();
        
    }

	@Override
	protected void onResume() {
		super.onResume();
	   }
	
	 /**
	  * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it; the
	  * shared fields carry results between them.
	  */
	 private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void>{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pdDialog = new ProgressDialog(mContext);
				pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));								
			 
				pdDialog.show();
				
			}
			@Override
			protected Void doInBackground(Void... params) {
				setExtraParams();

				//Here we may get structured data or unstructured data
				if(structuredContentPath != null ) {
					headerTextVisibility = HomeComponentProperties
							.getInstance().getHeadertextVisibility();
					headerimage = HomeComponentProperties.getInstance()
							.getHeaderImagePath();
				}
				else {
					parseProperties();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setHeader();
				loadContent();
				// Runs after loadContent, so the dialog is cancelled whether or not the viewer was
				// started.
				pdDialog.cancel();
			}
		   }

	 /**
	  * Audio is released after the default back handling has closed the activity.
	  */
	 @Override
	public void onBackPressed() {
		  super.onBackPressed();
		     CustomWebClient.releaseAudio();	
	 }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	
 }
