/*
 * Wraps one service object in a Binder, so a client bound in the same process can take the service
 * back and call its methods directly.
 */
package com.mivorio.dev230101.app279725;

import android.os.Binder;

/**
 * The Binder that a service hands to its bound clients, who get the service back from it.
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
