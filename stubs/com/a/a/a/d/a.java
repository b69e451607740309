// Stand-in for the Git-Subversion translator (not its code): see README, "stubs/".
package com.a.a.a.d;

/** A [branch "NAME"] section of the translator config. */
public class a {

    private final String url;

    public a(String url) {
        this.url = url;
    }

    /** Returns the branch's Subversion url. */
    public String a() {
        return url;
    }
}
