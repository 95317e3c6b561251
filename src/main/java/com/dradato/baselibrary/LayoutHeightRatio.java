/*
 * Scales three bar heights measured against a reference height onto a real screen height. Both the
 * constructor and resetRatio store the inputs and recompute at once, and the setters override the
 * scaled result directly.
 */
package com.dradato.baselibrary;

public class LayoutHeightRatio {

	private float topBarHeight;
	private float bottomBarHeight;
	private float contentHeight;
	private float screenHeight;
	private float newTopHeight;
	private float newBottomHeight;
	private float newContentHeight;
	private float findRatioOf;
	public LayoutHeightRatio(int topBarHeight, int contentHeight,
			int bottomBarHeight, int screenHeight, int findRatioOf) {
		this.topBarHeight = topBarHeight;
		this.contentHeight = contentHeight;
		this.bottomBarHeight = bottomBarHeight;
		this.screenHeight = screenHeight;
		this.findRatioOf = findRatioOf;
		calculateRatio();
	}

	public void resetRatio(int topBarHeight, int contentHeight,
			int bottomBarHeight, int screenHeight, int findRatioOf) {
		this.topBarHeight = topBarHeight;
		this.contentHeight = contentHeight;
		this.bottomBarHeight = bottomBarHeight;
		this.screenHeight = screenHeight;
		this.findRatioOf = findRatioOf;
		calculateRatio();
	}

	private void calculateRatio() {

		// Fields are floats, so the division keeps fractions: top 44, reference 480, screen 800
		// gives 44/480*800 = 73.33. A reference of 0 yields infinity or NaN, which the int getters
		// turn into Integer.MAX_VALUE or 0.
		newTopHeight = (topBarHeight / findRatioOf) * screenHeight;
		newContentHeight = (contentHeight / findRatioOf) * screenHeight;
		newBottomHeight = (bottomBarHeight / findRatioOf) * screenHeight;

	}

	public int getTopBarHeight() {
		// The cast truncates, so 73.33 becomes 73.
		return (int) newTopHeight;
	}

	public int getContentHeight() {
		return (int) newContentHeight;
	}

	public int getBottomBarHeight() {
		return (int) newBottomHeight;
	}
	public void setTopBarHeight(int topBarHeight) {
		// Overrides the computed value until the next resetRatio.
		newTopHeight = topBarHeight ;
	}

	public void setContentHeight(int contentHeight) {
		newContentHeight = contentHeight ;
	}

	public void setBottomBarHeight(int bottomBarHeight) {
		newBottomHeight = bottomBarHeight ;
	}

}
