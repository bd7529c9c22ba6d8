/*
 * Application subclass; onCreate only calls the superclass, adding nothing.
 */
package com.valrovex.piustyle;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
