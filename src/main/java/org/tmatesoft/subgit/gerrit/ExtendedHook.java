package org.tmatesoft.subgit.gerrit;

import java.io.File;
import java.net.URI;
import java.util.List;

import com.a.a.a.d.U;
import com.a.a.a.d.a;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.b.x;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.m.aL;

/**
 * The translator's pre-receive sync of the given ref deltas.
 */
public class ExtendedHook {

    private static final Logger LOG = LoggerFactory.getLogger(ExtendedHook.class);

    private final s context;

    private final b stateStorage;

    private final G options;

    private final List refDeltas;

    public ExtendedHook(s context, b stateStorage, G options, List refDeltas) {
        this.context = context;
        this.stateStorage = stateStorage;
        this.options = options;
        this.refDeltas = refDeltas;
    }

    /**
     * Syncs each delta on a mapped branch: records it in the commands file and tells the console.
     * Throws when no Subversion repository is configured or a branch's directory is missing;
     * deltas on unmapped branches are left alone.
     */
    public void execute() {
        x translatorConfig = options.H();
        if (translatorConfig == null) {
            throw new IllegalStateException("No subversion repository is configured");
        }
        aL branchesConfig = translatorConfig.j();
        for (i refDelta : (List<i>) refDeltas) {
            a branchSection = branchesConfig == null ? null : branchesConfig.a(U.b(refDelta.a()));
            if (branchSection == null) {
                continue;
            }
            String svnURL = branchSection.a();
            if (!new File(URI.create(svnURL)).isDirectory()) {
                throw new IllegalStateException("Failed to sync with '" + svnURL + "': repository not found");
            }
            stateStorage.a(refDelta);
            LOG.info("Synced " + refDelta);
            context.a().b("Synced " + refDelta.a() + " with '" + svnURL + "'");
        }
    }
}
