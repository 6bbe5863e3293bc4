/*
 * Adapts an sshj in-memory download target so that a transferred file's bytes go straight into an
 * open tar stream, reporting the size given at construction as its length.
 */
package ru.cymebex.mktbk;

import java.io.IOException;
import java.io.OutputStream;

import net.schmizz.sshj.xfer.InMemoryDestFile;
import net.schmizz.sshj.xfer.LocalDestFile;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class SFTPFileStream extends InMemoryDestFile {
    private final OutputStream os;
    private final long size;

    /**
     * Timestamps and permissions sent with the transfer are dropped, so they never reach the tar.
     */
    @Override
    public void setLastAccessedTime(long t) throws IOException {
        //Nothing
    }

    @Override
    public void setLastModifiedTime(long t) throws IOException {
        //Nothing
    }

    @Override
    public void setPermissions(int perms) throws IOException {
        //Nothing
    }

    @Override
    public LocalDestFile getTargetDirectory(String dirname) throws IOException {
        return super.getTargetDirectory(dirname);
    }

    public SFTPFileStream(long size, TarArchiveOutputStream tar) {
        this.size = size;
        // Only single-byte write is overridden, so array writes fall back to OutputStream's
        // byte-by-byte loop; the inherited close does nothing, leaving the tar open for later
        // entries.
        os = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                tar.write(b);
            }
        };
    }

    @Override
    public long getLength() {
        return size;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return os;
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        return os;
    }
}
