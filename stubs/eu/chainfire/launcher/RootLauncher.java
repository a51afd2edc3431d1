/*
 * Replacement for the maker's root launcher, which is not served: written from its callers only.
 * Builds the shell line that runs a class of this app's APK under app_process.
 */
package eu.chainfire.launcher;

import android.content.Context;

import java.io.File;
import java.util.List;

public class RootLauncher {
    /** The device's app_process. */
    public static String getAppProcess() {
        return "/system/bin/app_process";
    }

    /**
     * Returns the path the launch line runs; commands that ready it go into commands. The
     * device's app_process runs as it is, so nothing is added.
     */
    public static String getStartScript(String appProcess, List<String> commands, List<String> dirs, String name) {
        return appProcess;
    }

    /** The line that runs clazz.main(params) from this app's APK, as process niceName. */
    public static String getLaunchLine(Context context, Class<?> clazz, String appProcess, String[] params, String niceName) {
        StringBuilder line = new StringBuilder();
        line.append("CLASSPATH=").append(context.getPackageCodePath()).append(' ')
                .append(appProcess).append(" /system/bin --nice-name=").append(niceName)
                .append(' ').append(clazz.getName());
        for (String param : params) {
            line.append(' ').append(param);
        }
        return line.toString();
    }

    /** Path of this app's native library lib[name].so, or fallback where there is none. */
    public static String getNativeLibrary(Context context, String name, String fallback) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        if (dir != null) {
            File lib = new File(dir, "lib" + name + ".so");
            if (lib.exists()) return lib.getAbsolutePath();
        }
        return fallback;
    }
}
