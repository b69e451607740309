/*
 * Hooks Gerrit's lifecycle, receive-pack, pre-merge and ref-operation events to keep Git refs in
 * step with a Subversion sync installed in the repository. For a repository with the installation,
 * it swaps the repository's RefDatabase for an ExtendedRefDatabase. For one without it, any such
 * wrapper is removed again. init treats a receive pack that already has commands as a fetch and
 * runs the sync at once; when there are no commands yet, it defers the sync to a wrapping
 * pre-receive Hook. Every sync path goes through preBatchRefUpdate or preRefUpdate into
 * triggerHook, which runs ExtendedHook over the collected ref deltas. The active flag set by start
 * and stop is what ExtendedRefDatabase checks before using the hook. The cache links a receive
 * pack to its commands for the length of one sync.
 */
package org.tmatesoft.subgit.gerrit;

import com.a.a.a.d.U;
import com.a.a.a.d.a;
import com.google.gerrit.entities.BranchNameKey;
import com.google.gerrit.entities.PatchSet;
import com.google.gerrit.entities.Project;
import com.google.gerrit.extensions.annotations.Listen;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.config.ConfigUtil;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.CodeReviewCommit;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.ReceivePackInitializer;
import com.google.gerrit.server.git.validators.MergeValidationListener;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceiveCommand.Result;
import org.eclipse.jgit.transport.ReceivePack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.b.x;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.h.d;
import org.tmatesoft.translator.k.j;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.m.aL;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.util.g;
import org.tmatesoft.translator.util.r;
import org.tmatesoft.translator.util.y;

@Listen
@Singleton
public class PreReceive implements LifecycleListener, ReceivePackInitializer, MergeValidationListener, RefOperationValidationListener {

    private static final Logger LOG = LoggerFactory.getLogger(PreReceive.class);

    private static final String RECEIVE_SECTION = "receive";

    private static final String TIMEOUT_OPTION = "timeout";

    /**
     * One hour, 3,600,000 ms; a positive receive.timeout below this produces the warning from
     * getTimeoutWarning.
     */
    private static final long MINIMAL_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final Config config;
    private final GitRepositoryManager repositoryManager;

    /**
     * Package-visible; init registers a pack before syncing, onRefOperation skips command sets it
     * finds here, and preBatchRefUpdate removes the entry once the sync ends.
     */
    final ReceivePackCache cache;

    /**
     * Created once and passed both to loading the repository options and to the hook context.
     */
    private final r platform;

    /**
     * Starts true, so the plugin counts as active before start is called; stop sets it false, and
     * ExtendedRefDatabase then restores the original ref database on its next update request.
     */
    private final AtomicBoolean active;

    @Inject
    public PreReceive(@GerritServerConfig Config config, GitRepositoryManager repositoryManager) {
        this.config = config;
        this.repositoryManager = repositoryManager;
        this.cache = new ReceivePackCache();
        this.platform = r.h();
        this.active = new AtomicBoolean(true);
    }

    public void start() {
        LOG.info("Received plugin start event");
        active.set(true);
    }

    public void stop() {
        active.set(false);
        LOG.info("Received plugin stop event");
    }

    public boolean isActive() {
        return active.get();
    }

    @Override
    public void init(Project.NameKey projectName, ReceivePack receivePack) {
        // Each call opens its own repository handle and closes it on exit; exceptions are logged,
        // and init itself never throws them.
        try (Repository repository = repositoryManager.openRepository(projectName)) {
            // 1. Check if sync enabled

            if (!isSubGitInstalled(repository)) {
                // Without an installation, any wrapper left from an earlier injection is removed
                // before returning.
                resetRefDatabase(repository);
                return;
            }

            // 2. Inject reference database

            injectRefDatabase(repository);

            // A receive pack that already has commands is handled as a fetch and synced now, after
            // being registered in the cache; one with no commands is a push, so its existing
            // pre-receive hook is wrapped and the sync runs later inside that hook.
            if (isInitialized(receivePack)) {
                // in case receive pack is fully initialized, then it is fetch request and we can safely sync repository
                cache.add(receivePack, null);

                // 3. Sync repository

                handleFetchRequest(receivePack, receivePack.getAllCommands());

                // 4. Forbid access to Subversion namespace
                filterSvnNamespace(receivePack.getAllCommands());

            } else {
                // receive pack is not fully initialized, it is push request, do not sync repository
                // initialize later within pre-receive hook
                receivePack.setPreReceiveHook(new Hook(this, receivePack.getPreReceiveHook()));
                return;
            }
        } catch (RepositoryNotFoundException e) {
            // Caught before IOException because it is a subclass of it; both cases are only
            // logged.
            LOG.error("Failed to locate repository '{}'", projectName.get());
        } catch (IOException e) {
            LOG.error("Failed to initialize a receive pack", e);
        }
    }

