package com.mivorio.dev531164.app555936;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; the bound activity reads the service from it.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
