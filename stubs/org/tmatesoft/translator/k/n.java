// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.k;

import java.io.PrintStream;

/** The console: lines for the client. */
public class n {

    private final PrintStream out;
    private final PrintStream err;

    public n(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public void b(String line) {
        out.println(line);
    }

    /** Flushes the output at the end. */
    public void h() {
        out.flush();
        err.flush();
    }
}
