// Stand-in: the name Glide's overloads refer to (its bytecode takes it as a Context); nothing here uses it.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
