package org.tmatesoft.subgit.gerrit;

import java.io.IOException;

import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.b.G;

/**
 * One ref's update on the wrapped ref database that runs the sync before the plain update.
 */
public class ExtendedRefUpdate {

    private final ExtendedRefDatabase refDatabase;

    private final G repositoryOptions;

    private final RefUpdate delegate;

    public ExtendedRefUpdate(ExtendedRefDatabase refDatabase, G repositoryOptions, RefUpdate delegate) {
        this.refDatabase = refDatabase;
        this.repositoryOptions = repositoryOptions;
        this.delegate = delegate;
    }

    public Repository getRepository() {
        return refDatabase.getRepository();
    }

    public G getRepositoryOptions() {
        return repositoryOptions;
    }

    public RefUpdate getDelegate() {
        return delegate;
    }

    /**
     * Syncs the ref, then runs the plain update; a failed sync's result is returned instead.
     */
    public RefUpdate.Result update() throws IOException {
        RefUpdate.Result result = refDatabase.getPreReceive().preRefUpdate(this);
        return result != null ? result : delegate.update();
    }
}
