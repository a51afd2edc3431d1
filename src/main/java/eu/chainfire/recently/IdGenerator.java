/*
 * Hands out increasing int ids from a shared static counter, starting at 1001.
 */
package eu.chainfire.recently;

public class IdGenerator {
    private static int counter = 1000;

    public static int nextId() {
        return ++counter;
    }
}
