package com.talletia.appwidget.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of a grid cell, which knows the cell's position in the grid.
 */
public class ItemLayout extends RelativeLayout {
    private int mPosition = -1;

    public ItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
