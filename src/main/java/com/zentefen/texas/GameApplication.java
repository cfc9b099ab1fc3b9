/*
 * Application subclass whose only added startup work is passing itself to GSSwrve.onSetup.
 */
package com.zentefen.texas;

import android.app.Application;

import com.sylelor.GSSwrve;

public class GameApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        GSSwrve.onSetup(this);
    }

}
