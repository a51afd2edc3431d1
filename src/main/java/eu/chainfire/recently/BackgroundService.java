/*
 * Handles start, stop and ping requests, which the static helpers send as an int extra, one at a
 * time on the IntentService worker thread. Start and stop first open a root shell whose callbacks
 * run on a HandlerThread created in onCreate. Start runs ps and launches the root process with the
 * current settings only when ps does not list it. Stop kills that process and all its descendants.
 * A shared static PendingIntent drives a 15-minute repeating alarm that re-sends start;
 * alarm-driven starts first try a local socket and end at once if it accepts, while ping only
 * resets the alarm.
 */
package eu.chainfire.recently;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import eu.chainfire.launcher.RootLauncher;
import eu.chainfire.logging.Logger;
import eu.chainfire.shell.SepolicyPatch;
import eu.chainfire.shell.Shell;
import eu.chainfire.shell.ShellEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BackgroundService extends IntentService {
    /**
     * Request code for the alarm PendingIntent; scheduling and cancelling both go through the one
     * intent built with it.
     */
    private static final int alarmRequestCode = IdGenerator.nextId();
    /**
     * Static, so it outlives a single service instance; onHandleIntent builds it before any call
     * that schedules or cancels the alarm, which need it to be non-null.
     */
    private static volatile PendingIntent alarmIntent = null;

    /**
     * Created in onCreate and cleared in onDestroy; shell callbacks are delivered here so they can
     * run while the worker thread is blocked polling or waiting on the shell.
     */
    private static volatile HandlerThread handlerThread = null;
    private static volatile Handler handler = null;

    /**
     * Applied by startRootDaemon just before the root process is launched.
     */
    private SepolicyRules sepolicyRules = new SepolicyRules();

    /**
     * Each helper only queues an intent, so requests run in the order they are sent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_START);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_STOP);
        context.startService(intent);
    }

    public static void ping(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_PING);
        context.startService(intent);
    }

    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_PING = 3;

    private static final String EXTRA_ACTION = "eu.chainfire.recently.BackgroundService.EXTRA.ACTION";
    private static final String EXTRA_FROM_ALARM = "eu.chainfire.recently.BackgroundService.EXTRA.FROM_ALARM";

    public BackgroundService() {
        super("Recently BackgroundService");
    }

    /**
     * Opens a root shell with an "id" test command and polls every 32 ms until that command's
     * listener fires, the shell stops running, or 30000 ms pass, after which the shell is closed.
     * It returns null unless the test command completed, so callers treat null as "no root shell";
     * for example, a root prompt that is never answered yields null after 30 seconds.
     */
    private Shell.Session openShell() {
        final boolean[] done = new boolean[] { false };
        final long start = SystemClock.elapsedRealtime();
        Shell.Session shell = new Shell.Builder().useRoot().setStderrToOutput(false).setHandler(handler)
                .addCommand("id", 0, new Shell.CommandResultListener() {
                        @Override
                        public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                            // The listener runs on the handler thread while the loop below reads
                            // the flag on the worker thread, so both sides lock on the same array.
                            synchronized (done) {
                                done[0] = true;
                            }
                        }
                    }
                )
                .open();
        while (shell.isRunning()) {
            synchronized (done) {
                if (done[0]) break;
            }
            // poll until the test command has completed, giving up after 30 seconds
            try { Thread.sleep(32); } catch (Exception e) {}
            if ((SystemClock.elapsedRealtime() - start) > 30000) {
                shell.close();
                break;
            }
        }
        if (!done[0]) {
            shell = null;
        }
        return shell;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("Recently BackgroundService HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        handlerThread.quitSafely();
        handlerThread = null;
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ShellEnvironment.prepare();
        String actionName = "unknown";
        // An intent without the extra reads as 0: it is logged as "unknown", and later it opens
        // and closes a shell without starting or stopping anything.
        switch (intent.getIntExtra(EXTRA_ACTION, 0)) {
            case ACTION_START: actionName="start"; break;
            case ACTION_STOP: actionName="stop"; break;
            case ACTION_PING: actionName="ping"; break;
        }
        Logger.log("BackgroundService::onHandleIntent (%s)(%s)", actionName, intent.hasExtra(EXTRA_FROM_ALARM) ? "alarm" : "normal");
        int action = intent.getIntExtra(EXTRA_ACTION, 0);
        boolean fromAlarm = intent.hasExtra(EXTRA_FROM_ALARM);

        // Every alarm delivery arrives as a start marked as coming from the alarm, which is what
        // enables the socket check below.
        if (alarmIntent == null) {
            Intent i = new Intent(this, BackgroundService.class);
            i.putExtra(EXTRA_ACTION, ACTION_START);
            i.putExtra(EXTRA_FROM_ALARM, true);
            alarmIntent = PendingIntent.getService(this, alarmRequestCode, i, 0);
        }

        // socket check
        if (fromAlarm) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("eu.chainfire.recently.ROOT_SOCKET"));
                try {
                    Logger.log("Socket connection accepted, cancelling start");
                } finally {
                    socket.close();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }

        // normal
        if (action == ACTION_PING) {
            rescheduleAlarm();
        } else {
            // The shell may be null: start then still reschedules the alarm and stop still cancels
            // it, but no commands run.
            Shell.Session shell = openShell();
            if (action == ACTION_START) {
                startRootDaemon(shell, fromAlarm);
            } else if (action == ACTION_STOP) {
                killRootProcesses(shell);
            }
            // Drain any queued commands before closing so nothing is cut off.
            if (shell != null) {
                shell.waitForCommands();
                shell.close();
            }
        }
    }

    private void scheduleAlarm() {
        // A 15-minute inexact repeat counted from now on elapsed-realtime, so it does not wake
        // the device.
        final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL,
                alarmIntent
        );
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Cancelling first makes the repeat count from now: a ping at time t moves the next firing to
     * t plus 15 minutes.
     */
    private void rescheduleAlarm() {
        cancelAlarm();
        scheduleAlarm();
    }

    /**
     * Launches the root process only when no ps line contains its process name. In that case it
     * applies the sepolicy rules, runs the commands that getStartScript collected into tempFiles,
     * and runs the launch line built from the settings. Only starts that did not come from the
     * alarm reschedule it, so the alarm keeps its existing schedule when it fires.
     */
    private void startRootDaemon(Shell.Session shell, boolean fromAlarm) {
        if (shell != null) {
            final Settings settings = Settings.getInstance(this);

            final boolean[] found = new boolean[] { false };
            shell.addCommand(ShellEnvironment.format("ps"), 0, new Shell.CommandLineListener() {
                @Override
                public void onCommandEnd(int commandCode, int exitCode) {
                }

                @Override
                public void onLine(String line) {
                    if (line.contains("eu.chainfire.recently:root")) {
                        found[0] = true;
                    }
                }
            });
            // Blocks until ps finishes so found holds the final answer.
            shell.waitForCommands();

            if (!found[0]) {
                sepolicyRules.apply();
                ArrayList<String> tempFiles = new ArrayList<>();
                ArrayList<String> dirs = new ArrayList<>();
                String startScript = RootLauncher.getStartScript(RootLauncher.getAppProcess(), tempFiles, dirs, "recently");
                // These collected commands are queued ahead of the launch commands and run first.
                shell.addCommand(tempFiles);
                // Each setting becomes a key=value argument, with booleans written as "1" or "0".
                shell.addCommand(buildDaemonCommands(
                        RootLauncher.getLaunchLine(
                                this,
                                Root.class,
                                startScript,
                                new String[] {
                                        "age=" + settings.ageSetting.getValue(),
                                        "entries=" + settings.entriesSetting.getValue(),
                                        "removeStaleTasks=" + (settings.removeStaleTasksSetting.getValue() ? "1" : "0"),
                                        "removeStaleDocuments=" + (settings.removeStaleDocumentsSetting.getValue() ? "1" : "0"),
                                        "googleSearches=" + settings.googleSearchesSetting.getValue(),
                                        "banSettings=" + (settings.banSettingsSetting.getValue() ? "1" : "0"),
                                        "clearAll=" + (settings.showClearAllSetting.getValue() ? "1" : "0"),
                                },
                                getPackageName() + ":root"))
                );
                shell.waitForCommands();
            }
        }
        if (!fromAlarm) rescheduleAlarm();
    }

    /**
     * Cancels the alarm first so it cannot start the process again, then collects the pid of each
     * ps line naming the root process, taking the second column as the pid.
     */
    private void killRootProcesses(Shell.Session shell) {
        cancelAlarm();

        if (shell != null) {
            final List<String> rootPids = new ArrayList<>();
            shell.addCommand(ShellEnvironment.format("ps"), 0, new Shell.CommandLineListener() {
                @Override
                public void onCommandEnd(int commandCode, int exitCode) {
                }

                @Override
                public void onLine(String line) {
                    if (line.contains("eu.chainfire.recently:root")) {
                        StringTokenizer tokens = new StringTokenizer(line);
                        try {
                            tokens.nextToken();
                            String pid = tokens.nextToken();
                            rootPids.add(pid);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            shell.waitForCommands();

            // Walks descendants one generation per pass, prepending each generation so children
            // come before their parents. For root pid 100, child 200 and grandchild 300: fetch
            // [100] gives [200] and the list becomes [200,100]; fetch [200] gives [300], giving
            // [300,200,100]; the next pass finds nothing and stops.
            List<String> fetch = new ArrayList<>();
            fetch.addAll(rootPids);
            while (true) {
                List<String> fetched = new ArrayList<>();
                if (countMatchingProcesses(shell, fetch, fetched) == 0) break;
                rootPids.addAll(0, fetched);
                fetch = fetched;
            }

            // Kills in list order, deepest descendants first.
            for (String pid : rootPids) {
                shell.addCommand(ShellEnvironment.format("kill -9 %s", pid));
            }
            shell.waitForCommands();
        }
    }

    /**
     * Runs ps and, for each line and each given pid, adds the line's second column to childPids
     * when its third column equals that pid. It returns how many lines were added, so 0 ends the
     * caller's loop.
     */
    private int countMatchingProcesses(Shell.Session shell, final List<String> pids, final List<String> childPids) {
        final int[] found = new int[] { 0 };
        shell.addCommand(ShellEnvironment.format("ps"), 0, new Shell.CommandLineListener() {
            @Override
            public void onCommandEnd(int commandCode, int exitCode) {
            }

            @Override
            public void onLine(String line) {
                for (String pid : pids) {
                    // Padding with spaces keeps pid 12 from matching 123; the parent check then
                    // keeps only lines whose parent column equals the pid.
                    if (line.contains(" " + pid + " ")) {
                        StringTokenizer tokens = new StringTokenizer(line);
                        try {
                            tokens.nextToken();
                            String childPid = tokens.nextToken();
                            String parentPid = tokens.nextToken();
                            if (parentPid.equals(pid)) {
                                childPids.add(childPid);
                                found[0]++;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        shell.waitForCommands();
        return found[0];
    }

    /**
     * With the native daemonize binary available, it is copied to a fixed path and made owner-only
     * executable. Each leading NAME=value word of the launch line becomes its own export command.
     * The rest then runs through that binary, with the program path given twice. Example: "A=1
     * /bin/p x y" gives "export A=1", then "/dev/.daemonize_recently /bin/p /bin/p x y". Without
     * the binary, the line is returned unchanged as the only command.
     */
    private String[] buildDaemonCommands(String script) {
        final String daemonize = "/dev/.daemonize_recently";
        String cmdDaemonize = RootLauncher.getNativeLibrary(this, "daemonize", null);
        if (cmdDaemonize != null) {
            List<String> commands = new ArrayList<String>();

            commands.add(ShellEnvironment.format("cp %s %s", cmdDaemonize, daemonize));
            commands.add(ShellEnvironment.format("chmod 0700 %s", daemonize));

            int eq, sp;
            while (true) {
                eq = script.indexOf('=');
                sp = script.indexOf(' ');
                // Stops at the first word that is not an assignment: either there is no '=' or
                // space left, or the first '=' lies past the first space.
                if ((eq == -1) || (sp == -1) || (eq > sp)) break;
                commands.add("export " + script.substring(0, sp));
                script = script.substring(sp + 1);
            }

            sp = script.indexOf(' ');
            // With no arguments left, the whole remainder is the program path, passed twice as
            // well.
            if (sp == -1) {
                commands.add(daemonize + " " + script + " " + script);
            } else {
                String path = script.substring(0, sp);
                String args = script.substring(sp + 1);
                commands.add(daemonize + " " + path + " " + path + " " + args);
            }

            return commands.toArray(new String[commands.size()]);
        } else {
            return new String[] { script };
        }
    }

    /**
     * Supplies the single policy rule that startRootDaemon applies through SepolicyPatch before
     * launching the root process.
     */
    private class SepolicyRules extends SepolicyPatch {
        @Override
        protected String[] getRules() {
            return new String[] {
                    "allow servicemanager init binder transfer"
            };
        }
    }
}
