package com.talletia.appwidget.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The widget's grid of contacts, told while its items swing.
 */
public class ContactsGridView extends GridView {
    private boolean mChildAnimating = false;

    public ContactsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildAnimating(boolean childAnimating) {
        mChildAnimating = childAnimating;
    }
}
