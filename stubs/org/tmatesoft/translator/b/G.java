// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.b;

import org.eclipse.jgit.lib.Config;

/** The repository options loaded from translator/config. */
public class G {

    private final Config config;

    public G(Config config) {
        this.config = config;
    }

    /** Returns the translator section, or null without an [svn] url. */
    public x H() {
        return config.getString("svn", null, "url") == null ? null : new x(config);
    }
}
