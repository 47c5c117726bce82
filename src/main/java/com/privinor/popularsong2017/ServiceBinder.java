package com.privinor.popularsong2017;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to local clients by onBind; the weak reference does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
