package com.valrotra.OmarAbdullah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: the service itself, held weakly so that the reference
 * can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    // Clients must check get() for null, because this reference alone does not keep the service
    // from being collected.
    serviceReference = new WeakReference<T>(service);
  }
}
