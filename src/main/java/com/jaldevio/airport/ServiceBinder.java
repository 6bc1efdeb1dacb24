/*
 * Lets bound clients reach the service object; the weak reference keeps the binder from holding a
 * destroyed service alive, so get() can return null.
 */
package com.jaldevio.airport;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives them the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
