// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.m;

import org.eclipse.jgit.lib.Config;

/** The branch mapping: one [branch "NAME"] url a mapped branch. */
public class aL {

    private final Config config;

    public aL(Config config) {
        this.config = config;
    }

    /** Returns the section of the named branch, or null when the branch is not mapped. */
    public com.a.a.a.d.a a(String branchName) {
        String url = config.getString("branch", branchName, "url");
        return url == null ? null : new com.a.a.a.d.a(url);
    }
}
