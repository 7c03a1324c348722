// Stand-in for the support library's FragmentManager: holds the activity whose framework FragmentManager does the work.
package android.support.v4.app;

import android.app.Activity;

public class FragmentManager {
    private final Activity activity;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    public android.app.FragmentManager getFragmentManager() {
        return activity.getFragmentManager();
    }
}
