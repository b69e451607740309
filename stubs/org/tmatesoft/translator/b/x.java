// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.b;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.translator.m.aL;

/** The [svn] part of the translator config. */
public class x {

    private final Config config;

    public x(Config config) {
        this.config = config;
    }

    /** Returns the branch mapping, or null without [branch] sections. */
    public aL j() {
        return config.getSubsections("branch").isEmpty() ? null : new aL(config);
    }
}
