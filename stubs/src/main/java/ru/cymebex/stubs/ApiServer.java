/*
 * Accepts each connection on its own thread and reads length-prefixed sentences. It answers login
 * and container commands from the shared Containers with !re, !done or !trap sentences that carry
 * the request's tag. Login state is kept per connection, and every command except /login is
 * refused until that connection has logged in.
 */
package ru.cymebex.stubs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RouterOS API of the device: sentences of length-prefixed words, each ended by
 * an empty word. Commands: /login, /container/print, /container/start, /container/stop and
 * /container/add; replies are !re, !done and !trap, each with the request's .tag.
 */
class ApiServer implements Closeable {
    private final ServerSocket server;
    private final String user;
    private final String password;
    private final Containers containers;

    ApiServer(String address, int port, String user, String password, Containers containers) throws IOException {
        this.user = user;
        this.password = password;
        this.containers = containers;
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        }).start();
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            boolean loggedIn = false;
            while (true) {
                List<String> words = new ArrayList<>();
                for (String word; !(word = readWord(in)).isEmpty(); )
                    words.add(word);
                String tag = null;
                Map<String, String> params = new LinkedHashMap<>();
                // Query words starting with ? and the =.proplist= argument are ignored here, so
                // /container/print always returns every property of every container. The real API
                // narrows the reply by both.
                for (String word : words.subList(1, words.size())) {
                    if (word.startsWith(".tag="))
                        tag = word.substring(5);
                    else if (word.startsWith("="))
                        params.put(word.substring(1, word.indexOf('=', 1)), word.substring(word.indexOf('=', 1) + 1));
                }
                try {
                    String command = words.get(0);
                    if (command.equals("/login")) {
                        loggedIn = user.equals(params.get("name")) && password.equals(params.get("password"));
                        if (!loggedIn)
                            throw new IllegalArgumentException("invalid user name or password (6)");
                        reply(out, tag, "!done");
                    } else if (!loggedIn) {
                        throw new IllegalArgumentException("not logged in");
                    } else if (command.equals("/container/print")) {
                        for (Map<String, String> container : containers.print()) {
                            List<String> sentence = new ArrayList<>(List.of("!re"));
                            container.forEach((key, value) -> sentence.add("=" + key + "=" + value));
                            reply(out, tag, sentence.toArray(String[]::new));
                        }
                        reply(out, tag, "!done");
                    } else if (command.equals("/container/start") || command.equals("/container/stop")) {
                        containers.setStatus(params.get(".id"), command.endsWith("start") ? "running" : "stopped");
                        reply(out, tag, "!done");
                    } else if (command.equals("/container/add")) {
                        reply(out, tag, "!done", "=ret=" + containers.add(params));
                    } else {
                        throw new IllegalArgumentException("no such command");
                    }
                } catch (RuntimeException | IOException e) {
                    reply(out, tag, "!trap", "=message=" + e.getMessage());
                    reply(out, tag, "!done");
                }
                out.flush();
            }
        } catch (IOException disconnected) {
            // the client closed the connection
        }
    }

    private static void reply(OutputStream out, String tag, String... words) throws IOException {
        for (String word : words)
            writeWord(out, word);
        if (tag != null)
            writeWord(out, ".tag=" + tag);
        writeWord(out, "");
    }

    private static String readWord(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0)
            throw new EOFException();
        int extra = (first & 0x80) == 0 ? 0 : (first & 0x40) == 0 ? 1 : (first & 0x20) == 0 ? 2 : (first & 0x10) == 0 ? 3 : 4;
        int length = extra == 4 ? 0 : first & (0xFF >> (extra + 1));
        for (int i = 0; i < extra; i++)
            length = (length << 8) | in.readUnsignedByte();
        byte[] word = new byte[length];
        in.readFully(word);
        return new String(word, StandardCharsets.UTF_8);
    }

    private static void writeWord(OutputStream out, String word) throws IOException {
        byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x4000) {
            out.write(length >> 8 | 0x80);
            out.write(length);
        } else if (length < 0x200000) {
            out.write(length >> 16 | 0xC0);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(length >> 24 | 0xE0);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(bytes);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
