package cherry.ipc;

/**
 * Told by a fragment once its views are built and it can take messages.
 */
public interface FragmentListener {

    void onFragmentReady(Object caller);
}
