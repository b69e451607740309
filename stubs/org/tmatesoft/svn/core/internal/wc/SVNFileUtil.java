// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;

public class SVNFileUtil {

    /** Drops everything written to it. */
    public static final OutputStream DUMMY_OUT = OutputStream.nullOutputStream();
}
