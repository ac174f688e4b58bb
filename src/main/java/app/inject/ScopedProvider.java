/*
 * Wraps a Provider so its get runs at most once and every later call returns the cached result.
 * Double-checked locking on volatile fields keeps the fast path lock-free once a value exists, and
 * a private sentinel marks "not yet computed" so even a null result is cached.
 */
package app.inject;

import com.google.common.base.Preconditions;
import javax.inject.Provider;

public final class ScopedProvider implements Provider {

	private static final Object UNINITIALIZED = new Object();
	private volatile Provider provider;
	private volatile Object instance = UNINITIALIZED;

	private ScopedProvider(Provider provider) {
		this.provider = provider;
	}

	/**
	 * Returns an already scoped provider unchanged, so wrapping twice adds no extra layer.
	 */
	public static Provider of(Provider provider) {
		Preconditions.checkNotNull(provider);
		return provider instanceof ScopedProvider ? provider
			: new ScopedProvider(provider);
	}

	/**
	 * Locks are reentrant, so provider.get can call back into get on the same thread and set
	 * instance first; an identical second result is kept, a different one throws.
	 */
	private static Object resolve(Object currentInstance, Object newInstance) {
		if (currentInstance != UNINITIALIZED && currentInstance != newInstance) {
			throw new IllegalStateException(
				"Scoped provider was invoked recursively returning "
					+ "different results: " + currentInstance + " & " + newInstance + ". This is likely "
					+ "due to a circular dependency.");
		} else {
			return newInstance;
		}
	}

	@Override
	public Object get() {
		Object result = this.instance;
		if (result == UNINITIALIZED) {
			synchronized (this) {
				result = this.instance;
				if (result == UNINITIALIZED) {
					result = this.provider.get();
					this.instance = resolve(this.instance, result);
					// The wrapped provider is dropped once the value is cached, since later calls
					// never reach it.
					this.provider = null;
				}
			}
		}

		return result;
	}
}
