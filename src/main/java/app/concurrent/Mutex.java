package app.concurrent;

import kotlin.coroutines.Continuation;

public interface Mutex {
	boolean isLocked();

	Object lock(Object owner, Continuation continuation);

	void unlock(Object owner);

	abstract class MutexDefaults {

		// Bit 0 of mask means the owner argument takes its default value, null.
		public static void unlock(Mutex mutex, Object owner, int mask, Object superCall) {
			// A non-null superCall always throws, so only direct calls get the default owner.
			if (superCall != null) {
				throw new UnsupportedOperationException(
						"Super calls with default arguments not supported in this target, function: unlock");
			}
			if ((mask & 1) != 0) {
				owner = null;
			}
			mutex.unlock(owner);
		}
	}
}
