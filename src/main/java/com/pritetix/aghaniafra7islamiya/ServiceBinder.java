/*
 * A Binder that carries its service. Clients call serviceReference.get(), which gives null once
 * the service has been collected.
 */
package com.pritetix.aghaniafra7islamiya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference is weak so a client can't keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
