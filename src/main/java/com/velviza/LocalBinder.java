package com.velviza;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder (T service) {
		this.service = service;
	}

	public T getService () {
		return service;
	}
}
