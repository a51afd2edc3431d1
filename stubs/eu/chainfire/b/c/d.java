/*
 * Replacement for the per-line command listener of the maker's shell library, which is not
 * served: written from its callers only.
 */
package eu.chainfire.b.c;

public interface d extends eu.chainfire.b.f.a {
    /** The command has ended. */
    void a(int commandCode, int exitCode);
}
