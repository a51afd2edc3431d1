/*
 * Replacement for the shell returned by the maker's shell builder, which is not served: written
 * from its callers only.
 */
package eu.chainfire.b.c;

public class c_2 extends c {
    c_2(a builder) {
        super(builder);
    }
}
