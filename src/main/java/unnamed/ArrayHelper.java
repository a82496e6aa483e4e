/*
 * Holds a static reset method whose body does nothing with its array.
 */
package unnamed;

/** Placeholder of a branch that never runs. */
public final class ArrayHelper {
    public static void reset(ArrayHelper[] items) {
    }
}
