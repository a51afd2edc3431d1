/*
 * Robolectric tests for BackgroundService start, stop, the alarm it sets and the ping path from
 * the root daemon. Each test resets TestState and turns on the shell library's debug logging,
 * which writes each command under the "Shell" tag. runStartedService then takes the last queued
 * service intent and runs the service's work synchronously. The asserts read the logged shell
 * commands and the shadow AlarmManager's scheduled alarms.
 */
package eu.chainfire.recently;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import eu.chainfire.shell.ShellDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Without debug logging no commands would reach the log, and shellCommands and launchLine
        // would always come back empty.
        ShellDebug.setDebug(true);
    }

    /** Runs the service with the intent that was last handed to startService. */
    private void runStartedService() {
        // getNextStartedService removes the intent from Robolectric's queue, so each call consumes
        // exactly one earlier start or stop request.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, intent).create();
        // Calls onHandleIntent directly, so the service's work is done before this method returns
        // and asserts can follow right away.
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }

    /** The commands the shells ran, read from the shell library's debug log. */
    private List<String> shellCommands() {
        List<String> commands = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Shell")) commands.add(item.msg);
        return commands;
    }

    private String launchLine() {
        for (String command : shellCommands()) {
            // Matching the class name followed by a space picks the app_process launch command
            // with its arguments; null means no daemon was launched.
            if (command.contains("eu.chainfire.recently.Root ")) return command;
        }
        return null;
    }

    @Test
    public void startLaunchesRootWithTheSettingsAndSchedulesTheAlarm() {
        Settings settings = Settings.getInstance(context);
        // Only age is changed. Entries keeps its default of 24 and searches its default of 999, so
        // those numbers appear in the expected line below.
        settings.ageSetting.setValue("5");
        settings.banSettingsSetting.setValue(true);
        settings.showClearAllSetting.setValue(true);
        BackgroundService.start(context);
        runStartedService();

        assertTrue(shellCommands().contains("ps"));
        assertTrue(shellCommands().contains("magiskpolicy --live \"allow servicemanager init binder transfer\""));
        String line = launchLine();
        assertTrue(line, line.startsWith("CLASSPATH=" + context.getPackageCodePath() + " /system/bin/app_process /system/bin --nice-name=eu.chainfire.recently:root "));
        // The daemon gets its settings as key=value arguments, with booleans written as 1 or 0.
        assertTrue(line, line.endsWith(" eu.chainfire.recently.Root age=5 entries=24 removeStaleTasks=0 removeStaleDocuments=0 googleSearches=999 banSettings=1 clearAll=1"));

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).type);
        // The alarm repeats every 15 minutes on the elapsed-realtime clock: 15 * 60 * 1000 =
        // 900000 ms.
        assertEquals(15 * 60 * 1000, alarms.get(0).interval);
    }

    @Test
    public void alarmStartLeavesTheAlarmAsItIs() {
        BackgroundService.start(context);
        runStartedService();
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Clears the log so that launchLine and shellCommands see only the second run.
        ShadowLog.clear();
        // Moving the clock by a minute means a rescheduled alarm would get a new trigger time, so
        // an equal triggerAtTime proves the alarm was left alone.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        // Replays the intent stored in the alarm's PendingIntent, just as the alarm firing would.
        context.startService(shadowOf(alarm.operation).getSavedIntent());
        runStartedService();
        assertTrue(launchLine() != null);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(alarm.triggerAtTime, alarms.get(0).triggerAtTime);
    }

    @Test
    public void stopLooksForTheDaemonAndCancelsTheAlarm() {
        BackgroundService.start(context);
        runStartedService();
        ShadowLog.clear();
        BackgroundService.stop(context);
        runStartedService();
        // Stop still runs ps to look for the daemon, but it launches nothing and leaves no alarm.
        assertTrue(shellCommands().contains("ps"));
        assertEquals(null, launchLine());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void pingFromRootReschedulesTheAlarm() {
        Intent ping = new Intent("eu.chainfire.recently.ACTION_PING");
        ping.setComponent(new ComponentName(context, RootReceiver.class));
        context.sendBroadcast(ping);
        // Idling the main looper delivers the broadcast to RootReceiver, which queues the service
        // start that runStartedService then runs.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        // No ps means the ping path does not look for the daemon; it only reschedules the alarm.
        assertFalse(shellCommands().contains("ps"));
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(15 * 60 * 1000, alarms.get(0).interval);
    }
}
