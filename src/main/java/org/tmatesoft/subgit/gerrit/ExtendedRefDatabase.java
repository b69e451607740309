/*
 * Wraps an existing JGit RefDatabase and passes every read, rename and lifecycle call straight to
 * it; only update creation is intercepted. PreReceive installs this wrapper into a Repository by
 * reflection and recognises its own wrappers through getPreReceive. When the owning PreReceive
 * reports inactive, newUpdate and newBatchUpdate put the delegate back into the repository.
 * Otherwise newBatchUpdate returns an ExtendedBatchRefUpdate bound to this wrapper and the
 * repository's loaded options. Injection and restore both lock the Repository object itself.
 */
package org.tmatesoft.subgit.gerrit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.translator.b.G;

public class ExtendedRefDatabase extends RefDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(ExtendedRefDatabase.class);

    private final Repository repository;

    /**
     * The ref database that was in the repository when this wrapper was built, possibly a wrapper
     * owned by another PreReceive; resetRepository writes it back, and all forwarded calls go to
     * it.
     */
    private final RefDatabase delegate;

    /**
     * Compared by identity in PreReceive.doInjectRefDatabase to decide whether the repository
     * already carries this instance's wrapper.
     */
    private final PreReceive preReceive;

    public ExtendedRefDatabase(Repository repository, RefDatabase delegate, PreReceive preReceive) {
        this.repository = repository;
        this.delegate = delegate;
        this.preReceive = preReceive;
    }

    public Repository getRepository() {
        return repository;
    }

    public RefDatabase getDelegate() {
        return delegate;
    }

    public PreReceive getPreReceive() {
        return preReceive;
    }

    /**
     * A RuntimeException from isActive counts as inactive, so a failing check makes newUpdate and
     * newBatchUpdate restore the delegate instead of propagating.
     */
    private boolean isPluginActive() {
        try {
            return preReceive.isActive();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Locks the same Repository monitor as PreReceive.doInjectRefDatabase, so a restore and an
     * injection on one repository instance cannot interleave; both candidate field names go to
     * ReflectionUtil.setField.
     */
    public void resetRepository() {
        synchronized (repository) {
            LOG.info("Restoring original refdb for repository: " + repository.getDirectory());
            ReflectionUtil.setField(repository, getDelegate(), "refs", "refdb");
            LOG.info("Successfully restored original refdb for repository: " + repository.getDirectory());
        }
    }

    @Override
    public void create() throws IOException {
        delegate.create();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean hasVersioning() {
        return getDelegate().hasVersioning();
    }

    @Override
    public Map exactRef(String... refs) throws IOException {
        return delegate.exactRef(refs);
    }

    @Override
    public Ref firstExactRef(String... refs) throws IOException {
        return delegate.firstExactRef(refs);
    }

    @Override
    public List getRefs() throws IOException {
        return delegate.getRefs();
    }

    @Override
    public List getRefsByPrefix(String prefix) throws IOException {
        return delegate.getRefsByPrefix(prefix);
    }

    @Override
    public List getRefsByPrefix(String... prefixes) throws IOException {
        return delegate.getRefsByPrefix(prefixes);
    }

    @Override
    public Set getTipsWithSha1(ObjectId id) throws IOException {
        return delegate.getTipsWithSha1(id);
    }

    @Override
    public boolean hasRefs() throws IOException {
        return delegate.hasRefs();
    }

    @Override
    public boolean isNameConflicting(String name) throws IOException {
        return delegate.isNameConflicting(name);
    }

    @Override
    public Collection getConflictingNames(String name) throws IOException {
        return delegate.getConflictingNames(name);
    }

    @Override
    public RefUpdate newUpdate(String name, boolean detach) throws IOException {
        // The update comes from the delegate whether or not the plugin is active, so single-ref
        // updates created here never pass through the hook; the only side effect is the restore
        // below.
        RefUpdate update = delegate.newUpdate(name, detach);

        // from this point, we assume that it is safe to process non-SubGit-related refs
        if (!isPluginActive()) {
            resetRepository();
        }

        return update;
    }

    @Override
    public RefRename newRename(String fromName, String toName) throws IOException {
        return delegate.newRename(fromName, toName);
    }

    @Override
    public BatchRefUpdate newBatchUpdate() {
        if (!isPluginActive()) {
            // safe to process non-SubGit related refs
            resetRepository();
            return delegate.newBatchUpdate();
        }

        // Options are reloaded from the repository directory for every batch; null, returned on
        // any load failure, falls back to a plain delegate batch with no sync.
        G options = preReceive.loadRepositoryOptions(getRepository().getDirectory());
        if (options == null) {
            return delegate.newBatchUpdate();
        }

        // The batch keeps this wrapper, the loaded options and the owning PreReceive.
        return new ExtendedBatchRefUpdate(this, options, preReceive);
    }

    @Override
    public boolean performsAtomicTransactions() {
        return delegate.performsAtomicTransactions();
    }

    @Override
    public Ref exactRef(String name) throws IOException {
        return delegate.exactRef(name);
    }

    @Override
    public Map getRefs(String prefix) throws IOException {
        return delegate.getRefs(prefix);
    }

    @Override
    public List getAdditionalRefs() throws IOException {
        return delegate.getAdditionalRefs();
    }

    @Override
    public Ref peel(Ref ref) throws IOException {
        return delegate.peel(ref);
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }
}
