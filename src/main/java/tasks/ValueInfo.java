/*
 * Describes a named value by its name and its size in bytes.
 */
package tasks;

public abstract class ValueInfo {

    public abstract long getSizeBytes();

    public abstract String getName();
}
