// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.util;

/** The platform the translator runs on. */
public class r {

    public static r h() {
        return new r();
    }
}
