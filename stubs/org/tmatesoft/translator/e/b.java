// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.e;

/** The state storage: records each synced ref delta in the commands file. */
public class b {

    private final org.tmatesoft.translator.k.i commandsFile;

    public b(org.tmatesoft.translator.k.i commandsFile) {
        this.commandsFile = commandsFile;
    }

    public void a(i refDelta) {
        commandsFile.a(refDelta.toString());
    }
}
