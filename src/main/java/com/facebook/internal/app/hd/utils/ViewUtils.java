/*
 * Computes the width of one grid item from the screen width and the column count, less a fixed
 * margin on each side.
 */
package com.facebook.internal.app.hd.utils;

import kmobile.library.R;
import kmobile.library.base.MyApplication;
import kmobile.library.utils.ApplicationUtil;

public class ViewUtils {
    /**
     * Read when the class loads, so MyApplication.mContext must already be set by then.
     */
    public static int defaultBackgroundColor = MyApplication.mContext.getResources().getColor(R.color.transparentBlack95);

    public static float getWidthItemView(int numberColumn) {
        int widthScreen = ApplicationUtil.getWidthScreen(MyApplication.mContext);
        // Integer division comes first: 1080 pixels across 4 columns gives 270, before the two
        // margins are subtracted.
        float itemWidth = widthScreen / numberColumn;
        itemWidth = itemWidth - MyApplication.mContext.getResources().getDimension(com.movieanytime.app.R.dimen.space_04dp) * 2;

        return itemWidth;
    }
}
