/*
 * Reports whether the device has a connected active network, using the context
 * AudioCacheApplication stores at startup.
 */
package id.quavaza.takbiran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application context, set by AudioCacheApplication.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        // context must already be set; while it is null, this line throws NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
