/*
 * At process start, lifts the platform's hidden API restrictions for the whole app through
 * HiddenApiBypass, and logs instead of crashing if that call throws.
 */
package com.selmelia.videorec;

import android.app.Application;
import android.util.Log;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public class VideoRecApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            // An empty prefix exempts all hidden APIs
            HiddenApiBypass.addHiddenApiExemptions("");
        } catch (Throwable e) {
            Log.e("VideoRecApp", "Failed to bypass hidden API", e);
        }
    }
}
