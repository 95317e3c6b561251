package com.dradato.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.interfaces.GetShelfSettingsListener;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.FileUtils;
import com.dradato.utils.MyShelfUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads new shelf settings, merges them into app.xml, fetches any image assets, then tells the
 * listener whether the server reply was valid XML.
 */
public class GetStoreShelfSettingsAsync extends AsyncTask<Void, Void, Void> {

	Context mContext;
	GetShelfSettingsListener getShelfSettingsListener = null;
	boolean isResponseValid = false;
	MyShelfUtils myShelfutils = null;
	HashMap<String, String> mapNewComponentProperties = null;

	public GetStoreShelfSettingsAsync(Context mContext) {
		this.mContext = mContext;
		init();
	}
	
	public GetStoreShelfSettingsAsync(Context mContext, GetShelfSettingsListener getShelfSettingsListener) {
		this.mContext = mContext;
		this.getShelfSettingsListener = getShelfSettingsListener;
		init();
	}
	
	private void init() {
		myShelfutils = new MyShelfUtils();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// newshelves.xml serves as a hand-off file: written when a valid reply comes and
			// deleted once merged, so a merge that fails keeps it for the next run.
			String fileName = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
					+ "/newshelves.xml";

			// Get response string from service call and parse the response.
			// If the response is valid, store it in xml file
			if (Utils.checkNetworkStatus(mContext)) {
				final InputStream inputstreamNewShelf = SocialLayer
						.getShelfSettings(PapyrusConst.BOOK_SHELF_ID,
								MBConst.ACCESS_TOKEN);
				ByteArrayInputStream bi;
				if (inputstreamNewShelf != null) {
					String response;

					response = Utils.convertStreamToString(inputstreamNewShelf);

					// Invalid XML is never written; the merge then uses any newshelves.xml left
					// from earlier.
					if (Utils.isValidXML(response)) {
						isResponseValid = true;
						bi = new ByteArrayInputStream(response.getBytes());
						FileUtils.writeToSDCard(bi, fileName);
						
					}
				}
			}
			
			// If file exists
			if (FileUtils.fileExists(fileName)) {
				// Parse the app.xml to fetch new shelf settings
				InputStream isApp = TextUtils
						.readToInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+ "/app.xml");	
				
				// Must run before the property loop, because updatePropertyNode reads this map and
				// removes each key it uses.
				mapNewComponentProperties = Utils.parseBookShelfAppXML(false, fileName, mContext, false);
				
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					Document doc = docBuilder.parse (isApp);
					
					NodeList properties = doc.getElementsByTagName("property");
					
					for (int i = 0; i < properties.getLength(); i++) {
						Element property = (Element) properties.item(i);
						String propName = property.getAttribute("name");
						String propValue = property.getAttribute("value");
						
						String  newPropValue = updatePropertyNode(propName, propValue);
						
						// Both attributes are removed and name set again so it stays first; if no
						// new value exists, value is dropped entirely.
						property.removeAttribute("name");
						property.removeAttribute("value");
						property.setAttribute("name", propName);
						if (newPropValue != null)
							property.setAttribute("value", newPropValue);
					}
					
					// Add new components
					Element propertiesNode = (Element) doc.getElementsByTagName("properties").item(0);
					// Only keys not used by existing properties remain here, so these become new
					// property elements.
					Set<Entry<String, String>> propKeys = mapNewComponentProperties.entrySet();
					for (Iterator iterator = propKeys.iterator(); iterator.hasNext();) {
						Map.Entry mapEntry = (Map.Entry) iterator.next();
						Element prop = doc.createElement("property");
						prop.setAttribute("name", mapEntry.getKey().toString());
						if (mapEntry.getValue() != null)
							prop.setAttribute("value", mapEntry.getValue().toString());
						propertiesNode.appendChild(prop);
					}
					
					String appDataModel = myShelfutils.ConvertToString(doc);
					if (!android.text.TextUtils.isEmpty(appDataModel)) {
						myShelfutils.copyFileAsset(appDataModel);
						// Re-parses the rewritten app.xml so the new settings take effect in this
						// run.
						Utils.parseBookShelfAppXML(false, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY,
								mContext, true);
					}
					// Delete the newshelves file
					FileUtils.deleteFile(new File(fileName));
				} catch (Exception exp) {
					Utils.Logd("GetStoreShelfSettingsAsync", "GetStoreShelfSettingsAsync > doInBackground :-" + exp.getLocalizedMessage());
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		} catch (Exception exp) {
			// Failures while fetching or preparing the settings are ignored
		}
		
