/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. It also supplies a new FallbackThreadLocalRandom as the default Random. The method
 * lookup runs once, in the nested holder's static initializer, the first time addSuppressed
 * touches that holder. If no matching method is found, addSuppressed does nothing.
 */
package app.util;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ThrowableSuppressor {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = ThrowableSuppressor.SuppressedMethods.addSuppressedMethod;
            if (method == null) {
                return;
            }
            method.invoke(cause, exception);
        } catch (Throwable undeclared) {
            // Any failure is rethrown unchanged without being declared, including a null-argument
            // check or the InvocationTargetException from invoke. rethrow never returns, so this
            // throw only satisfies the compiler.
            throw rethrow(undeclared);
        }
    }

    public Random defaultPlatformRandom() {
        return new FallbackThreadLocalRandom();
    }

    // Looks up Throwable's addSuppressed and getSuppressed methods by reflection.
    private static final class SuppressedMethods {
        public static final Method addSuppressedMethod;
        public static final SuppressedMethods instance = new SuppressedMethods();
        public static final Method getSuppressedMethod;

        static {
            Method candidate;
            Method suppressedGetter = null;
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int n = throwableMethods.length;
            int i = 0;
            while (true) {
                if (i < n) {
                    candidate = throwableMethods[i];
                    if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                        Class[] parameterTypes = candidate.getParameterTypes();
                        Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                        // A method matches only if it takes exactly one Throwable parameter.
                        // singleOrNull gives null for zero or several parameters, and the search
                        // moves on.
                        if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                            break;
                        }
                    }
                    i++;
                } else {
                    // If the loop reaches the end without a match, the method is left null.
                    candidate = null;
                    break;
                }
            }
            addSuppressedMethod = candidate;
            // getSuppressed is matched by name alone, and the first one found is taken.
            for (Method method : throwableMethods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    suppressedGetter = method;
                    break;
                }
            }
            getSuppressedMethod = suppressedGetter;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
