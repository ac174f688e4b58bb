/*
 * Builds a TaskProvider for a given f_2 instance passed as firebaseApp.
 */
package tasks;

import qa.f_2;

public interface TaskProviderFactory {
    public abstract TaskProvider createTaskProvider(f_2 firebaseApp);
}
