/*
 * Holds a static init method whose body does nothing with its array.
 */
package unnamed;

/** Placeholder of a branch that never runs. */
public final class Registry {
    public static void init(Registry[] items) {
    }
}
