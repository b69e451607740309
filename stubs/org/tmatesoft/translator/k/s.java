// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.k;

import org.tmatesoft.translator.util.r;

/** The context of one sync. */
public class s {

    private final n console;

    public s(n console, r platform) {
        this.console = console;
    }

    public n a() {
        return console;
    }
}
