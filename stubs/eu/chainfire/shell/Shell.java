/*
 * Replacement for the shell of the maker's shell library, which is not served: written from its
 * callers only. A session runs queued commands one at a time, in order, in one sh or su process; a
 * marker echoed on stdout and stderr after each command tells where its output ends.
 */
package eu.chainfire.shell;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Shell {
    private Shell() {
    }

    /** Gets each output line of a command, then its end. */
    public interface CommandLineListener extends StreamReader.OnLineListener {
        /** The command has ended. */
        void onCommandEnd(int commandCode, int exitCode);
    }

    public interface CommandResultListener {
        /** The command has ended, with its output lines. */
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {
        boolean root = false;
        boolean stderrToOutput = false;
        Handler handler = null;
        StreamReader.OnLineListener onStdout = null;
        StreamReader.OnLineListener onStderr = null;
        final List<Session.Command> commands = new ArrayList<Session.Command>();

        /** A plain shell (sh). */
        public Builder useSh() {
            root = false;
            return this;
        }

        /** A root shell (su). */
        public Builder useRoot() {
            root = true;
            return this;
        }

        /** Whether a command's stderr lines join its output. */
        public Builder setStderrToOutput(boolean stderrToOutput) {
            this.stderrToOutput = stderrToOutput;
            return this;
        }

        /** The handler that listener callbacks are posted to; without one they run on the reader. */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder addCommand(String command, int code, CommandResultListener listener) {
            commands.add(new Session.Command(new String[] { command }, code, listener, null));
            return this;
        }

        public Builder addCommand(String command) {
            commands.add(new Session.Command(new String[] { command }, 0, null, null));
            return this;
        }

        /** Listener for every stdout line. */
        public Builder setOnStdoutLineListener(StreamReader.OnLineListener listener) {
            onStdout = listener;
            return this;
        }

        /** Listener for every stderr line. */
        public Builder setOnStderrLineListener(StreamReader.OnLineListener listener) {
            onStderr = listener;
            return this;
        }

        /** Starts the shell and queues the commands given so far. */
        public Session open() {
            return new Session(this);
        }
    }

    public static class Session {
        static class Command {
            final String[] lines;
            final int code;
            final CommandResultListener result;
            final CommandLineListener lineListener;
            final String marker = UUID.randomUUID().toString();
            final List<String> output = new ArrayList<String>();
            int exitCode = -1;
            boolean stdoutDone = false;
            boolean stderrDone = false;

            Command(String[] lines, int code, CommandResultListener result, CommandLineListener lineListener) {
                this.lines = lines;
                this.code = code;
                this.result = result;
                this.lineListener = lineListener;
            }
        }

        private final Handler handler;
        private final boolean stderrToOutput;
        private final StreamReader.OnLineListener onStdout;
        private final StreamReader.OnLineListener onStderr;
        private final LinkedList<Command> queue = new LinkedList<Command>();
        private Process process = null;
        private OutputStream stdin = null;
        private Command current = null;
        private int openStreams = 0;
        private int pendingCallbacks = 0;

        Session(Builder builder) {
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
            new StreamReader(process.getInputStream(), new StreamReader.OnLineListener() {
                @Override
                public void onLine(String line) {
                    line(line, false);
                }
            }).start();
            new StreamReader(process.getErrorStream(), new StreamReader.OnLineListener() {
                @Override
                public void onLine(String line) {
                    line(line, true);
                }
            }).start();
            for (Command command : builder.commands) {
                add(command);
            }
        }

        public void addCommand(String command) {
            addCommand(new String[] { command });
        }

        public void addCommand(List<String> commands) {
            addCommand(commands.toArray(new String[commands.size()]));
        }

        public void addCommand(String[] commands) {
            add(new Command(commands, 0, null, null));
        }

        public void addCommand(String command, int code, CommandLineListener listener) {
            add(new Command(new String[] { command }, code, null, listener));
        }

        /** True while the shell runs. */
        public synchronized boolean isRunning() {
            return openStreams > 0;
        }

        /**
         * Blocks until every queued command has ended and its callbacks have run, or the shell has
         * died; false only when interrupted.
         */
        public synchronized boolean waitForCommands() {
            if (ShellDebug.sanityChecks() && (Looper.myLooper() == Looper.getMainLooper())) {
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
        public void close() {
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
                ShellDebug.log(ShellDebug.COMMAND, line);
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
            ShellDebug.log(ShellDebug.OUTPUT, line);
            final StreamReader.OnLineListener listener = stderr ? onStderr : onStdout;
            if (listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLine(line);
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
                            command.lineListener.onLine(line);
                        }
                    });
                }
            }
        }

        private void end(final Command command) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (command.result != null) command.result.onCommandResult(command.code, command.exitCode, command.output);
                    if (command.lineListener != null) command.lineListener.onCommandEnd(command.code, command.exitCode);
                }
            });
            current = null;
            next();
            notifyAll();
        }

        /** Runs a callback on the handler, or at once without one; waitForCommands() waits for it. */
        private void post(final Runnable callback) {
            pendingCallbacks++;
            Runnable counted = new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.run();
                    } finally {
                        synchronized (Session.this) {
                            pendingCallbacks--;
                            Session.this.notifyAll();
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
}
