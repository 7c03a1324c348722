// Stand-in for the support library's AppCompatActivity, which no registry here serves: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // This returns a new wrapper on each call, unlike the support library, which returns the
        // same manager every time.
        return new FragmentManager(this);
    }
}
