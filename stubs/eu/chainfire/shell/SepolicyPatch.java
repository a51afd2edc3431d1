/*
 * Replacement for the SELinux policy helper of the maker's shell library, which is not served:
 * written from its callers only.
 */
package eu.chainfire.shell;

import java.util.ArrayList;
import java.util.List;

public abstract class SepolicyPatch {
    /** The policy rules to apply. */
    protected abstract String[] getRules();

    /**
     * Applies the rules to the live policy through a root shell and the device's policy tool.
     * Where there is no such tool, the commands fail and nothing changes.
     */
    public void apply() {
        List<String> commands = new ArrayList<String>();
        for (String rule : getRules()) {
            commands.add(ShellEnvironment.format("magiskpolicy --live \"%s\"", rule));
        }
        Shell.Session shell = new Shell.Builder().useRoot().open();
        shell.addCommand(commands);
        shell.waitForCommands();
        shell.close();
    }
}
