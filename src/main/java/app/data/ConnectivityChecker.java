/*
 * Reports whether the device currently has an active network in the CONNECTED state, using the
 * system ConnectivityManager reached through the Context given at construction.
 */
package app.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    // check for network connection

    private Context context;

    public ConnectivityChecker(Context con){
        context = con;
    }

    /**
     * Returns false when the service is unavailable, when no network is active, or when the active
     * one is in any other state, such as CONNECTING.
     */
    public boolean isOnline() {
        boolean status=false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                status= true;
            }
        }
        return status;
    }
}
