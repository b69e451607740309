/*
 * Drives PreReceive end to end over a real on-disk repository. Its translator/config maps master
 * to an existing trunk directory and gone to a directory that is never created. setUp builds the
 * repository, one commit, a GitRepositoryManager that always hands out that repository, and a
 * ReceivePack that writes messages into the in-memory client buffer and takes its commands from
 * packCommands. push mimics a receive: init, then the pack's pre-receive hook, which ends in a
 * batch update on whatever ref database the repository holds at that moment. Each test then checks
 * command results, refs, the synced lines in translator/commands and the text sent to the client.
 */
package org.tmatesoft.subgit.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gerrit.entities.Project;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.GitRepositoryManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;
import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceiveCommand.Result;
import org.eclipse.jgit.transport.ReceivePack;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives PreReceive as Gerrit does, over a real repository with the translator stand-in. */
public class PreReceiveTest {

    private static final Project.NameKey PROJECT = Project.nameKey("demo");

    /**
     * Old id of every create command; its name is the first field of the synced line for a new
     * ref.
     */
    private static final ObjectId ZERO = ObjectId.zeroId();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Server config handed to PreReceive; the timeout test changes receive.timeout in it between
     * pushes.
     */
    private final Config config = new Config();
    private final ByteArrayOutputStream client = new ByteArrayOutputStream();
    /**
     * Shared by getAllCommands and push, so results that hooks set on these commands show up in
     * what push returns.
     */
    private final List<ReceiveCommand> packCommands = new ArrayList<>();
    private Repository repository;
    private File svn;
    private ObjectId commit;
    private PreReceive preReceive;
    private ReceivePack receivePack;

