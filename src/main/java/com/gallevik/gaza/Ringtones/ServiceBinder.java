/*
 * Wraps a service object in a Binder so that a client bound in the same process can call the
 * service directly.
 */
package com.gallevik.gaza.Ringtones;

import android.os.Binder;

/**
 * Hands a local client the service it was made with.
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
