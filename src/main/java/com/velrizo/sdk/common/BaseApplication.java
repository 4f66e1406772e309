/*
 * An Application subclass whose attachBaseContext only hands off to the framework and adds no
 * behaviour.
 */
package com.velrizo.sdk.common;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

}
