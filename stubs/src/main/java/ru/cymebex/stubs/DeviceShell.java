/*
 * Reads the SSH channel byte by byte on its own thread, echoes typed bytes and runs each line when
 * Enter is pressed. A non-null root means the session is inside a container's shell, and exit
 * clears it.
 */
package ru.cymebex.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * Stand-in for the device's interactive SSH shell. The CLI (prompt "[user@MikroTik] > ") knows
 * /container/shell <.id> and quit; a running container's shell (prompt "/ # ") knows echo, exit
 * and ls, which runs the real ls on the container's folder as if that folder were /. Typed
 * characters are echoed back, as a terminal does.
 */
class DeviceShell implements Command, Runnable {
    private final Containers containers;
    private InputStream in;
    private OutputStream out;
    private ExitCallback exit;
    private String user;
    private Path root;

    DeviceShell(Containers containers) {
        this.containers = containers;
    }

    @Override
    public void run() {
        try {
            print(prompt());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c, last = 0; (c = in.read()) >= 0; last = c) {
                if (c == '\n' && last == '\r')
                    continue;
                if (c != '\r' && c != '\n') {
                    line.write(c);
                    out.write(c);
                    out.flush();
                    continue;
                }
                print("\r\n");
                if (!execute(line.toString(StandardCharsets.UTF_8).trim()))
                    break;
                line.reset();
                print(prompt());
            }
        } catch (IOException closed) {
            // the client went away
        }
        exit.onExit(0);
    }

    private String prompt() {
        return root == null ? "[" + user + "@MikroTik] > " : "/ # ";
    }

    private boolean execute(String line) throws IOException {
        String[] words = line.split(" +");
        if (line.isEmpty())
            return true;
        if (root == null) {
            if (words[0].equals("quit"))
                return false;
            if (words[0].equals("/container/shell") && words.length > 1) {
                try {
                    root = containers.shellRoot(words[1]);
                    if (root == null)
                        print("failure: container is not running\r\n");
                } catch (IllegalArgumentException e) {
                    print("failure: " + e.getMessage() + "\r\n");
                }
            } else {
                print("bad command name " + words[0] + "\r\n");
            }
        } else if (words[0].equals("exit")) {
            root = null;
        } else if (words[0].equals("echo")) {
            // Unlike a real shell, echo prints the rest of the line exactly as typed, so quotes,
            // escapes and variables are not processed.
            print(line.substring(4).trim() + "\r\n");
        } else if (words[0].equals("ls")) {
            List<String> command = new ArrayList<>();
            for (String word : words)
                command.add(word.startsWith("/") ? "." + word : word);
            ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
            builder.environment().put("QUOTING_STYLE", "shell-escape");
            Process process = builder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Folder headers such as "./etc:" are shown from the container's /.
                for (String text; (text = output.readLine()) != null; )
                    print(text.replaceFirst("^(['\"]?)\\./", "$1/") + "\r\n");
            }
        } else {
            print("sh: " + words[0] + ": not found\r\n");
        }
        return true;
    }

    private void print(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
    }

    @Override
    public void setExitCallback(ExitCallback exit) {
        this.exit = exit;
    }

    @Override
    public void start(ChannelSession channel, Environment env) {
        user = channel.getSession().getUsername();
        new Thread(this).start();
    }

    @Override
    public void destroy(ChannelSession channel) {
    }
}
