// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package com.a.a.a.d;

import org.eclipse.jgit.lib.Repository;

public class U {

    /** Gives the short branch name of a ref: refs/heads/master gives master. */
    public static String b(String refName) {
        return Repository.shortenRefName(refName);
    }
}
