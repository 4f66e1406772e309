package com.velrizo.gshare;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the share SDK's hook: the share SDK is not part of this project, so an activity
 * result handed to it is only logged.
 */
public class GShareInterface {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GShare", "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }
}
