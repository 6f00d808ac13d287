/*
 * Hands a bound client in the same process the service object itself.
 */
package com.mivorio.dev781143.app1015996;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client the service object itself. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive; get() may then yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Clients reach the service through serviceReference.get() and must check the result for
        // null.
        serviceReference = new WeakReference<T>(service);
    }
}
