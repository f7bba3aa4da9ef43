/*
 * Holds the service given at construction and returns that same object, typed as S, to any client
 * that binds.
 */
package com.cynelia.burdahmp3offline;

import android.os.Binder;

/**
 * The binder that a bound client receives: it hands the client the service itself.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
