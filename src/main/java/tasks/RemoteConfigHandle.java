/*
 * Looks up its instance as a component registered on an f_2 object, using f_2.m() when none is
 * given, and lets callers register a TaskProviderFactory.
 */
package tasks;

import qa.f_2;
import ya.b_2;

public abstract class RemoteConfigHandle implements b_2 {

    public static RemoteConfigHandle getInstance() {
        return getInstanceFor(f_2.m());
    }

    public static RemoteConfigHandle getInstanceFor(f_2 firebaseApp) {
        return (RemoteConfigHandle) firebaseApp.j(RemoteConfigHandle.class);
    }

    public abstract void registerListener(TaskProviderFactory taskProviderFactory);
}
