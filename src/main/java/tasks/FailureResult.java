/*
 * Describes a failure by its exception and a readable description.
 */
package tasks;

public abstract class FailureResult {

    public abstract Exception getException();

    public abstract String getDescription();
}
