/*
 * The service passes itself in; a client casting the IBinder calls getService to reach it
 * directly.
 */
package id.quavaza.takbiran;

import android.os.Binder;

/**
 * Returned by onBind, so a client bound in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
