/*
 * Carries a service to a bound client; serviceReference.get() yields null once the service is
 * collected, so readers must check.
 */
package com.prisaria.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
