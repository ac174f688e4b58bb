/*
 * Hands out a Play services Task through getActivatedTask.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public interface TaskProvider {
    public abstract Task getActivatedTask();
}
