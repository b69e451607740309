package org.tmatesoft.subgit.gerrit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceiveCommand.Result;
import org.tmatesoft.translator.e.i;

public class TsRefUtil {

    private static final String SVN_NAMESPACE = "refs/svn/";

    /**
     * Tells whether the commands are a sync request: there are some and every one leaves its ref
     * where it is.
     */
    public static boolean isFetch(Collection commands) {
        for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
            if (!command.getOldId().equals(command.getNewId())) {
                return false;
            }
        }
        return !commands.isEmpty();
    }

    /**
     * Tells whether the command's ref lies under refs/svn/.
     */
    public static boolean fromSvnNamespace(ReceiveCommand command) {
        return command.getRefName().startsWith(SVN_NAMESPACE);
    }

    /**
     * Returns a ref delta for each command that is still not attempted.
     */
    public static List collectRefDeltas(Collection commands) {
        List refDeltas = new ArrayList();
        for (ReceiveCommand command : (Collection<ReceiveCommand>) commands) {
            if (command.getResult() == Result.NOT_ATTEMPTED) {
                refDeltas.add(new i(command.getRefName(), command.getOldId(), command.getNewId()));
            }
        }
        return refDeltas;
    }

    /**
     * Returns the ref delta of a single update: from the ref's current id to the new one.
     */
    public static i toRefDelta(ExtendedRefUpdate refUpdate) {
        RefUpdate update = refUpdate.getDelegate();
        Ref ref = update.getRef();
        ObjectId oldId = ref.getObjectId() == null ? ObjectId.zeroId() : ref.getObjectId();
        return new i(update.getName(), oldId, update.getNewObjectId());
    }
}
