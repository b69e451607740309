package org.tmatesoft.subgit.gerrit;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.b.G;

/**
 * A batch update on the wrapped ref database that runs the sync before any ref changes.
 */
public class ExtendedBatchRefUpdate extends BatchRefUpdate {

    private final ExtendedRefDatabase refDatabase;

    private final G repositoryOptions;

    private final PreReceive preReceive;

    public ExtendedBatchRefUpdate(ExtendedRefDatabase refDatabase, G repositoryOptions, PreReceive preReceive) {
        super(refDatabase.getDelegate());
        this.refDatabase = refDatabase;
        this.repositoryOptions = repositoryOptions;
        this.preReceive = preReceive;
    }

    /**
     * Syncs the commands first, then applies those that are still not attempted.
     */
    @Override
    public void execute(RevWalk walk, ProgressMonitor monitor, List<String> options) throws IOException {
        preReceive.preBatchRefUpdate(refDatabase.getRepository(), repositoryOptions, getCommands());
        super.execute(walk, monitor, options);
    }
}
