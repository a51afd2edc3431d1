/*
 * Replacement for the shell of the maker's shell library, which is not served: written from its
 * callers only. Runs queued commands one at a time, in order, in one sh or su process; a marker
 * echoed on stdout and stderr after each command tells where its output ends.
 */
package eu.chainfire.b.c;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import eu.chainfire.b.f;

public class c {
    static class Command {
        final String[] lines;
        final int code;
        final e result;
        final d lineListener;
        final String marker = UUID.randomUUID().toString();
        final List<String> output = new ArrayList<String>();
        int exitCode = -1;
        boolean stdoutDone = false;
        boolean stderrDone = false;

        Command(String[] lines, int code, e result, d lineListener) {
            this.lines = lines;
            this.code = code;
            this.result = result;
            this.lineListener = lineListener;
        }
    }

    private final Handler handler;
    private final boolean stderrToOutput;
    private final f.a onStdout;
    private final f.a onStderr;
    private final LinkedList<Command> queue = new LinkedList<Command>();
    private Process process = null;
    private OutputStream stdin = null;
    private Command current = null;
    private int openStreams = 0;
    private int pendingCallbacks = 0;

    c(a builder) {
        handler = builder.handler;
        stderrToOutput = builder.stderrToOutput;
        onStdout = builder.onStdout;
        onStderr = builder.onStderr;
        try {
            process = new ProcessBuilder(builder.root ? "su" : "sh").start();
        } catch (IOException e) {
            Log.e("Shell", "cannot start shell: " + e.getMessage());
            return;
        }
        stdin = process.getOutputStream();
        openStreams = 2;
        new f(process.getInputStream(), new f.a() {
            @Override
            public void a(String line) {
                line(line, false);
            }
        }).start();
        new f(process.getErrorStream(), new f.a() {
            @Override
            public void a(String line) {
                line(line, true);
            }
        }).start();
        for (Command command : builder.commands) {
            add(command);
        }
    }

    public void a(String command) {
        a(new String[] { command });
    }

    public void a(List<String> commands) {
        a(commands.toArray(new String[commands.size()]));
    }

    public void a(String[] commands) {
        add(new Command(commands, 0, null, null));
    }

    public void a(String command, int code, d listener) {
        add(new Command(new String[] { command }, code, null, listener));
    }

    /** True while the shell runs. */
    public synchronized boolean c() {
        return openStreams > 0;
    }

    /**
     * Blocks until every queued command has ended and its callbacks have run, or the shell has
     * died; false only when interrupted.
     */
    public synchronized boolean e() {
        if (eu.chainfire.b.a.sanityChecks() && (Looper.myLooper() == Looper.getMainLooper())) {
            Log.w("Shell", "waiting for a shell on the main thread");
        }
        try {
            while ((pendingCallbacks > 0) || ((openStreams > 0) && ((current != null) || !queue.isEmpty()))) {
                wait();
            }
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /** Closes the shell. */
    public void a() {
        if (process == null) return;
        synchronized (this) {
            try {
                stdin.write("exit\n".getBytes());
                stdin.close();
            } catch (IOException e) {
            }
        }
        process.destroy();
    }

    private synchronized void add(Command command) {
        queue.add(command);
        next();
    }

    private synchronized void next() {
        if ((current != null) || queue.isEmpty() || (openStreams == 0)) return;
        current = queue.removeFirst();
        StringBuilder script = new StringBuilder();
        for (String line : current.lines) {
            eu.chainfire.b.a.log(eu.chainfire.b.a.COMMAND, line);
            script.append(line).append('\n');
        }
        script.append("echo ").append(current.marker).append(" $?\n");
        script.append("echo ").append(current.marker).append(" >&2\n");
        try {
            stdin.write(script.toString().getBytes());
            stdin.flush();
        } catch (IOException e) {
            // the shell has died: its readers end and drop the queue
        }
    }

    private synchronized void line(final String line, boolean stderr) {
        final Command command = current;
        if (line == null) {
            if (--openStreams == 0) {
                current = null;
                queue.clear();
                notifyAll();
            }
            return;
        }
        int markerAt = (command == null) ? -1 : line.indexOf(command.marker);
        if (markerAt >= 0) {
            if (markerAt > 0) line(line.substring(0, markerAt), stderr);
            if (stderr) {
                command.stderrDone = true;
            } else {
                command.stdoutDone = true;
                try {
                    command.exitCode = Integer.parseInt(line.substring(markerAt + command.marker.length()).trim());
                } catch (NumberFormatException e) {
                }
            }
            if (command.stdoutDone && command.stderrDone) end(command);
            return;
        }
        eu.chainfire.b.a.log(eu.chainfire.b.a.OUTPUT, line);
        final f.a listener = stderr ? onStderr : onStdout;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(line);
                }
            });
        }
        if ((command != null) && (!stderr || stderrToOutput)) {
            // kept only for a result listener: the daemon's logcat command never ends
            if (command.result != null) command.output.add(line);
            if (command.lineListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        command.lineListener.a(line);
                    }
                });
            }
        }
    }

    private void end(final Command command) {
        post(new Runnable() {
            @Override
            public void run() {
                if (command.result != null) command.result.a(command.code, command.exitCode, command.output);
                if (command.lineListener != null) command.lineListener.a(command.code, command.exitCode);
            }
        });
        current = null;
        next();
        notifyAll();
    }

    /** Runs a callback on the handler, or at once without one; e() waits for it. */
    private void post(final Runnable callback) {
        pendingCallbacks++;
        Runnable counted = new Runnable() {
            @Override
            public void run() {
                try {
                    callback.run();
                } finally {
                    synchronized (c.this) {
                        pendingCallbacks--;
                        c.this.notifyAll();
                    }
                }
            }
        };
        if (handler != null) {
            handler.post(counted);
        } else {
            counted.run();
        }
    }
}
