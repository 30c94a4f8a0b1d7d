/*
 * Holds one object fixed at construction; a client casts onBind's result to this type and calls
 * getService to reach it.
 */
package did.chicapps.violetta;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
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
