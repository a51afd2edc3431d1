/*
 * Replacement for the command helper of the maker's shell library, which is not served: written
 * from its callers only.
 */
package eu.chainfire.shell;

import java.util.Locale;

public class ShellEnvironment {
    /** Readies the library before shells are used; this replacement has nothing to ready. */
    public static void prepare() {
    }

    /** The command text, formatted the same way on every locale. */
    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
