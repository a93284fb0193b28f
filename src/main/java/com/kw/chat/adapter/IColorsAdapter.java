/*
 * Colour settings a list adapter exposes: row palette, text colour and divider colour.
 */
package com.kw.chat.adapter;

public interface IColorsAdapter {
    void setColors(int[] colors);
    void setTextColor(int txtColor);
    void setDividerColor(int dividerColor);
    int[] getColors();
    int getTextColor();
}
