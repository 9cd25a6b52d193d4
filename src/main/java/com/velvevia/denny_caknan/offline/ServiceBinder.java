package com.velvevia.denny_caknan.offline;

import android.os.Binder;

/**
 * Binder that hands a bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    /**
     * Callers in the same process cast the returned binder and call getService.
     */
    public ServiceBinder (T service)
    {
        this.service = service;
    }

    public T getService ()
    {
        return service;
    }
}
