// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.k;

import java.io.File;

/** The translator's settings of one repository. */
public class j {

    private String repositoryPath;

    public void b(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    /** Returns the commands file, translator/commands in the repository directory. */
    public i d() {
        return new i(new File(repositoryPath, "translator/commands"));
    }
}
