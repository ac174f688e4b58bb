package app.tasks;

import work.Task;

/**
 * A cancellable unit of work that also exposes its Task.
 */
public interface Cancellable {
     void abort();

     Task getTask();
}
