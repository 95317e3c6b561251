/*
 * Pairs a group caption with the menu items listed under it.
 */
package com.dradato.baselibrary;

import java.util.ArrayList;

public class Groups {

	public String groupname;
	public ArrayList<MenuItem> menuItemList;
	
	public Groups(String groupname, ArrayList<MenuItem> menuItemList){
		this.groupname = groupname;
		this.menuItemList = menuItemList;
	}
}
