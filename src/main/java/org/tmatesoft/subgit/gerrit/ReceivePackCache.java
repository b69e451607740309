package org.tmatesoft.subgit.gerrit;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;

/**
 * Maps receive packs to their commands, so that a batch update can find the push it belongs to.
 * A null command collection stands for the pack's own commands.
 */
public class ReceivePackCache {

    private final Map packs = new IdentityHashMap();

    public synchronized void add(ReceivePack receivePack, Collection commands) {
        packs.put(receivePack, commands);
    }

    public synchronized void remove(ReceivePack receivePack) {
        packs.remove(receivePack);
    }

    /**
     * Returns the pack whose commands hold every given command, matched by ref name, old id and
     * new id, or null when there is none or no command is given.
     */
    public synchronized ReceivePack get(Collection commands) {
        if (commands.isEmpty()) {
            return null;
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) packs.entrySet()) {
            ReceivePack receivePack = (ReceivePack) entry.getKey();
            Collection packCommands = entry.getValue() == null ? receivePack.getAllCommands() : (Collection) entry.getValue();
            if (containsAll(packCommands, commands)) {
                return receivePack;
            }
        }
        return null;
    }

    private static boolean containsAll(Collection packCommands, Collection commands) {
        for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
            boolean found = false;
            for (ReceiveCommand packCommand : (Collection<ReceiveCommand>) packCommands) {
                found |= packCommand.getRefName().equals(command.getRefName())
                        && packCommand.getOldId().equals(command.getOldId())
                        && packCommand.getNewId().equals(command.getNewId());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
