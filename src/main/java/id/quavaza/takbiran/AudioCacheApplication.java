/*
 * Puts the application context into NetworkUtils when the app process starts, so NetworkUtils can
 * reach system services.
 */
package id.quavaza.takbiran;

import android.app.Application;

/**
 * Named in the manifest; hands NetworkUtils the application context.
 */
public class AudioCacheApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = this;
    }
}