		return null;
	}

	/**
	 * This method is responsible to update the property value from app.xml based on value received from new shelf xml file.
	 */
	private String updatePropertyNode(String propName, String propValue) {
		String newPropertyValue = "";
		
		// Returns the existing value when no new value exists for propName; otherwise removes
		// propName and returns the merged value.
		String newSettingValue = mapNewComponentProperties.get(propName);
		
		String propertyValue = propValue;
		newPropertyValue = newSettingValue;
		String exsitingValue = propertyValue;
		
		// If a new value exists for this property, update it
		if (newPropertyValue != null) {
			
			// If old property value is an Image and new property
			// value is url of image, download the image
			// update the value with image name.
			// remove key from new shelf properties
			if (myShelfutils.checkIfItsImage(exsitingValue)&& myShelfutils.checkIfUrl(newPropertyValue)) {
				// The old image's file name is kept and its content is replaced by the downloaded
				// image.
				downloadAssetsForShelf(exsitingValue, newPropertyValue);
				mapNewComponentProperties.remove(propName);
				propertyValue = exsitingValue;
			} else if (myShelfutils.checkIfValidColor(newPropertyValue)) {// Check for color value
				mapNewComponentProperties.remove(propName);
				propertyValue = newPropertyValue;
			} else if (myShelfutils.checkIfValidColor(exsitingValue) && myShelfutils.checkIfUrl(newPropertyValue)) {
				downloadAssetsForShelf(newPropertyValue, newPropertyValue);
				mapNewComponentProperties.remove(propName);
				// A color swapped for an image URL gets the file name from the URL under Media/.
				propertyValue = "Media/"+ myShelfutils.returnImageName(newPropertyValue);
			} else if (myShelfutils.checkIfUrl(newPropertyValue)) {// Check for valid URL
				downloadAssetsForShelf(newPropertyValue, newPropertyValue);
				
				mapNewComponentProperties.remove(propName);
				
				propertyValue = "Media/" + myShelfutils.returnImageName(newPropertyValue);
				
			} else if (myShelfutils.checkIfUrl(newPropertyValue)) {
				downloadAssetsForShelf(newPropertyValue, newPropertyValue);
				
				mapNewComponentProperties.remove(propName);
				
				propertyValue = "Media/" + myShelfutils.returnImageName(newPropertyValue);
			} else {
				mapNewComponentProperties.remove(propName);
				propertyValue = newPropertyValue;
			}
		}
		return propertyValue;
	}

	/**
	 * This method is responsible to download the image from remote server
	 */
	private void downloadAssetsForShelf(String imagePathOld, String imagePathNew) {
		//local file name
		String imgName = myShelfutils.returnImageName(imagePathOld);
		//check if the screen density is 2x, then select the proper image
		if( PapyrusConst.SCREEN_DENSITY > 300 )
		{
			String[] str = imgName.split("\\.");
			if( str.length > 1 )
			{
				if( new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + "/Media/"+str[0]+"@2x."+str[1]).exists() )
					imgName = str[0]+"@2x."+str[1];
				else if( new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + "/Media/"+str[0]+"@xhdpi."+str[1]).exists() )
					imgName = str[0]+"@xhdpi."+str[1];
			}
		}

		try {
			File mediaDir = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/Media");
			File targetFile = new File(mediaDir, imgName);
			String mediaDirPath = mediaDir.getCanonicalPath();
			// Rejects names whose canonical path leaves the Media folder, such as ones with "../".
			if (!targetFile.getCanonicalPath().startsWith(mediaDirPath + File.separator)) {
				Utils.Loge("Error: ", "Invalid image name: " + imgName);
				return;
			}
			//Get Image url to download the image
			URL url = new URL(imagePathNew);
			URLConnection conection = url.openConnection();
			conection.connect();
			conection.getContentLength();
			// this will be used in reading the data from the internet
			InputStream input = new BufferedInputStream(url.openStream(), 8192);

			// this will be used to write the image in a file on the SD card
			OutputStream output = new FileOutputStream(targetFile,false);
			byte data[] = new byte[1024];
			int count=0;
			//write bytes
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			//close streams
			output.close();
			// close the input stream when the job is done
			input.close();
		} catch (Exception e) {
			Utils.Loge("Error: ", e.getMessage());
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread; the listener is told even when nothing was downloaded.
		if(getShelfSettingsListener != null)
			getShelfSettingsListener.onShelfSettingsRetrieved(isResponseValid);
	}
}
