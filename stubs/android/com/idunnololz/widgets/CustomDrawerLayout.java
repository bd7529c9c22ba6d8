/*
 * Stand-in for the CustomDrawerLayout widget of com.idunnololz.widgets, which no registry serves:
 * the app only uses DrawerLayout's own API on it.
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
