// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package org.tmatesoft.translator.h;

import java.util.ArrayList;
import java.util.List;

/** A per-thread log scope that records errors. */
public class d {

    private static final ThreadLocal<d> SCOPE = ThreadLocal.withInitial(d::new);

    private int depth;

    private final List<Throwable> errors = new ArrayList<>();

    /** Opens a scope on this thread. */
    public static void a() {
        SCOPE.get().depth++;
    }

    /** Closes a scope on this thread; the last close drops it. */
    public static void c() {
        if (--SCOPE.get().depth <= 0) {
            SCOPE.remove();
        }
    }

    public static d d() {
        return SCOPE.get();
    }

    public void a(Throwable error) {
        errors.add(error);
    }
}
