package com.TorsaZa.tamer;

import android.os.Binder;

/**
 * Binder that hands a bound caller the service that it wraps.
 */
public class ServiceBinder<T> extends Binder {

    // The bound service
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    // getService
    public T getService() {
        // In-process only, so the caller gets the service object itself.
        return service;
    }
}
