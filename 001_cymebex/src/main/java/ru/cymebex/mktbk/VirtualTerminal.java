/*
 * Drives an interactive SSH shell as text: output is read through a buffered reader, and input is
 * written and flushed at once. Each step returns the terminal so calls can be chained, such as
 * write, then newLine, then expect a prompt. Closing the terminal closes the shell.
 */
package ru.cymebex.mktbk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import lombok.Getter;

import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;

public class VirtualTerminal implements Closeable {
    private final Session.Shell shell;
    @Getter
    private final BufferedReader reader;
    private final BufferedWriter writer;

    public VirtualTerminal(Session session) throws TransportException, ConnectionException {
        this.shell = session.startShell();
        this.reader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
        this.writer = new BufferedWriter(new OutputStreamWriter(shell.getOutputStream()));
    }

    public VirtualTerminal newLine() throws IOException {
        writer.newLine();
        writer.flush();
        return this;
    }

    public VirtualTerminal write(String data) throws IOException {
        writer.write(data);
        writer.flush();
        return this;
    }

    /**
     * Discards only characters that are already buffered or available now; output still in transit
     * is left for later reads.
     */
    public VirtualTerminal skipEverything() throws IOException {
        while (reader.ready())
            reader.read();

        return this;
    }

    /**
     * Polls every 50 ms while nothing is ready and consumes output up to the match; with a timeout
     * of 2000 it gives up after about two seconds and reports this as an InterruptedException.
     */
    public VirtualTerminal expect(String waitFor, long timeout) throws IOException, InterruptedException {
        StringBuilder buffer = new StringBuilder();
        long timer = System.currentTimeMillis();
        while (buffer.indexOf(waitFor) == -1 && System.currentTimeMillis() - timer < timeout){
            if (!reader.ready()){
                Thread.sleep(50);
            }
            else buffer.append((char) reader.read());
        }
        if (buffer.indexOf(waitFor) == -1)
            throw new InterruptedException("Timeout exceeded while waiting for string \""+waitFor +"\"");

        return this;
    }

    @Override
    public void close() throws IOException {
        if (shell != null)
            shell.close();
    }
}
