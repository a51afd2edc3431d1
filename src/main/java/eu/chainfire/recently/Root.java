/*
 * Runs as a standalone process with its own main looper, gets the system context and the activity
 * manager service through reflection, and prunes the recent-tasks list by the limits given on the
 * command line. Scans start at startup, every 15 minutes from a background thread, and on events
 * read from a logcat child process, and all of them go through the synchronized TaskCleaner.scan.
 * The same logcat stream shows or hides a floating clear-all button, whose fades are driven by
 * runnables reposted on the main handler. Other threads send a ping intent to RootReceiver at
 * intervals and keep a local server socket bound under SOCKET_NAME.
 */
package eu.chainfire.recently;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import eu.chainfire.logging.Logger;
import eu.chainfire.shell.Shell;
import eu.chainfire.shell.ShellDebug;
import eu.chainfire.shell.StreamReader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

public class Root {
    /**
     * Name of the local server socket that SocketThread binds; if binding fails, it tries again
     * every 2.5 seconds.
     */
    public static final String SOCKET_NAME = "eu.chainfire.recently.ROOT_SOCKET";

    private Class<?> activityManagerNativeClass = null;
    private Method getDefaultMethod = null;
    /**
     * Result of ActivityManagerNative.getDefault; every reflective broadcast, getRecentTasks and
     * removeTask call is made on it, so none of them can work if initReflection fails.
     */
    private Object activityManagerService = null;
    /**
     * The broadcastIntent overload with exactly 12 parameters, found by name and parameter count
     * in initReflection; stays null if none matches.
     */
    private Method broadcastIntentMethod = null;
    
    /**
     * System context from createSystemContext; if it is null, run does nothing more and the
     * process ends.
     */
    private Context context = null;
    /**
     * Created in run on the thread that prepared the main looper, so runnables posted to it run on
     * that thread once Looper.loop is entered.
     */
    private Handler handler = null;
    
    private Thread periodicThread = null;
    private Thread pingThread = null;
    private Thread socketThread = null;
    
    /**
     * The overlay's window manager, view and layout params are created once in showClearAll and
     * reused for every later show.
     */
    private WindowManager windowManager = null;
    private ImageView clearAllView = null;
    private LayoutParams layoutParams = null;
    /**
     * True from a successful addView until hideClearAll removes the view; hideClearAllRunnable
     * does nothing while it is false.
     */
    private boolean overlayShown = false;
    /**
     * animating and fadingIn record which fade is in progress, and animationStart is its
     * elapsedRealtime start, from which progress over 250 ms is worked out.
     */
    private boolean animating = false;
    private boolean fadingIn = false;
    private long animationStart = 0;
    
    private Thread logcatThread = null;
    
    private TaskCleaner taskCleaner = null;
    /**
     * In hours: 0 expires every removable task, 999 turns age expiry off, and any value in between
     * is converted to milliseconds in isExpired.
     */
    private long maxAge = 0L;
    /**
     * 999 turns the entry limit off in scan; maxGoogleSearches has no such special value and is
     * only compared against a count.
     */
    private long maxEntries = 999L;
    private long maxGoogleSearches = 999L;
    private boolean banSettings = false;
    private boolean removeStaleTasks = false;
    private boolean removeStaleDocuments = false;
    private boolean clearAll = false;
    
    /**
     * Posted on the logcat handler with a delay after any pending copy is removed, so a burst of
     * matching events leads to a single scan on that thread.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("SCAN: LOGCAT");
            taskCleaner.scan();
        }
    };

    /**
     * Set when showClearAll throws; after that, neither fade runnable does anything for the rest
     * of the process.
     */
    private boolean failed = false;

