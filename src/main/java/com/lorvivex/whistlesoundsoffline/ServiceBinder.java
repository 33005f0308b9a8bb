package com.lorvivex.whistlesoundsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services; clients reach the service through the weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly so a bound client doesn't keep the service alive; get() may return null.
        this.serviceRef = new WeakReference<>(service);
    }
}
