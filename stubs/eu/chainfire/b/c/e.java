/*
 * Replacement for the command result listener of the maker's shell library, which is not served:
 * written from its callers only.
 */
package eu.chainfire.b.c;

import java.util.List;

public interface e {
    /** The command has ended, with its output lines. */
    void a(int commandCode, int exitCode, List<String> output);
}
