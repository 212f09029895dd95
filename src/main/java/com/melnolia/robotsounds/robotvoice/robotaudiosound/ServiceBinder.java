package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.os.Binder;

/**
 * Binder that hands a local service back to the component that bound it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the bound service.
     */
    public T getService() {
        // The same object given to the constructor, of use only to a client in the service's
        // process.
        return service;
    }
}
