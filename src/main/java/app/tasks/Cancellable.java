/*
 * Lets a caller stop an operation and get the Play services Task that tracks it.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

public interface Cancellable {
     void abort();

     Task getTask();
}
