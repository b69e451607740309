package org.tmatesoft.subgit.gerrit;

import java.util.Collection;

import org.eclipse.jgit.transport.PreReceiveHook;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;

/**
 * The pre-receive hook of a push into a repository with the translator; it runs before the
 * pack's earlier hook.
 */
public class Hook implements PreReceiveHook {

    private final PreReceive preReceive;

    private final PreReceiveHook previousHook;

    public Hook(PreReceive preReceive, PreReceiveHook previousHook) {
        this.preReceive = preReceive;
        this.previousHook = previousHook;
    }

    /**
     * Caches the pack with its commands, syncs a sync request, rejects commands into refs/svn/*,
     * then runs the earlier hook.
     */
    @Override
    public void onPreReceive(ReceivePack receivePack, Collection<ReceiveCommand> commands) {
        preReceive.cache.add(receivePack, commands);
        preReceive.handleFetchRequest(receivePack, commands);
        preReceive.filterSvnNamespace(commands);
        previousHook.onPreReceive(receivePack, commands);
    }
}
