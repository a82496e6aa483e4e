/*
 * Offers a static mark over an array whose body is empty.
 */
package unnamed;

/** Placeholder of a branch that never runs. */
public final class Tracker {
    public static void mark(Tracker[] items) {
    }
}
