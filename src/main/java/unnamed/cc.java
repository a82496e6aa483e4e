/*
 * Declares one static method taking an array; its body is empty.
 */
package unnamed;

/** Placeholder of a branch that never runs. */
public final class cc {
    public static void b(cc[] items) {
    }
}
