// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.e;

import org.eclipse.jgit.lib.ObjectId;

/** A ref delta: a ref moving from one id to another. */
public class i {

    private final String refName;
    private final ObjectId oldId;
    private final ObjectId newId;

    public i(String refName, ObjectId oldId, ObjectId newId) {
        this.refName = refName;
        this.oldId = oldId;
        this.newId = newId;
    }

    public String a() {
        return refName;
    }

    /** Returns the delta's line in the commands file: old id, new id and ref name. */
    @Override
    public String toString() {
        return oldId.name() + " " + newId.name() + " " + refName;
    }
}
