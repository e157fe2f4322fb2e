/*
 * Turns connectivity broadcasts into a listener callback that says whether any network is up and
 * which type it is. register and unregister keep a flag, so repeated calls do no harm, and the
 * listener can be swapped or cleared at any time because notifyListener checks it before calling.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.galbelor.genpai.util.ImageUtils;

/**
 * Tells its listener the network state on register and on every connectivity change. The type
 * codes are ImageUtils.getNetworkType's: NETWORK_NONE 0, NETWORK_WIFI 1, NETWORK_MOBILE 2.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    private NetworkChangeListener listener;
    /**
     * Guards both ways: no second registration, and no unregistering of a receiver that is not
     * registered, which Context.unregisterReceiver rejects with an IllegalArgumentException.
     */
    private boolean registered;

    public interface NetworkChangeListener {
        void onNetworkChanged(boolean connected, int networkType);
    }

    public NetworkConnectivityReceiver() {

    }

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Registers once; the current state is reported at once, before any change arrives.
     */
    public void register(Context context) {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
        notifyListener(context);
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            notifyListener(context);
        }
    }

    private void notifyListener(Context context) {
        int networkType = ImageUtils.getNetworkType(context);
        if (listener != null) {
            // Any type other than NETWORK_NONE counts as connected; e.g. mobile, type 2, is
            // reported as connected with type 2.
            listener.onNetworkChanged(networkType != ImageUtils.NETWORK_NONE, networkType);
        }
    }
}
