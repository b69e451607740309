package org.tmatesoft.subgit.gerrit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the client's output until a write or flush fails; from then on it drops everything,
 * so a client that has gone never fails the sync.
 */
public class FailureProofOutputStream extends OutputStream {

    private OutputStream out;

    public FailureProofOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public synchronized void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        try {
            if (out != null) {
                out.write(b, off, len);
            }
        } catch (IOException | RuntimeException e) {
            out = null;
        }
    }

    @Override
    public synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            out = null;
        }
    }
}
