/*
 * Plain data holder for one push notification: title, message, navigation URL, sound file, badge
 * count and image URL. Each field has its own getter and setter, with no logic beyond storing
 * values.
 */
package com.dradato.baselibrary;

public class PushNotificationObject {

	String title = "";
	String message = "";
	String navigate_url = "";
	String soundFile = "";
	int badge = 0;
	/**
	 * The only field with no default. It stays null unless setImageUrl is called, because neither
	 * constructor takes it.
	 */
	String imageUrl;

	public PushNotificationObject(String title, String message,
			String navigate_url, String sound) {
		super();
		this.title = title;
		this.message = message;
		this.navigate_url = navigate_url;
		this.soundFile = sound;
	}

	/**
	 * Same as the four-argument constructor but also sets the badge, which otherwise stays 0.
	 */
	public PushNotificationObject(String title, String message,
			String navigate_url, String sound, int badge) {
		super();
		this.title = title;
		this.message = message;
		this.navigate_url = navigate_url;
		this.soundFile = sound;
		this.badge = badge;
	}
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	public String getImageUrl(){
		return this.imageUrl;
	}
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNavigate_url() {
		return navigate_url;
	}

	public void setNavigate_url(String navigate_url) {
		this.navigate_url = navigate_url;
	}

	public String getSoundFile() {
		return soundFile;
	}

	public void setSoundFile(String soundFile) {
		this.soundFile = soundFile;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

}
