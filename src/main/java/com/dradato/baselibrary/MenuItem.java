/*
 * Describes one menu entry in one of three shapes: an ordered caption with an action, a folder
 * with its content list, or a group header.
 */
package com.dradato.baselibrary;

import java.util.ArrayList;

public class MenuItem {

	public String caption;
	public String action;
	public String folderName;
	public ArrayList<ContentData> contentlist;
	public int order;
	public Boolean isGroup;
	public String groupName;
	
	/**
	 * Leaves the folder, content and group fields null, including isGroup.
	 */
	public MenuItem(int order, String menuName, String menuAction){
		caption = menuName;
		action = menuAction;
		this.order = order;
	}
	
	public MenuItem(String foldername, ArrayList<ContentData> contentlist, Boolean isGroup){
		this.folderName = foldername;
		this.contentlist = contentlist;
		this.isGroup = isGroup;
	}
	
	public MenuItem(String groupName, Boolean isGroup){
		this.groupName = groupName;
		this.isGroup = isGroup;
	}
}
