/*
 * Both connection callbacks discard their arguments, so a bind made with this object keeps no
 * binder and does nothing on disconnect.
 */
package telvitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * {@link ServiceConnection} that ignores all connection events.
 */
public final class NoOpServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) { }

    @Override
    public void onServiceDisconnected(ComponentName name) { }
}
