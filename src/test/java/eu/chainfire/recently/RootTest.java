/*
 * Tests Root's task-removal rules without a device. ActivityManagerStandIn holds the recent tasks
 * and records which persistent ids get removed. run writes that object and the age, entry and
 * search limits into Root's private fields by reflection, builds Root's inner TaskCleaner, and
 * calls scan or clearAllTasks on it. task adds a task; a negative id marks it stale, and the age
 * is given in hours back from now.
 */
package eu.chainfire.recently;

import android.app.ActivityManager.RecentTaskInfo;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Root's scan rules, run by its TaskCleaner against a stand-in activity manager. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {
    /**
     * getRecentTasks ignores its arguments and returns a copy, so removals during a scan never
     * change the list being read; removeTask only records the id.
     */
    public static class ActivityManagerStandIn {
        public final List<RecentTaskInfo> tasks = new ArrayList<RecentTaskInfo>();
        public final List<Integer> removed = new ArrayList<Integer>();

        public List<RecentTaskInfo> getRecentTasks(int maxNum, int flags, int userId) {
            return new ArrayList<RecentTaskInfo>(tasks);
        }

        public void removeTask(int persistentId) {
            removed.add(persistentId);
        }
    }

    private final ActivityManagerStandIn activityManager = new ActivityManagerStandIn();
    private final Root root = new Root();

    /** Adds a task; a negative id is a stale task, with no running instance. */
    private void task(int persistentId, int id, String packageName, long hoursAgo, int flags) {
        RecentTaskInfo t = new RecentTaskInfo();
        t.persistentId = persistentId;
        t.id = id;
        t.baseIntent = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main")).addFlags(flags);
        // Long arithmetic gives the age. For example, 30 hours is 30 * 60 * 60 * 1000 = 108000000
        // ms before now.
        t.lastActiveTime = System.currentTimeMillis() - hoursAgo * 60L * 60L * 1000L;
        activityManager.tasks.add(t);
    }

    private void set(String name, Object value) throws Exception {
        // The name must match a field declared in Root, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = Root.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(root, value);
    }

    /** Runs one TaskCleaner method with the given age, entry and search limits. */
    private List<Integer> run(String method, long age, long entries, long searches) throws Exception {
        set("activityManagerService", activityManager);
        set("maxAge", age);
        set("maxEntries", entries);
        set("maxGoogleSearches", searches);
        // TaskCleaner is an inner, non-static class, so its constructor takes the enclosing Root
        // as its first parameter.
        Constructor<?> constructor = Class.forName("eu.chainfire.recently.Root$TaskCleaner").getDeclaredConstructor(Root.class);
        constructor.setAccessible(true);
        Object cleaner = constructor.newInstance(root);
        // getMethod finds only public methods, so scan and clearAllTasks must be public on
        // TaskCleaner.
        Method m = cleaner.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(cleaner);
        // Sorted so the asserts do not depend on removal order. The list carries over between
        // runs, so tests clear it when a later run should be checked on its own.
        Collections.sort(activityManager.removed);
        return activityManager.removed;
    }

    @Test
    public void bansRemoveSearchesBeyondTheCapAndSettings() throws Exception {
        task(1, 1, "com.example.current", 0, 0);
        task(11, 11, "com.google.android.googlequicksearchbox", 1, 0);
        task(12, 12, "com.google.android.googlequicksearchbox", 2, 0);
        task(13, 13, "com.google.android.googlequicksearchbox", 3, 0);
        task(20, -1, "com.android.settings", 1, 0);
        // With a search cap of 1 only task 13, the oldest search task, is removed; the stale
        // settings task 20 stays.
        assertEquals(Arrays.asList(13), run("scan", 999, 999, 1));

        activityManager.removed.clear();
        set("banSettings", true);
        // With banSettings on, the settings task 20 is removed as well.
        assertEquals(Arrays.asList(13, 20), run("scan", 999, 999, 1));
    }

    @Test
    public void ageExpiresRemovableTasks() throws Exception {
        task(1, 1, "com.example.current", 0, 0);
        task(2, 2, "com.example.live.old", 30, 0);
        task(3, 3, "com.example.live.new", 1, 0);
        task(4, -1, "com.example.stale.old", 30, 0);
        task(5, -1, "com.example.stale.new", 1, 0);
        task(6, 6, "com.example.document.old", 30, Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // With all limits at 999 nothing goes. At age 24 only the 30-hour stale task 4 goes; the
        // live task 2 and the document task 6 stay even though they are just as old.
        assertEquals(Arrays.asList(), run("scan", 999, 999, 999));
        assertEquals(Arrays.asList(4), run("scan", 24, 999, 999));
        activityManager.removed.clear();
        // At age 0 both stale tasks 4 and 5 go, while the live tasks stay whatever their age.
        assertEquals(Arrays.asList(4, 5), run("scan", 0, 999, 999));

        activityManager.removed.clear();
        set("removeStaleTasks", true);
        // With removeStaleTasks on, the 30-hour live task 2 is removed too.
        assertEquals(Arrays.asList(2, 4), run("scan", 24, 999, 999));
        activityManager.removed.clear();
        set("removeStaleTasks", false);
        set("removeStaleDocuments", true);
        // With removeStaleDocuments on, the 30-hour document task 6 is removed instead of task 2.
        assertEquals(Arrays.asList(4, 6), run("scan", 24, 999, 999));
    }

    @Test
    public void entryCapTrimsDisposableTasksAfterTheLastVisibleOne() throws Exception {
        task(1, 1, "com.example.current", 0, 0);
        task(2, 2, "com.example.second", 1, 0);
        task(3, 3, "com.example.third", 2, 0);
        task(4, -1, "com.example.stale.a", 1, 0);
        task(5, -1, "com.example.stale.b", 2, 0);
        // An entry cap of 0 removes nothing. A cap of 2 removes the stale tasks 4 and 5, while the
        // live tasks 2 and 3 stay even beyond the cap.
        assertEquals(Arrays.asList(), run("scan", 999, 0, 999));
        assertEquals(Arrays.asList(4, 5), run("scan", 999, 2, 999));
    }

    @Test
    public void hiddenStaleTasksGoWhileCurrentHomeAndRecentsStay() throws Exception {
        task(1, 1, "com.example.current", 0, 0);
        task(2, -1, "com.example.home", 1, 0);
        // Index 1 is task 2, since tasks are stored in the order they were added; index 2 below is
        // task 3.
        activityManager.tasks.get(1).baseIntent.addCategory(Intent.CATEGORY_HOME);
        task(3, -1, "com.android.systemui", 1, 0);
        activityManager.tasks.get(2).baseIntent.setClassName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");
        task(4, -1, "com.example.hidden", 1, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        task(5, 5, "com.example.hidden.live", 1, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Only the hidden stale task 4 goes, and the same holds at age 0. The stale home and
        // recents tasks stay, and so does the hidden live task 5.
        assertEquals(Arrays.asList(4), run("scan", 999, 999, 999));
        activityManager.removed.clear();
        assertEquals(Arrays.asList(4), run("scan", 0, 999, 999));
    }

    @Test
    public void clearAllKeepsHomeAndThisApp() throws Exception {
        task(1, 1, "com.example.current", 0, 0);
        task(2, -1, "com.example.home", 1, 0);
        activityManager.tasks.get(1).baseIntent.addCategory(Intent.CATEGORY_HOME);
        task(3, 3, "eu.chainfire.recently", 1, 0);
        task(4, -1, "com.example.stale", 1, 0);
        // Clear-all removes the current task 1 and the stale task 4, and keeps the home task 2 and
        // this app's own task 3.
        assertEquals(Arrays.asList(1, 4), run("clearAllTasks", 999, 999, 999));
    }
}
