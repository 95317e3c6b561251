package com.dradato.interfaces;

/**
 * Told the size a row of book views takes once they are laid out.
 */
public interface SetWidthListener {

    /**
     * Called once layout is done, with the row's total width and height.
     */
    void setDimensions(int width, int height);
}
