// Stand-in: the name Glide's overloads refer to; nothing here uses it.
package android.support.v4.app;

public class Fragment {
}
