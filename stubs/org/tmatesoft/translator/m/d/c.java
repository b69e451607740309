// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.m.d;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.util.r;

/** The translator's place in a repository directory. */
public class c {

    private final File repositoryDir;

    private c(File repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    public static c a(File repositoryDir) {
        return new c(repositoryDir);
    }

    public static c b(File repositoryDir) {
        return new c(repositoryDir);
    }

    /** Returns the config file, translator/config, whose presence means installed. */
    public File e() {
        return new File(repositoryDir, "translator/config");
    }

    public c b(r platform) {
        return this;
    }

    /** Loads the config file into the repository options. */
    public G G() throws IOException, ConfigInvalidException {
        FileBasedConfig config = new FileBasedConfig(e(), FS.DETECTED);
        config.load();
        return new G(config);
    }
}
