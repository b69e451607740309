// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.util;

/** The translator's identity. */
public class y {

    public static y p() {
        return new y();
    }

    /** Returns the translator's name. */
    public String a() {
        return "svn-translator";
    }
}
