// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.util;

import java.io.File;

public class g {

    /** Tells whether the file is a plain file. */
    public static boolean h(File file) {
        return file.isFile();
    }
}