    /**
     * An empty command list or any Throwable from reading it gives false, which init treats as a
     * push.
     */
    private boolean isInitialized(ReceivePack receivePack) {
        try {
            return !receivePack.getAllCommands().isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs before Gerrit merges a change and brings the wrapper in line with whether the
     * repository has an installation, without syncing anything.
     */
    public void onPreMerge(Repository repository, CodeReviewCommit.CodeReviewRevWalk rw, CodeReviewCommit mergeTip, ProjectState destProject, BranchNameKey destBranch, PatchSet.Id patchSetId, IdentifiedUser caller) {
        if (isSubGitInstalled(repository)) {
            // install ref database
            injectRefDatabase(repository);
        } else {
            resetRefDatabase(repository);
        }
    }

    @Override
    public List onRefOperation(RefReceivedEvent event) {
        // The single command is wrapped in a set so the cache can be searched with the same key
        // type that preBatchRefUpdate uses.
        Set commands = Collections.singleton(event.command);

        // Both return paths give an empty list, so this listener never reports a validation
        // message; its only effect is the sync and the command results it sets.
        if (cache.get(commands) != null) {
            // already processed
            return Collections.emptyList();
        }

        try (Repository repository = repositoryManager.openRepository(event.getProjectNameKey())) {
            if (isSubGitInstalled(repository)) {
                G options = loadRepositoryOptions(repository.getDirectory());
                if (options != null) {
                    // No receive pack is known here, so console output is discarded.
                    preBatchRefUpdate(repository, options, null, commands);
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to locate repository '{}'", event.getProjectNameKey());
        }

        return Collections.emptyList();

    }

    private void injectRefDatabase(Repository repository) {
        try {
            doInjectRefDatabase(repository);
        } catch (Throwable e) {
            LOG.error("Failed to inject ref database into repository instance of " + repository.getDirectory(), e);
        }
    }

    /**
     * Locks the Repository object, the same monitor as ExtendedRefDatabase.resetRepository, so
     * checking and replacing the ref database is one step.
     */
    private void doInjectRefDatabase(Repository repository) {
        synchronized (repository) {
            RefDatabase refDatabase = repository.getRefDatabase();

            // prevent recursion
            if (refDatabase instanceof ExtendedRefDatabase) {
                ExtendedRefDatabase extendedRefDatabase = (ExtendedRefDatabase) refDatabase;
                // Only a wrapper owned by this instance stops the injection; a wrapper owned by
                // another PreReceive becomes the delegate of the new one, so wrappers can nest.
                if (this == extendedRefDatabase.getPreReceive()) {
                    // already injected
                    return;
                }
            }

            ExtendedRefDatabase extendedRefDatabase = new ExtendedRefDatabase(repository, refDatabase, this);
            ReflectionUtil.setField(repository, extendedRefDatabase, "refs", "refdb");
        }
    }

    private void resetRefDatabase(Repository repository) {
        try {
            doResetRefDatabase(repository);
        } catch (Throwable e) {
            LOG.error("Failed to reset ref database in repository instance of " + repository.getDirectory(), e);
        }
    }

    /**
     * Takes no lock itself; ExtendedRefDatabase.resetRepository locks the repository before
     * writing the field.
     */
    private void doResetRefDatabase(Repository repository) {
        RefDatabase refDatabase = repository.getRefDatabase();

        if (refDatabase instanceof ExtendedRefDatabase) {
            ExtendedRefDatabase extendedRefDatabase = (ExtendedRefDatabase) refDatabase;
            extendedRefDatabase.resetRepository();
        }
    }

    /**
     * False for a repository without a directory and for any failure during detection, so
     * detection errors disable syncing for that repository.
     */
    private boolean isSubGitInstalled(Repository repository) {
        try {
            File repositoryDir = repository.getDirectory();
            if (repositoryDir == null) {
                // unusual case, e.g. in-memory repository
                return false;
            }

            c subgitContext = c.a(repositoryDir);
            return g.h(subgitContext.e());
        } catch (Throwable e) {
            LOG.error("Failed to detect SubGit installation for repository " + repository.getDirectory(), e);
            return false;
        }
    }

    /**
     * Whether this is a fetch is decided from all commands of the pack, while the sync and result
     * marking apply to the commands passed in.
     */
    final void handleFetchRequest(ReceivePack receivePack, Collection commands) {
        if (!TsRefUtil.isFetch(receivePack.getAllCommands())) {
            // not a fetch request
            return;
        }

        LOG.info("Received sync request");

        G options = loadRepositoryOptions(receivePack.getRepository().getDirectory());

        if (options != null) {
            preBatchRefUpdate(receivePack.getRepository(), options, receivePack, commands);

            // Once the sync has run with loaded options, every command it did not reject is marked
            // OK. Without options, results stay as they were.
            for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
                if (command.getResult() == Result.NOT_ATTEMPTED) {
                    command.setResult(Result.OK);
                }
            }
        }
    }

    /**
     * Overwrites the result of each matching command, including one that was already processed.
     */
    final void filterSvnNamespace(Collection commands) {
        for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
            if (TsRefUtil.fromSvnNamespace(command)) {
                LOG.info("Reject " + command + ": access forbidden to refs/svn/* namespace");
                command.setResult(Result.REJECTED_OTHER_REASON, "rejected by " + y.p().a());
            }
        }
    }

    @Nullable
    public G loadRepositoryOptions(@NotNull File repositoryDir) {
        try {
            c subgitContext = c.b(repositoryDir);
            return subgitContext.b(platform).G();
        } catch (Throwable e) {
            LOG.error("Failed to load repository options at " + repositoryDir, e);
            return null;
        }
    }

    /**
     * Looks up the receive pack registered for these commands; when none is found, console output
     * is discarded and the cache removal is given null.
     */
    public void preBatchRefUpdate(@NotNull Repository repository, @NotNull G options, Collection commands) {
        preBatchRefUpdate(repository, options, cache.get(commands), commands);
    }

    private void preBatchRefUpdate(Repository repository, G options, ReceivePack receivePack, Collection commands) {
        d.a();
        // With a receive pack, messages go to its message stream through FailureProofOutputStream;
        // without one they are discarded.
        n console = createConsole(receivePack == null ? null : receivePack.getMessageOutputStream());
        try {

            // drop commands pointing to Subversion namespace
            filterSvnNamespace(commands);

            // trigger sync
            List refDeltas = TsRefUtil.collectRefDeltas(commands);
            triggerHook(repository, options, refDeltas, console);

        } catch (Throwable e) {
            // fail all otherwise not processed commands
            rejectMappedRefs(options, commands);

            d.d().a(e);
            LOG.error("SubGit pre-receive hook failed", e);
            for (String message : (List<String>) getTimeoutWarning()) {
                console.b(message);
            }
            return;
        } finally {
            // Runs on success and failure alike, so a cache entry lives only for the length of one
            // sync.
            cache.remove(receivePack);
            d.c();
        }
    }

    @Nullable
    public RefUpdate.Result preRefUpdate(@NotNull ExtendedRefUpdate refUpdate) {
        d.a();
        try {
            i refDelta = TsRefUtil.toRefDelta(refUpdate);
            n console = createConsole(SVNFileUtil.DUMMY_OUT);
            triggerHook(refUpdate.getRepository(), refUpdate.getRepositoryOptions(), Collections.singletonList(refDelta), console);
            return null;
        } catch (Throwable e) {
            d.d().a(e);
            LOG.error("SubGit pre-receive hook failed", e);
            return RefUpdate.Result.IO_FAILURE;
        } finally {
            d.c();
        }
    }

    //called from preBatchRefUpdate
    //called from preRefUpdate
    private void triggerHook(Repository repository, @NotNull G options, @NotNull List refDeltas, @NotNull n console) {
        try {

            if (refDeltas.isEmpty()) {
                // skip extra work, e.g. log
                LOG.info("Skipping SubGit pre-receive hook: no changed refs detected");
                return;
            }

            LOG.info("Triggering SubGit pre-receive hook");

            File repositoryDir = repository.getDirectory();
            j settings = new j();
            settings.b(repositoryDir.getAbsolutePath());

            org.tmatesoft.translator.k.i commandsFile = settings.d();
            b stateStorage = new b(commandsFile);

            s subgitContext = new s(console, platform);
            new ExtendedHook(subgitContext, stateStorage, options, refDeltas).execute();

            // print timeout options hint to user
            for (String message : (List<String>) getTimeoutWarning()) {
                console.b(message);
            }
        } finally {
            try {
                console.h();
            } finally {
                d.c();
            }
        }
    }

    /**
     * A null stream maps to the discard stream; the PrintStream flushes on each line, uses UTF-8,
     * and serves as both arguments of the console.
     */
    private n createConsole(@Nullable OutputStream out) {
        OutputStream _out;
        if (out == null) {
            _out = SVNFileUtil.DUMMY_OUT;
        } else {
            _out = new FailureProofOutputStream(out);
        }

        PrintStream _pout;
        try {
            _pout = new PrintStream(_out, true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never happens
            _pout = new PrintStream(_out, true);
        }

        return new n(_pout, _pout);
    }

    /**
     * Blank or whitespace-only lines become a single space, e.g. "WARNING:\n\nRun" gives
     * "WARNING:", " " and "Run".
     */
    private static List extractLines(String message) {
        List lines = new ArrayList();
        Scanner sc = new Scanner(message);
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            if ("".equals(line.trim())) {
                line = " ";
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * An unset option uses the 2-minute default, 120,000 ms, which is above 0 and below 3,600,000,
     * so it still produces the warning; 0 or a negative value, or "2 hours" (7,200,000 ms), gives
     * an empty list.
     */
    private List getTimeoutWarning() {
        if (config == null) {
            // defensively return nothing
            return Collections.emptyList();
        }

        String timeoutStr = config.getString(RECEIVE_SECTION, null, TIMEOUT_OPTION);
        long timeoutMillis = ConfigUtil.getTimeUnit(config, RECEIVE_SECTION, null, TIMEOUT_OPTION, TimeUnit.MINUTES.toMillis(2), TimeUnit.MILLISECONDS);
        if (0 < timeoutMillis && timeoutMillis < MINIMAL_TIMEOUT_MILLIS) {

            StringBuilder message = new StringBuilder();
            message.append("WARNING:\n");

            // Gives "1 hour", used in both the advice text and the suggested command.
            String minimalTimeout = TimeUnit.MILLISECONDS.toHours(MINIMAL_TIMEOUT_MILLIS) + " hour";
            if (timeoutStr == null) {
                message.append("Option ").append(RECEIVE_SECTION).append(".").append(TIMEOUT_OPTION);
                message.append(" is not set in Gerrit configuration file at <SITE_PATH>/etc/gerrit.config");
                message.append("\n");

                message.append("Please set timeout value to '0' or '").append(minimalTimeout).append("' at least.");
            } else if (timeoutMillis < MINIMAL_TIMEOUT_MILLIS) {
                message.append("Option ").append(RECEIVE_SECTION).append(".").append(TIMEOUT_OPTION);
                message.append(" set to '").append(timeoutStr).append("' in Gerrit configuration file at <SITE_PATH>/etc/gerrit.config");
                message.append("\n");

                message.append("Please set timeout value to '0' or increase it to '").append(minimalTimeout).append("' at least.");
            }

            message.append("\n");
            message.append("Run one of the following commands on Gerrit machine:");

            message.append("\n");
            message.append("\n");
            message.append("  git config -f <SITE_PATH>/etc/gerrit.config ").append(RECEIVE_SECTION).append(".").append(TIMEOUT_OPTION).append(" 0");

            message.append("\n");
            message.append("or");
            message.append("\n");
            message.append("  git config -f <SITE_PATH>/etc/gerrit.config ").append(RECEIVE_SECTION).append(".").append(TIMEOUT_OPTION).append(" '").append(minimalTimeout).append("'");

            message.append("\n");
            message.append("\n");
            message.append("and restart your Gerrit server.");

            message.append("\n");

            return extractLines(message.toString());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Commands with any result other than NOT_ATTEMPTED are left alone; without a branches
     * configuration every remaining command is rejected, otherwise only commands whose converted
     * branch name has a section are rejected, quoting that section's value.
     */
    private void rejectMappedRefs(@NotNull G options, Collection commands) {
        x translatorConfig = options.H();
        aL branchesConfig = translatorConfig == null ? null : translatorConfig.j();

        for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
            if (command.getResult() != Result.NOT_ATTEMPTED) {
                // already processed
                continue;
            }

            boolean rejectCommand;
            String svnURL;
            if (branchesConfig == null) {
                rejectCommand = true;
                svnURL = null;
            } else {
                String gitBranchName = U.b(command.getRefName());
                a branchSection = branchesConfig.a(gitBranchName);
                if (branchSection == null) {
                    rejectCommand = false;
                    svnURL = null;
                } else {
                    rejectCommand = true;
                    svnURL = branchSection.a();
                }
            }

            if (!rejectCommand) {
                continue;
            }

            String rejectMessage;
            if (svnURL != null) {
                rejectMessage = "failed to sync with '" + svnURL + "'";
            } else {
                rejectMessage = "failed to sync with subversion repository";
            }

            command.setResult(Result.REJECTED_OTHER_REASON, rejectMessage);
        }

    }

}
