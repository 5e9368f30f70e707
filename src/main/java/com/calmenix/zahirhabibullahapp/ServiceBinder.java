/*
 * Lets a bound client reach a local service object through a Binder that holds only a weak
 * reference, so clients must handle a null get().
 */
package com.calmenix.zahirhabibullahapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {

	/** The service, held weakly so that a client never keeps it alive. */
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
