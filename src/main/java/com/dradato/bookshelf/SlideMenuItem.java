/*
 * Menu entry holding an id, a caption and an icon value, with no setters; equality compares only
 * the id.
 */
package com.dradato.bookshelf;

public class SlideMenuItem {
	private int id;
	private String caption;
	private int icon;

	public SlideMenuItem(int id, String caption, int icon) {
		this.id = id;
		this.caption = caption;
		this.icon = icon;
	}

	public String getCaption() {
		return caption;
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	@Override
	public boolean equals(Object o) {
		return id == ((SlideMenuItem)o).id;
	}

}
