package cherry.ipc;

import android.content.Intent;

/**
 * Passes data between the activity and its fragments; the caller tells the receiver who sent it.
 */
public interface IPCInterface {

    void onMessage(Object caller, Intent data);
}