    /**
     * Fade-in, reposted every 8 ms. The first run, or one that interrupts a fade-out, adds the
     * view at alpha 0; later runs set alpha to elapsed time over 250 ms scaled to 255, so 125 ms
     * gives progress 0.5 and alpha 127, and the first run at or past 250 ms clamps to 255 and
     * stops reposting.
     */
    private Runnable showClearAllRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("showClearAll cant:%d", (failed ? 1 : 0));
            if (failed) return;
            synchronized (this) {
                if (animating && fadingIn) {
                    float progress = (SystemClock.elapsedRealtime() - animationStart) / 250f;
                    if (progress >= 1f) {
                        animating = false;
                        progress = 1f;
                    } else {
                        handler.postDelayed(this, 8);
                    }
                    clearAllView.setImageAlpha((int)(progress * 255f));
                } else {
                    animating = true;
                    fadingIn = true;
                    animationStart = SystemClock.elapsedRealtime();
                    showClearAll();
                    // If showClearAll could not build the view, no alpha is set and nothing is
                    // reposted, so no frames follow.
                    if (clearAllView != null) {
                        clearAllView.setImageAlpha(0);
                        handler.postDelayed(this, 8);
                    }
                }
            }
        }
    };

    /**
     * Fade-out. It always starts from alpha 255, even if a fade-in was only part way, lowers alpha
     * as one minus progress, and at 250 ms removes the window through hideClearAll before setting
     * the final alpha of 0 on the detached view.
     */
    private Runnable hideClearAllRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("hideClearAll cant:%d", (failed ? 1 : 0));
            if (failed) return;
            if (!overlayShown) return;
            synchronized (this) {
                if (animating && !fadingIn) {
                    float progress = (SystemClock.elapsedRealtime() - animationStart) / 250f;
                    if (progress >= 1f) {
                        hideClearAll();
                        animating = false;
                        progress = 1f;
                    } else {
                        handler.postDelayed(this, 8);
                    }
                    clearAllView.setImageAlpha((int)((1f - progress) * 255f));
                } else {
                    animating = true;
                    fadingIn = false;
                    animationStart = SystemClock.elapsedRealtime();
                    clearAllView.setImageAlpha(255);
                    handler.postDelayed(this, 8);
                }
            }
        }
    };
    
    /**
     * Any lookup failure is only printed, which leaves the later fields null and makes the calls
     * that use them fail.
     */
    private void initReflection() {
        try {
            activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            getDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
            activityManagerService = getDefaultMethod.invoke(null);
            for (Method m : activityManagerService.getClass().getMethods()) {
                if (m.getName().equals("broadcastIntent")) {
                    if (m.getParameterTypes().length == 12) {
                        broadcastIntentMethod = m;
                    }
                }
            }
            // Turns a missing overload into an exception so that the same catch reports it along
            // with the other lookup failures.
            if (broadcastIntentMethod == null) {
                throw new NoSuchMethodException("broadcastIntent");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressLint("InlinedApi")
    private void broadcastIntent(Intent intent) {
        try {
            broadcastIntentMethod.invoke(
                    activityManagerService,
                    null,
                    intent,
                    null,
                    null,
                    0,
                    null,
                    null,
                    null,
                    -1,
                    true,
                    false,
                    -2
                );
        } catch (Exception e) {
            e.printStackTrace();                        
        }
    }
    
    /**
     * Must run on the thread that ends up in Looper.loop: createSystemContext prepares the main
     * looper on the calling thread, the Handler created next binds to it, and the final
     * Looper.loop blocks here to run the overlay runnables.
     */
    private void run(String[] args) {
        initReflection();
        
        context = createSystemContext();
        if (context != null) {
            handler = new Handler();
            taskCleaner = new TaskCleaner();
            
            // Each argument is key=value, and the substring offset is the key length plus one, so
            // "age=24" gives substring(4) "24" and maxAge 24. Boolean options are true only for
            // exactly "1", unknown keys are ignored, and a number option that is not numeric
            // throws NumberFormatException out of run.
            for (String arg : args) {
                if (arg.startsWith("age=")) {
                    maxAge = Long.parseLong(arg.substring(4), 10);
                } else if (arg.startsWith("entries=")) {
                    maxEntries = Long.parseLong(arg.substring(8), 10);
                } else if (arg.startsWith("googleSearches=")) {
                    maxGoogleSearches = Long.parseLong(arg.substring(15), 10);
                } else if (arg.startsWith("banSettings=")) {
                    banSettings = arg.substring(12).equals("1");
                } else if (arg.startsWith("removeStaleTasks=")) {
                    removeStaleTasks = arg.substring(17).equals("1");
                } else if (arg.startsWith("removeStaleDocuments=")) {
                    removeStaleDocuments = arg.substring(21).equals("1");
                } else if (arg.startsWith("clearAll=")) {
                    clearAll = arg.substring(9).equals("1");
                }
            }
            
            // The helper threads start before the startup scan; because TaskCleaner.scan is
            // synchronized, a scan from them cannot overlap it.
            periodicThread = new PeriodicScanThread();
            periodicThread.start();
            
            pingThread = new PingThread();
            pingThread.start();
            
            socketThread = new SocketThread();
            socketThread.start();

            Logger.log("SCAN: STARTUP AGE:%d ENTRIES:%d SEARCHES:%d BAN_SETTINGS:%d REMOVE_STALE_TASKS:%d REMOVE_STALE_DOCUMENTS:%d", maxAge, maxEntries, maxGoogleSearches, (banSettings ? 1 : 0), (removeStaleTasks ? 1 : 0), (removeStaleDocuments ? 1 : 0));
            taskCleaner.scan();
            
            // Keeps a logcat process on the events buffer running and hands its lines to a
            // listener on its own handler thread; scans are debounced on that thread, while
            // overlay changes are posted to the main handler.
            logcatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final HandlerThread handlerThread = new HandlerThread("Logcat Output Handler Thread");
                    handlerThread.start();
                    final Handler logHandler = new Handler(handlerThread.getLooper());
                    while (true) {
                        final boolean stderrRetry[] = new boolean[] { false };
                        
                        Shell.Session logcatShell = new Shell.Builder().useSh().setStderrToOutput(false).setHandler(logHandler).setOnStdoutLineListener(new StreamReader.OnLineListener() {
                            @Override
                            public void onLine(String s) {
                                // A removed task leads to a rescan after 16 ms, and a paused
                                // search or settings activity to one after 1000 ms; in both cases
                                // a pending scan is cancelled first, so only the last event
                                // counts.
                                if (s.contains("wm_task_removed") || s.contains("am_wtf")) {
                                    Logger.log("LOGCAT: task killed");                               
                                    logHandler.removeCallbacks(scanRunnable);
                                    logHandler.postDelayed(scanRunnable, 16);
                                } else if (s.contains("am_pause_activity") && (s.contains("com.google.android.googlequicksearchbox") || s.contains("com.android.settings"))) {
                                    Logger.log("LOGCAT: search or settings hidden");
                                    logHandler.removeCallbacks(scanRunnable);
                                    logHandler.postDelayed(scanRunnable, 1000);
                                } else if (s.contains("am_new_intent") || s.contains("am_create_activity") || s.contains("am_restart_activity") || s.contains("am_resume_activity")) {
                                    if (s.contains("RecentsActivity") || s.contains("com.android.systemui.recents.SHOW_RECENTS")) {
                                        Logger.log("LOGCAT: recents shown");
                                        if (clearAll) {
                                            handler.removeCallbacks(showClearAllRunnable);
                                            handler.removeCallbacks(hideClearAllRunnable);
                                            handler.postDelayed(showClearAllRunnable, 16);
                                        }
                                    }
                                } else if (s.contains("am_pause_activity") && s.contains("RecentsActivity")) {
                                    Logger.log("LOGCAT: recents hidden");
                                    if (clearAll) {
                                        handler.removeCallbacks(showClearAllRunnable);
                                        handler.removeCallbacks(hideClearAllRunnable);
                                        handler.postDelayed(hideClearAllRunnable, 16);
                                    }
                                }
                            }                            
                        })
                        .setOnStderrLineListener(new StreamReader.OnLineListener() { @Override public void onLine(String line) { Logger.error("LOGCAT STDERR: [%s] - RETRY IN 30 SECONDS", line); stderrRetry[0] = true; }})
                        .addCommand("/system/bin/logcat -b events")
                        .open();

                        while (!logcatShell.waitForCommands());
                        // Once the session's commands finish, the thread ends unless the stderr
                        // listener flagged a line; in that case it waits 30 seconds and opens a
                        // new logcat session.
                        if (!stderrRetry[0]) return;
                        
                        try {
                            Thread.sleep(30000);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            logcatThread.start();
            
            // Blocks here, running messages for the main handler; "exit" is logged only if the
            // loop returns.
            Looper.loop();
            Logger.log("exit");
        }
    }
    
    /**
     * Builds the overlay on first use and adds it to the window manager once for each show; any
     * exception sets failed, which stops both fade runnables for good.
     */
    private void showClearAll() {
        if (failed) return;
        try {
            if (windowManager == null) {                    
                windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (clearAllView == null) {
                int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                clearAllView = new ImageView(context);
                clearAllView.setPadding(padding, padding, padding, padding);
                clearAllView.setClickable(true);
                clearAllView.setScaleType(ScaleType.FIT_CENTER);
                clearAllView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Clearing starts on ACTION_DOWN and runs on the main thread; if a
                            // scan holds the TaskCleaner lock, it waits for it.
                            taskCleaner.clearAllTasks();
                            return true;
                        }
                        return false;
                    }
                });
                
                // The icon is read directly from the installed APK, found by package name, because
                // the context here is the system context; if decoding gives null, the view falls
                // back to a plain white background.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("eu.chainfire.recently", 0);
                String apkPath = appInfo.sourceDir;
                ZipFile zipFile = new ZipFile(new File(apkPath));
                Bitmap image = null;
                try {
                    final InputStream stream = zipFile.getInputStream(zipFile.getEntry("res/mipmap-xxhdpi-v4/ic_clear_all.png"));
                    try {
                        image = BitmapFactory.decodeStream(stream);
                    } finally {
                        stream.close();
                    }
                } finally {
                    zipFile.close();
                }
                if (image == null) {
                    clearAllView.setBackgroundColor(Color.WHITE);
                } else {
                    clearAllView.setImageBitmap(image);
                }
            }
            if (layoutParams == null) {
                // A 72 dp square window with 8 dp padding around the icon, anchored at the bottom
                // right; FLAG_NOT_FOCUSABLE leaves key input with the window below.
                int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, context.getResources().getDisplayMetrics());
                layoutParams = new LayoutParams(
                    size, 
                    size,
                    LayoutParams.TYPE_SYSTEM_ALERT,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, 
                    PixelFormat.TRANSLUCENT
                );
                layoutParams.gravity = Gravity.CENTER | Gravity.RIGHT | Gravity.BOTTOM;
                // hidden field, only reachable through reflection
                try {
                    // ORs a fixed bit into privateFlags; if the field cannot be read or written,
                    // the params are still used without it.
                    Field privateFlags = layoutParams.getClass().getField("privateFlags");
                    int flags = privateFlags.getInt(layoutParams);
                    flags |= 0x00000010;                        
                    privateFlags.setInt(layoutParams, flags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stops the same view from being added twice while it is already attached;
            // overlayShown is set only after addView succeeds.
            if (!overlayShown) {
                if (windowManager != null && clearAllView != null && layoutParams != null) {
                    windowManager.addView(clearAllView, layoutParams);
                    overlayShown = true;
                }
            }
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }
    }

    /**
     * Removes the overlay if it is attached and clears overlayShown; an exception from removeView
     * is swallowed and leaves overlayShown unchanged.
     */
    private void hideClearAll() {
        try {
            if (overlayShown) {
                if (windowManager != null && clearAllView != null) {
                    windowManager.removeView(clearAllView);
                }
            }
            overlayShown = false;
        } catch (Exception e) {
        }
    }
    
    /**
     * Scans every 15 minutes (900,000 ms) after the startup scan; interrupting the sleep ends the
     * thread.
     */
    private class PeriodicScanThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(15 * 60 * 1000);
                } catch (InterruptedException e) {
                    break;
                }
                Logger.log("SCAN: PERIODIC");
                taskCleaner.scan();
            }
        }
    }
    
    /**
     * Every 5 minutes sends an explicit ACTION_PING broadcast to RootReceiver through the
     * reflective broadcastIntent; failures are printed and the loop goes on.
     */
    private class PingThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(5 * 60 * 1000);
                } catch (InterruptedException e) {
                    break;
                }
                Logger.log("PING");
                try {
                    Intent intent = new Intent("eu.chainfire.recently.ACTION_PING");
                    intent.setComponent(new ComponentName(RootReceiver.class.getPackage().getName(), RootReceiver.class.getName()));
                    broadcastIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }    
    
    /**
     * Keeps SOCKET_NAME bound. Each connection is accepted and closed at once with no data
     * exchanged; if binding or accepting throws, the thread waits 2.5 seconds and binds again.
     */
    private class SocketThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    LocalServerSocket socket = new LocalServerSocket(SOCKET_NAME);
                    while (true) {
                        LocalSocket sock = socket.accept();
                        Logger.log("Socket accepted");
                        sock.close();
                    }
                } catch (Exception e) {
                    Logger.log("Socket error [%s]", e.getMessage());
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                }
            }
        }        
    }
    
    @SuppressLint("NewApi")
    private class TaskCleaner {
        private Method getRecentTasksMethod = null;
        private Method removeTaskMethod = null;
        private Class<?> recentTaskInfoClass = null;
        private Field lastActiveTimeField = null;
        private Method getListMethod = null;        
        /**
         * Set only when every lookup in loadMethods succeeded; scan and clearAllTasks do nothing
         * while it is false.
         */
        private boolean methodsLoaded = false;
        /**
         * Task that scan never removes, picked from the fetched list before sorting and reset to
         * null at the start of each fetch.
         */
        private RecentTaskInfo currentTask = null;
        
        public TaskCleaner() {
            loadMethods();
        }
        
        /**
         * Chooses the removeTask overload by SDK: below LOLLIPOP_MR1 it takes a second int, the
         * mode from removeTaskById; from then on it takes only the persistent id.
         */
        private void loadMethods() {
            try {
                getRecentTasksMethod = activityManagerService.getClass().getMethod("getRecentTasks", int.class, int.class, int.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    removeTaskMethod = activityManagerService.getClass().getMethod("removeTask", int.class, int.class);
                } else {
                    removeTaskMethod = activityManagerService.getClass().getMethod("removeTask", int.class);
                }
                recentTaskInfoClass = Class.forName("android.app.ActivityManager$RecentTaskInfo");
                lastActiveTimeField = recentTaskInfoClass.getField("lastActiveTime");
                methodsLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * mode is 1 only for a non-document task whose id is 0 or more, so id 7 without
         * useDocumentPath gives 1 and id -1 gives 0; mode is passed only below LOLLIPOP_MR1.
         * Returns false only when the reflective call throws one of the two caught exceptions.
         */
        private boolean removeTaskById(int persistentId, int id, boolean useDocumentPath) {
            boolean res = true;
            int mode = (!useDocumentPath && id > -1 ? 1 : 0);
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    removeTaskMethod.invoke(activityManagerService, persistentId, mode);
                } else {
                    removeTaskMethod.invoke(activityManagerService, persistentId);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                res = false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                res = false;
            }
            return res;
        }
        
        /**
         * Asks the service for up to 1024 recent tasks, excluded ones included, and unwraps a
         * ParceledListSlice result through its getList; returns null on a reflective failure.
         * currentTask is cleared first, so a failed fetch does not leave one from an earlier list.
         */
        private List<ActivityManager.RecentTaskInfo> fetchRecentTasks() {
            findCurrentTask(null);
            try {                
                Object rawRes = getRecentTasksMethod.invoke(
                        activityManagerService,
                        1024,
                        ActivityManager.RECENT_WITH_EXCLUDED,
                        -2
                    );
                if (rawRes.getClass().getSimpleName().equals("ParceledListSlice")) {
                    if (getListMethod == null) {
                        try {
                            getListMethod = rawRes.getClass().getMethod("getList");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    rawRes = getListMethod.invoke(rawRes);
                }
                
                @SuppressWarnings("unchecked") List<RecentTaskInfo> list = (List<ActivityManager.RecentTaskInfo>)rawRes;
                
                findCurrentTask(list);
                return list;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        /**
         * A task is visible unless its base intent carries FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS.
         */
        private boolean isVisibleTask(RecentTaskInfo t) {
            return (t.baseIntent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS; 
        }
        
        private boolean isDocumentTask(RecentTaskInfo t) {
            return (t.baseIntent.getFlags() & /* 0x00080000 */ Intent.FLAG_ACTIVITY_NEW_DOCUMENT) == /* 0x00080000 */ Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        }
        
        /**
         * Matches tasks whose component belongs to this app's package, which clearAllTasks leaves
         * in place.
         */
        private boolean isOwnTask(RecentTaskInfo t) {
            ComponentName comp = getComponent(t);
            if (comp != null) {
                return comp.getPackageName().equals("eu.chainfire.recently");
            }            
            return false;
        }
        
        private boolean isHomeTask(RecentTaskInfo t) {
            return t.baseIntent.hasCategory(Intent.CATEGORY_HOME);
        }
        
        /**
         * Matches components whose class name contains both the systemui package and
         * RecentsActivity, so isRemovable always rejects the recents screen itself.
         */
        private boolean isRecentsActivity(RecentTaskInfo t) {
            ComponentName comp = getComponent(t);
            if (comp != null) {
                return comp.getClassName().contains("com.android.systemui") && comp.getClassName().contains("RecentsActivity");
            }            
            return false;
        }
        
        /**
         * A negative id marks a task with no live instance; only such tasks pass isRemovable
         * unless ignoreValid is set.
         */
        private boolean isValidTask(RecentTaskInfo t) {
            return (t.id >= 0);
        }
        
        /**
         * Uses the base intent's component and falls back to origActivity; returns null when
         * neither is set.
         */
        private ComponentName getComponent(RecentTaskInfo t) {
            return (t.baseIntent.getComponent() != null ? t.baseIntent.getComponent() : t.origActivity);
        }
        
        private void logRemoval(long now, RecentTaskInfo t, String reason) {
        }
        
        /**
         * Any read failure yields 0, which getAge turns into an age of 0, so such a task never
         * expires by a real age limit.
         */
        private long getLastActiveTime(RecentTaskInfo t) {
            try {
                return lastActiveTimeField.getLong(t);
            } catch (Exception e) {
            }
            return 0L;
        }
        
        private long getAge(long now, RecentTaskInfo t) {
            long lastActiveTime = getLastActiveTime(t);
            if (lastActiveTime != 0) {
                return now - lastActiveTime;
            } else {
                return 0;
            }
        }
        
        /**
         * Passes isDocumentTask as useDocumentPath, so below LOLLIPOP_MR1 document tasks are
         * removed with mode 0.
         */
        private void removeTask(long now, RecentTaskInfo t) {
            boolean isDocument = isDocumentTask(t);
            logRemoval(now, t, "Removing");
            removeTaskById(t.persistentId, t.id, isDocument);
        }
        
        /**
         * currentTask becomes the first task, in the list's order, that is visible or home and has
         * an id of 0 or more; with no match or a null list it stays null.
         */
        private void findCurrentTask(List<RecentTaskInfo> tasks) {
            currentTask = null;
            if (tasks != null) {
                Iterator<RecentTaskInfo> it = tasks.iterator();
                while (it.hasNext()) {
                    RecentTaskInfo t = it.next();
                    if (isVisibleTask(t) || isHomeTask(t)) {                        
                        if (isValidTask(t)) {
                            currentTask = t;
                            break;
                        }
                    }
                }
            }
        }
        
        /**
         * Removable means not currentTask, not home, not the recents activity, and either a
         * negative id or ignoreValid set; a live task with id 5 is removable only when ignoreValid
         * is true.
         */
        private boolean isRemovable(RecentTaskInfo t, boolean ignoreValid) {
            return (t != currentTask) && !isHomeTask(t) && (!isValidTask(t) || ignoreValid) && !isRecentsActivity(t);
        }
        
        private boolean isExpired(long now, RecentTaskInfo t) {
            // ignoreValid lets tasks with live ids (id >= 0) expire by age too. It applies only for
            // a real age limit (1..998) and only to the task kinds that are enabled.
            boolean ignoreValid = (maxAge > 0L) && (maxAge < 999L) && ((removeStaleTasks && !isDocumentTask(t)) || (removeStaleDocuments && isDocumentTask(t)));
            // For a removable task, maxAge 24 gives a limit of 24 × 60 × 60 × 1000 = 86,400,000
            // ms, so one last active 25 hours ago expires; maxAge 0 expires every removable task
            // whatever its age, and 999 expires none.
            if (isRemovable(t, ignoreValid)) {
                if (maxAge == 0L) {
                    return true;
                } else if (maxAge == 999L) {
                    return false;
                } else {
                    if (getAge(now, t) > (maxAge * 60L * 60L * 1000L)) {
                        return true;
                    }
                }                
            }
            return false;
        }
        
        /**
         * Uses isRemovable without the live-id override, so only tasks with a negative id qualify.
         */
        private boolean isDisposable(RecentTaskInfo t) {
            return isRemovable(t, false);
        }
        
        /**
         * Fetches, sorts, then makes four passes in order: bans, age expiry, the entry limit, and
         * removal of disposable tasks hidden from recents. Each removal also takes the entry out
         * of the local list, so later passes see only what is left.
         */
        public synchronized void scan() {
            if (!methodsLoaded) return;
            final long now = System.currentTimeMillis();
            List<RecentTaskInfo> tasks = fetchRecentTasks();
            Logger.log("SCAN: ENTRIES:%d", (tasks == null ? 0 : tasks.size()));
            if (tasks == null) return;
            @SuppressLint("InlineApi")
            Comparator<RecentTaskInfo> c = new Comparator<RecentTaskInfo>() {
                @Override
                public int compare(RecentTaskInfo lhs, RecentTaskInfo rhs) {
                    // Tasks with a live id sort first, and newest first within each group by age.
                    if ((lhs.id >= 0 && rhs.id >= 0) || (lhs.id < 0 && rhs.id < 0)) {
                        return Long.compare(getAge(now, lhs), getAge(now, rhs));
                    } else if (lhs.id >= 0) {
                        return -1;
                    } else if (rhs.id >= 0) {
                        return 1;
                    }
                    return 0;
                }
            };
            // currentTask was picked by the service's order before this sort; after it, the oldest
            // tasks with a negative id sit at the end, where the backward passes start.
            Collections.sort(tasks, c);
            
            // Walks forward in sorted order counting search-app tasks; once the count exceeds
            // maxGoogleSearches + 1, further removable ones go, so with 2 the fourth and later are
            // removed, and non-removable ones still add to the count. Settings tasks go whenever
            // banSettings is set.
            int googleCount = 0;
            for (int taski = 0; taski < tasks.size(); ) {
                RecentTaskInfo t = tasks.get(taski);
                boolean removed = false;
                ComponentName comp = getComponent(t);
                if (comp != null) {
                    boolean isGoogle = comp.getPackageName().equals("com.google.android.googlequicksearchbox");
                    if (isGoogle) googleCount++;
                    if (isRemovable(t, true)) {
                        if ((isGoogle && (googleCount > (maxGoogleSearches + 1L))) ||
                            (banSettings && comp.getPackageName().equals("com.android.settings"))) {
                            logRemoval(now, tasks.get(taski), "Ban");
                            removeTask(now, t);
                            tasks.remove(taski);
                            removed = true;
                        }
                    }
                }
                // The index moves on only when nothing was removed, because a removal shifts the
                // next task into the same slot.
                if (!removed) taski++;
            }
            
            if (maxAge < 999L) {
                // Runs backward so that removing an entry does not shift tasks not yet visited.
                for (int taski = tasks.size() - 1; taski >= 0; taski--) {
                    RecentTaskInfo t = tasks.get(taski);
                    if (isExpired(now, t)) {
                        logRemoval(now, t, "Old");
                        removeTask(now, t);
                        tasks.remove(taski);
                    }
                }
            }
            
            // Finds the index just after the maxEntries-th visible task and removes disposable
            // tasks from there to the end; maxEntries 3 with visible tasks at indices 0, 2 and 3
            // gives endi 4. With maxEntries 0, or fewer visible tasks than that, endi stays -1 and
            // nothing is removed.
            if (maxEntries < 999L) {
                int count = 0;
                int endi = -1;
                for (int taski = 0; taski < tasks.size(); taski++) {
                    RecentTaskInfo t = tasks.get(taski);
                    if (isVisibleTask(t)) {
                        count++;
                        if (count == maxEntries) {
                            endi = taski + 1;
                            break;
                        }
                    }
                }
                if (endi >= 0) {
                    for (int taski = tasks.size() - 1; taski >= endi; taski--) {
                        RecentTaskInfo t = tasks.get(taski);
                        if (isDisposable(t)) {
                            logRemoval(now, t, ">Max");
                            removeTask(now, t);
                            tasks.remove(taski);
                        }
                    }
                }
            }

            // Removes every disposable task that is excluded from recents, whatever the limits
            // are.
            for (int taski = tasks.size() - 1; taski >= 0; taski--) {
                RecentTaskInfo t = tasks.get(taski);
                if (isDisposable(t) && !isVisibleTask(t)) {
                    logRemoval(now, t, "!Vis");
                    removeTask(now, t);
                    tasks.remove(taski);
                }
            }
        }

        /**
         * Removes every fetched task except home tasks and this app's own, including currentTask
         * and tasks with live ids; it always passes useDocumentPath false and leaves the local
         * list unchanged.
         */
        public synchronized void clearAllTasks() {
            if (!methodsLoaded) return;
            final long now = System.currentTimeMillis();
            final List<RecentTaskInfo> tasks = fetchRecentTasks();
            Logger.log("CLEAR: ENTRIES:%d", (tasks != null ? tasks.size() : 0));
            if (tasks == null) return;
            for (int taski = tasks.size() - 1; taski >= 0; taski--) {
                RecentTaskInfo t = tasks.get(taski);
                if (!isHomeTask(t) && !isOwnTask(t)) {
                    logRemoval(now, t, "Removing");
                    removeTaskById(t.persistentId, t.id, false);
                }
            }
        }
    }
    
    /**
     * Prepares the main looper on the calling thread, creates an ActivityThread with systemMain
     * and returns its system context, or prints the failure and returns null.
     */
    private Context createSystemContext() {
        try {
            // The main looper has to be prepared before systemMain, and Looper.loop in run
            // depends on it.
            Looper.prepareMainLooper();
            
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method systemMain = activityThreadClass.getMethod("systemMain");
            Object activityThread = systemMain.invoke(null);
            Method getSystemContext = activityThreadClass.getMethod("getSystemContext");
            return (Context)getSystemContext.invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Entry point of the root process; the arguments are the key=value options that run parses.
     */
    public static void main(String[] args) {
        Application.initLoggingTag("RecentlyRoot");
        // The shell library logs nothing and does not warn about waits on the main thread.
        ShellDebug.setDebug(false);
        ShellDebug.setSanityChecks(false);
        new Root().run(args);
    }
}
