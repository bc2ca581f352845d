/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive,
 * and serviceRef.get() can return null.
 */
package com.dev.app.meryam.fariss;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that a service returns from onBind so that its clients reach the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
