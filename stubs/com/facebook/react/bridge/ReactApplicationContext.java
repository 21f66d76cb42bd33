// Stand-in for React Native's ReactApplicationContext: the app's context and its current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
