package ru.cymebex.mktbk;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.ApiConnectionException;
import me.legrange.mikrotik.MikrotikApiException;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;

import ru.cymebex.utils.logging.SystemLogger;

public class Device implements Closeable {
    private final static String LOG_CONTEXT = Device.class.getSimpleName();
    private final static String LIST_COMMAND = "ls --color=never -lAnpR --full-time /";
    private final static String BEGIN_PATTERN = "///BEGIN-OF-STREAM///";
    private final static String END_PATTERN = "///END-OF-STREAM///";
    private final String host;
    private final String username;
    private final String password;
    private SFTPClient sftpClient;
    private SSHClient sshClient;
    private ApiConnection apiConnection;

    public Device(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public SFTPClient getSftpClient() throws IOException {
        if (sftpClient == null) {
            SystemLogger.message("Initializing sftp connection", LOG_CONTEXT);
            sftpClient = getSshClient().newSFTPClient();
        }
        return sftpClient;
    }

    public List<ContainerMetadata> getContainers() throws MikrotikApiException {
        return getApiConnection().execute("/container/print").stream().map(ContainerMetadata::new).toList();
    }

    private String bytesToString(List<Byte> list) {
        var bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return new String(bytes);
    }

    private String stripBashSlashes(String path) {
        boolean escaped = false;
        boolean doubleQuotes = false;
        if (path.startsWith("\"")) {
            escaped = true;
            doubleQuotes = true;
        } else if (path.startsWith("'")) {
            escaped = true;
        }
        if (!escaped) {
            return path;
        }
        if (path.endsWith("/")) {
            return stripBashSlashes(path.substring(0, path.length() - 1)) + "/";
        }
        if (path.contains("'$'")) {

            var builder = new StringBuilder();
            boolean first = true;
            for (var part :
                    path.split(Pattern.quote("'$'"))) {
                if (first) {
                    first = false;
                    builder.append(part);
                } else {
                    String[] group = part.split(Pattern.quote("''"));
                    if (group.length != 2) {
                        SystemLogger.warning("Unable to parse file path: " + path, LOG_CONTEXT);
                        builder.append(part);
                    } else {
                        String encoded = group[0];
                        ArrayList<Byte> bytes = new ArrayList<>();
                        for (var code :
                                Arrays.stream(encoded.split(Pattern.quote("\\"))).skip(1).toArray(String[]::new)) {
                            // ls writes \a \b \t \n \v \f \r as letters, other bytes in octal.
                            int letter = "abtnvfr".indexOf(code);
                            bytes.add((byte) (letter >= 0 ? "\u0007\b\t\n\u000b\f\r".charAt(letter) : Integer.parseInt(code, 8)));
                        }
                        builder.append(bytesToString(bytes));
                        builder.append(group[1]);
                    }
                }
            }
            path = builder.toString();
        }
        path = path.substring(1, path.length() - 1);
        if (doubleQuotes) {
            List<String> special = List.of("$", "\\");
            for (var symbol:
                special) {
                path = path.replace("\\" + symbol, symbol);
            }
            return path;
        } else {
            return path.replaceAll(Pattern.quote("'\\''"), "'");
        }
    }

    public List<FileMetadata> listFilesystem(ContainerMetadata container) throws IOException, InterruptedException {
        ArrayList<FileMetadata> files = new ArrayList<>();
        try (Session session = getSshClient().startSession()) {
            session.allocateDefaultPTY();
            try (VirtualTerminal terminal = new VirtualTerminal(session)) {

                SystemLogger.message("Waiting for terminal be ready", LOG_CONTEXT);
                terminal.newLine().newLine().newLine().expect("[" + username + "@", 30 * 1000).expect("]", 5 * 1000);

                SystemLogger.message("Opening container shell", LOG_CONTEXT);
                terminal.skipEverything().write("/container/shell " + container.getId()).write("\r\n\r\n").expect("#", 20 * 1000);

                terminal.skipEverything().write("echo " + BEGIN_PATTERN).newLine().expect(BEGIN_PATTERN, 5 * 1000).skipEverything();
                terminal.write(LIST_COMMAND).newLine().write("echo " + END_PATTERN).newLine();

                String line;
                BufferedReader reader = terminal.getReader();
                String directory = null;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().endsWith(LIST_COMMAND) || line.contains(BEGIN_PATTERN) || line.trim().endsWith("echo " + END_PATTERN)) {
                        continue;
                    }
                    if (line.trim().equals(END_PATTERN)) {
                        break;
                    }
                    if (line.isBlank()) {
                        continue;
                    }

                    if ((line.startsWith("/") || line.startsWith("'/") || line.startsWith("\"/")) && line.endsWith(":")) {
                        // quoted and escaped like a file name
                        directory = stripBashSlashes(line.substring(0, line.length() - 1));
                        if (!directory.endsWith("/")) {
                            directory += "/";
                        }
                    } else if (!line.trim().isEmpty() && !line.startsWith("total")) {
                        line = stripSpaces(line);
                        // Device files show "major, minor" where others show the size: one column more.
                        String[] split = line.split(Pattern.quote(" "), line.startsWith("b") || line.startsWith("c") ? 10 : 9);
                        if (split.length < 9) {
                            SystemLogger.warning("Unable to parse line " + line, LOG_CONTEXT);
                            continue;
                        }
                        String name = split[split.length - 1].trim();
                        String path = stripBashSlashes(name);
                        String target = null;
                        // Link name and target are quoted each on its own.
                        if (name.contains("->")) {
                            String[] parts = name.split(Pattern.quote("->"));
                            path = stripBashSlashes(parts[0].trim());
                            target = stripBashSlashes(parts[1].trim());
                        }
                        if (directory == null) {
                            SystemLogger.warning("Current directory is not set! Skipping", LOG_CONTEXT);
                            continue;
                        }
                        path = directory.trim() + path;
                        var file = FileMetadata.builder()
                                .permissions(split[0])
                                .owner(split[2])
                                .group(split[3])
                                .path(path)
                                .target(target)
                                .build();
                        files.add(file);
                        if(files.size()%10000==0){
                            SystemLogger.message("Processed "+files.size()+" files", LOG_CONTEXT);
                        }
                    }
                }
            }
        }
        return files;
    }

    private String stripSpaces(String line) {
        int singleQuote = line.indexOf("'");
        int doubleQuote = line.indexOf("\"");
        String[] parts;
        if (singleQuote == -1 && doubleQuote == -1) {
            parts = new String[]{
                    line
            };
        } else {
            int offset;
            if (singleQuote == -1) {
                offset = doubleQuote;
            } else if (doubleQuote == -1) {
                offset = singleQuote;
            } else {
                offset = Math.min(singleQuote, doubleQuote);
            }
            parts = new String[]{
                    line.substring(0, offset),
                    line.substring(offset)
            };
        }
        while (parts[0].contains("  ")) {
            parts[0] = parts[0].replaceAll(Pattern.quote("  "), " ");
        }
        var builder = new StringBuilder();
        for (var part :
                parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public SSHClient getSshClient() throws IOException {
        if (sshClient == null) {
            SystemLogger.message("Initializing ssh connection", LOG_CONTEXT);
            sshClient = new SSHClient();
            // The device's host key must be in ~/.ssh/known_hosts, as for OpenSSH.
            sshClient.loadKnownHosts();
            sshClient.connect(host);
            sshClient.useCompression();
            sshClient.authPassword(username, password);

        }
        return sshClient;
    }

    public ApiConnection getApiConnection() {
        if (apiConnection == null) {
            SystemLogger.message("Initializing api connection", LOG_CONTEXT);
            try {
                apiConnection = ApiConnection.connect(host);
                apiConnection.login(username, password);
            } catch (MikrotikApiException e) {
                throw new RuntimeException(e);
            }
        }
        return apiConnection;
    }

    @Override
    public void close() {
        if (apiConnection != null) {
            try {
                apiConnection.close();
            } catch (ApiConnectionException e) {
                SystemLogger.error("Error closing api connection", LOG_CONTEXT, e);
            }
        }
        if (sftpClient != null) {
            try {
                sftpClient.close();
            } catch (IOException e) {
                SystemLogger.error("Error closing sftp connection", LOG_CONTEXT, e);
            }
        }
        if (sshClient != null) {
            try {
                sshClient.close();
            } catch (IOException e) {
                SystemLogger.error("Error closing ssh connection", LOG_CONTEXT, e);
            }
        }
    }
}
