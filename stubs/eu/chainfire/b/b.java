/*
 * Replacement for the SELinux policy helper of the maker's shell library, which is not served:
 * written from its callers only.
 */
package eu.chainfire.b;

import java.util.ArrayList;
import java.util.List;

public abstract class b {
    /** The policy rules to apply. */
    protected abstract String[] a();

    /**
     * Applies the rules to the live policy through a root shell and the device's policy tool.
     * Where there is no such tool, the commands fail and nothing changes.
     */
    public void d() {
        List<String> commands = new ArrayList<String>();
        for (String rule : a()) {
            commands.add(g.a("magiskpolicy --live \"%s\"", rule));
        }
        eu.chainfire.b.c.c_2 shell = new eu.chainfire.b.c.a().b().c();
        shell.a(commands);
        shell.e();
        shell.a();
    }
}