    @Before
    public void setUp() throws Exception {
        repository = new FileRepositoryBuilder().setGitDir(tmp.newFolder("demo.git")).build();
        // A bare repository, so translator/config and translator/commands sit directly in the git
        // directory.
        repository.create(true);
        svn = tmp.newFolder("svn");
        // Only trunk is created, so a sync of refs/heads/gone fails because its directory is
        // missing.
        new File(svn, "trunk").mkdir();
        // The [svn] url lets the options yield a translator section, and the two branch sections
        // give master and gone a mapping; any other branch stays unmapped.
        installTranslator("[svn]\nurl = " + url("") + "\n[branch \"master\"]\nurl = " + url("trunk")
                + "\n[branch \"gone\"]\nurl = " + url("gone") + "\n");
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(new TreeFormatter().insertTo(inserter));
            builder.setAuthor(new PersonIdent("a", "a@b"));
            builder.setCommitter(new PersonIdent("a", "a@b"));
            commit = inserter.insert(builder);
            // Flushed so the commit exists in the object database before any ref is pointed at it.
            inserter.flush();
        }
        preReceive = new PreReceive(config, new GitRepositoryManager() {
            public Repository openRepository(Project.NameKey name) {
                // Raises the use count so that a close by the caller does not bring it to zero and
                // shut the repository the tests keep using.
                repository.incrementOpen();
                return repository;
            }
            public Repository createRepository(Project.NameKey name) {
                throw new UnsupportedOperationException();
            }
            public NavigableSet<Project.NameKey> list() {
                throw new UnsupportedOperationException();
            }
            public Status getRepositoryStatus(Project.NameKey name) {
                return Status.ACTIVE;
            }
        });
        receivePack = new ReceivePack(repository) {
            @Override
            public OutputStream getMessageOutputStream() {
                return client;
            }

            @Override
            public List<ReceiveCommand> getAllCommands() {
                return packCommands;
            }
        };
        // Gerrit's own hook: applies the commands through a batch update of new command objects.
        receivePack.setPreReceiveHook((pack, commands) -> {
            // Only commands still NOT_ATTEMPTED go on, so one already rejected, such as a
            // refs/svn/ ref, is never applied.
            List<ReceiveCommand> pending = new ArrayList<>();
            for (ReceiveCommand command : commands) {
                if (command.getResult() == Result.NOT_ATTEMPTED) {
                    pending.add(command);
                }
            }
            // execute copies each command into a new object, so matching a batch to its push can't
            // rely on object identity.
            List<ReceiveCommand> done = execute(pending);
            // Results are copied back by index, which relies on getCommands keeping the order in
            // which commands were added.
            for (int k = 0; k < pending.size(); k++) {
                pending.get(k).setResult(done.get(k).getResult(), done.get(k).getMessage());
            }
        });
    }

    private String url(String path) {
        // A file: URI, the form the hook turns back into a File to check that the branch directory
        // exists.
        return new File(svn, path).toURI().toString();
    }

    private void installTranslator(String translatorConfig) throws IOException {
        File file = new File(repository.getDirectory(), "translator/config");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), translatorConfig);
    }

    private List<String> syncedLines() throws IOException {
        File file = new File(repository.getDirectory(), "translator/commands");
        // Each line reads old id, new id, ref name; an empty list means nothing has been synced
        // yet.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    }

    private List<ReceiveCommand> execute(List<ReceiveCommand> commands) {
        try (RevWalk walk = new RevWalk(repository)) {
            // When the wrapper is installed this is its batch update, which syncs before applying;
            // otherwise it is a plain one.
            BatchRefUpdate batch = repository.getRefDatabase().newBatchUpdate();
            for (ReceiveCommand command : commands) {
                batch.addCommand(new ReceiveCommand(command.getOldId(), command.getNewId(), command.getRefName()));
            }
            batch.execute(walk, NullProgressMonitor.INSTANCE);
            return batch.getCommands();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<ReceiveCommand> push(ReceiveCommand... commands) {
        // init runs before the new commands are added, so it only sees commands left over from
        // earlier pushes.
        preReceive.init(PROJECT, receivePack);
        packCommands.addAll(Arrays.asList(commands));
        receivePack.getPreReceiveHook().onPreReceive(receivePack, packCommands);
        return packCommands;
    }

    private static ReceiveCommand create(ObjectId id, String refName) {
        return new ReceiveCommand(ZERO, id, refName);
    }

    @Test
    public void pushSyncsMovesRefAndRejectsSvnNamespace() throws Exception {
        // master is mapped and its directory exists; refs/svn/x lies in the reserved namespace.
        List<ReceiveCommand> commands = push(create(commit, "refs/heads/master"), create(commit, "refs/svn/x"));

        assertTrue(repository.getRefDatabase() instanceof ExtendedRefDatabase);
        assertEquals(Result.OK, commands.get(0).getResult());
        assertEquals(commit, repository.exactRef("refs/heads/master").getObjectId());
        // Exactly one line: the rejected refs/svn/x command never reaches the batch, so it is not
        // synced.
        assertEquals(Arrays.asList(ZERO.name() + " " + commit.name() + " refs/heads/master"), syncedLines());
        assertEquals(Result.REJECTED_OTHER_REASON, commands.get(1).getResult());
        assertEquals("rejected by svn-translator", commands.get(1).getMessage());
        assertNull(repository.exactRef("refs/svn/x"));
        assertTrue(client.toString().contains("Synced refs/heads/master"));
        // With no receive.timeout in config, the client gets a hint about it.
        assertTrue(client.toString().contains("receive.timeout is not set"));
        // Null here shows that the pack's cache entry is gone once the push is over.
        assertNull(preReceive.cache.get(commands));
    }

    @Test
    public void failedSyncRejectsOnlyMappedRefs() throws Exception {
        // gone is mapped to a missing directory; other has no branch section at all.
        List<ReceiveCommand> commands = push(create(commit, "refs/heads/gone"), create(commit, "refs/heads/other"));

        assertEquals(Result.REJECTED_OTHER_REASON, commands.get(0).getResult());
        assertEquals("failed to sync with '" + url("gone") + "'", commands.get(0).getMessage());
        assertNull(repository.exactRef("refs/heads/gone"));
        // The unmapped ref is still applied: a failed sync rejects only refs that have a mapping.
        assertEquals(Result.OK, commands.get(1).getResult());
        assertTrue(client.toString().contains("WARNING:"));

        // Without an [svn] url the translator section is null, so the hook throws and the batch
        // gets the generic failure message.
        installTranslator("[core]\n");
        List<ReceiveCommand> unconfigured = execute(Arrays.asList(create(commit, "refs/heads/third")));
        assertEquals("failed to sync with subversion repository", unconfigured.get(0).getMessage());
    }

    @Test
    public void syncRequestSyncsAndMarksCommandsOk() throws Exception {
        // Old id equals new id, which makes the list a sync request.
        packCommands.add(new ReceiveCommand(commit, commit, "refs/heads/master"));
        preReceive.init(PROJECT, receivePack);

        // Calling init alone is enough to sync the request and mark it OK, with no pre-receive
        // hook run.
        assertEquals(Result.OK, packCommands.get(0).getResult());
        assertEquals(Arrays.asList(commit.name() + " " + commit.name() + " refs/heads/master"), syncedLines());
        assertFalse(TsRefUtil.isFetch(Collections.emptyList()));
        // One command that really moves a ref is enough to stop a list from being a sync request.
        assertFalse(TsRefUtil.isFetch(Arrays.asList(packCommands.get(0), create(commit, "refs/heads/x"))));

        packCommands.set(0, new ReceiveCommand(commit, commit, "refs/heads/gone"));
        preReceive.init(PROJECT, receivePack);
        assertEquals(Result.REJECTED_OTHER_REASON, packCommands.get(0).getResult());
    }

    @Test
    public void mergeInjectsWrapperAndSyncsItsUpdate() throws Exception {
        // Only the repository is given; every other argument is null.
        preReceive.onPreMerge(repository, null, null, null, null, null, null);
        execute(Arrays.asList(create(commit, "refs/heads/master")));

        assertTrue(repository.getRefDatabase() instanceof ExtendedRefDatabase);
        assertEquals(1, syncedLines().size());
    }

    @Test
    public void refOperationSyncsOnceAndSkipsCachedCommand() throws Exception {
        RefReceivedEvent event = new RefReceivedEvent();
        event.project = Project.builder(PROJECT).build();
        // An event with no matching cached pack: the ref operation itself syncs the command.
        event.command = create(commit, "refs/heads/master");
        preReceive.onRefOperation(event);
        assertEquals(1, syncedLines().size());

        // An equal command in a different object; matching by ref name and ids makes the second
        // event skip the sync.
        preReceive.cache.add(receivePack, Arrays.asList(create(commit, "refs/heads/master")));
        preReceive.onRefOperation(event);
        assertEquals(1, syncedLines().size());
        assertSame(receivePack, preReceive.cache.get(Arrays.asList(create(commit, "refs/heads/master"))));
        // Each of these differs from the cached command in exactly one of old id, new id or ref
        // name, so none of them matches.
        assertNull(preReceive.cache.get(Arrays.asList(create(ZERO, "refs/heads/master"))));
        assertNull(preReceive.cache.get(Arrays.asList(new ReceiveCommand(commit, commit, "refs/heads/master"))));
        assertNull(preReceive.cache.get(Arrays.asList(create(commit, "refs/heads/other"))));
    }

    @Test
    public void noTranslatorOrStoppedPluginLeavesWrapperOff() throws Exception {
        preReceive.onPreMerge(repository, null, null, null, null, null, null);
        // With the config gone, init takes the wrapper back off.
        new File(repository.getDirectory(), "translator/config").delete();
        preReceive.init(PROJECT, receivePack);
        assertFalse(repository.getRefDatabase() instanceof ExtendedRefDatabase);

        installTranslator("[svn]\nurl = " + url("") + "\n[branch \"master\"]\nurl = " + url("trunk") + "\n");
        preReceive.onPreMerge(repository, null, null, null, null, null, null);
        // A second PreReceive with no manager; its onPreMerge and stop must leave the first one's
        // wrapper in place.
        PreReceive other = new PreReceive(config, null);
        other.onPreMerge(repository, null, null, null, null, null, null);
        other.stop();
        execute(Arrays.asList(create(commit, "refs/heads/master")));
        assertSame(preReceive, ((ExtendedRefDatabase) repository.getRefDatabase()).getPreReceive());
        assertEquals(1, syncedLines().size());

        // After stop the update still lands, but through the plain ref database and with no new
        // synced line.
        preReceive.stop();
        assertFalse(preReceive.isActive());
        execute(Arrays.asList(create(commit, "refs/heads/second")));
        assertFalse(repository.getRefDatabase() instanceof ExtendedRefDatabase);
        assertEquals(commit, repository.exactRef("refs/heads/second").getObjectId());
        assertEquals(1, syncedLines().size());
    }

    @Test
    public void refUpdateSyncsOneRefAndFailsOnFailedSync() throws Exception {
        preReceive.onPreMerge(repository, null, null, null, null, null, null);
        ExtendedRefDatabase refDatabase = (ExtendedRefDatabase) repository.getRefDatabase();
        RefUpdate gone = repository.updateRef("refs/heads/gone");
        gone.setNewObjectId(commit);
        RefUpdate master = repository.updateRef("refs/heads/master");
        master.setNewObjectId(commit);

        assertEquals(RefUpdate.Result.IO_FAILURE, new ExtendedRefUpdate(refDatabase, preReceive.loadRepositoryOptions(repository.getDirectory()), gone).update());
        assertNull(repository.exactRef("refs/heads/gone"));
        assertEquals(RefUpdate.Result.NEW, new ExtendedRefUpdate(refDatabase, preReceive.loadRepositoryOptions(repository.getDirectory()), master).update());
        assertEquals(Arrays.asList(ZERO.name() + " " + commit.name() + " refs/heads/master"), syncedLines());
    }

    @Test
    public void timeoutHintFollowsReceiveTimeout() throws Exception {
        // A set timeout is echoed back to the client in the hint.
        config.setString("receive", null, "timeout", "30 min");
        push(create(commit, "refs/heads/master"));
        assertTrue(client.toString().contains("receive.timeout set to '30 min'"));

        // For both "0" and "1 hour" a push gives no WARNING line, and the delete is still synced.
        for (String timeout : new String[]{"0", "1 hour"}) {
            client.reset();
            config.setString("receive", null, "timeout", timeout);
            packCommands.clear();
            // A delete: old id is the commit, new id is zero.
            push(new ReceiveCommand(commit, ZERO, "refs/heads/master", ReceiveCommand.Type.DELETE));
            assertTrue(client.toString().contains("Synced"));
            assertFalse(client.toString().contains("WARNING"));
        }
    }
}
