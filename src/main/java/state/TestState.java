/*
 * The stages a timed simulation goes through, from not generated to terminated.
 */
package state;

/** Stages of a timed simulation (Test_NEW). */
public enum TestState {
    NOT_GENERATED, GENERATED, RUNNING, PAUSED, RESTARTED, TERMINATED
}
