// Stand-in for the support library's DialogFragment: the framework's, shown through the support FragmentManager stand-in.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.getFragmentManager(), tag);
    }
}
