/*
 * Replacement for the shell builder of the maker's shell library, which is not served: written
 * from its callers only.
 */
package eu.chainfire.b.c;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class a {
    boolean root = false;
    boolean stderrToOutput = false;
    Handler handler = null;
    eu.chainfire.b.f.a onStdout = null;
    eu.chainfire.b.f.a onStderr = null;
    final List<c.Command> commands = new ArrayList<c.Command>();

    /** A plain shell (sh). */
    public a a() {
        root = false;
        return this;
    }

    /** A root shell (su). */
    public a b() {
        root = true;
        return this;
    }

    /** Whether a command's stderr lines join its output. */
    public a a(boolean stderrToOutput) {
        this.stderrToOutput = stderrToOutput;
        return this;
    }

    /** The handler that listener callbacks are posted to; without one they run on the reader. */
    public a a(Handler handler) {
        this.handler = handler;
        return this;
    }

    public a a(String command, int code, e listener) {
        commands.add(new c.Command(new String[] { command }, code, listener, null));
        return this;
    }

    public a b(String command) {
        commands.add(new c.Command(new String[] { command }, 0, null, null));
        return this;
    }

    /** Listener for every stdout line. */
    public a a(eu.chainfire.b.f.a listener) {
        onStdout = listener;
        return this;
    }

    /** Listener for every stderr line. */
    public a b(eu.chainfire.b.f.a listener) {
        onStderr = listener;
        return this;
    }

    /** Starts the shell and queues the commands given so far. */
    public c_2 c() {
        return new c_2(this);
    }
}
