package ru.cymebex.mktbk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.cymebex.stubs.DeviceStub;
import ru.cymebex.utils.logging.SystemLogger;

/**
 * Drives App with typed answers against the device stand-in on 127.0.0.1.
 */
class AppTest {
    private static Path data;
    private static DeviceStub device;
    private static Path knownHosts;
    private static byte[] hostKeys;

    @BeforeAll
    static void startDevice() throws IOException {
        SystemLogger.initializeLogging(Level.INFO, null);
        data = Files.createTempDirectory("device");
        // System.getProperty returns null when device.sample is unset and Path.of then fails, so
        // the build has to pass this property.
        device = new DeviceStub("127.0.0.1", "admin", "secret", Path.of(System.getProperty("device.sample")), data);
        Path home = Files.createTempDirectory("home");
        // Redirecting user.home lets each test fill or empty a known_hosts file under it without
        // touching the real one.
        System.setProperty("user.home", home.toString());
        knownHosts = Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts");
        // ssh-keyscan has to be on the PATH. Its output is kept as raw bytes and written back
        // unchanged before every test.
        hostKeys = new ProcessBuilder("ssh-keyscan", "127.0.0.1").start().getInputStream().readAllBytes();
    }

    @BeforeEach
    void trustDevice() throws IOException {
        Files.write(knownHosts, hostKeys);
    }

    @AfterAll
    static void stopDevice() throws IOException {
        device.close();
    }

    private static void run(String... answers) {
        // Deletes files left in backups by earlier runs, so each check on a backup sees only this
        // run's output. listFiles returns null when the folder is missing, which the loop guard
        // handles.
        File[] old = new File("backups").listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        // The trailing newline ends the last answer, and an empty string stands for a bare Enter.
        System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8)));
        new App();
    }

    private static JSONObject container(int index) throws IOException {
        return new JSONArray(Files.readString(data.resolve("containers.json"))).getJSONObject(index);
    }

    /**
     * Renders the nine permission bits as ls does, from bit 8 down: bit % 3 picks r for 2, w for 1
     * and x for 0, so 0750 gives rwxr-x---. Special bits are dropped, matching what
     * PosixFilePermissions.toString gives on the folder side.
     */
    private static String mode(int mode) {
        var text = new StringBuilder();
        for (int bit = 8; bit >= 0; bit--)
            text.append((mode >> bit & 1) == 0 ? '-' : "xwr".charAt(bit % 3));
        return text.toString();
    }

    /** Each path with its link target, or its mode and for files the content. */
    private static Map<String, String> folder(Path root) throws IOException {
        var tree = new TreeMap<String, String>();
        try (var files = Files.walk(root)) {
            // skip(1) drops the root itself. Directories get a trailing slash as tar directory
            // entries do, so this map and the one from layer can be compared with equals.
            for (Path file : files.skip(1).toList()) {
                String name = root.relativize(file).toString();
                // Links are handled first because getPosixFilePermissions and readString follow
                // links.
                if (Files.isSymbolicLink(file)) {
                    tree.put(name, "-> " + Files.readSymbolicLink(file));
                    continue;
                }
                String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
                if (Files.isDirectory(file))
                    tree.put(name + "/", mode);
                else
                    tree.put(name, mode + " " + Files.readString(file));
            }
        }
        return tree;
    }

    /**
     * Opens the gzip-compressed image, finds each entry ending in /layer.tar and reads that nested
     * tar straight from the outer stream, without extracting it to disk.
     */
    private static Map<String, String> layer(String backup) throws IOException {
        var tree = new TreeMap<String, String>();
        try (InputStream file = Files.newInputStream(Path.of("backups", backup));
             var image = new TarArchiveInputStream(new GzipCompressorInputStream(file))) {
            for (TarArchiveEntry entry; (entry = image.getNextEntry()) != null; ) {
                if (!entry.getName().endsWith("/layer.tar"))
                    continue;
                // The inner stream is left open, since closing it would also close the outer image
                // stream that is still being iterated.
                var layer = new TarArchiveInputStream(image);
                for (TarArchiveEntry item; (item = layer.getNextEntry()) != null; ) {
                    if (item.isSymbolicLink())
                        tree.put(item.getName(), "-> " + item.getLinkName());
                    else if (item.isDirectory())
                        tree.put(item.getName(), mode(item.getMode()));
                    else
                        tree.put(item.getName(), mode(item.getMode()) + " " + new String(layer.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return tree;
    }

    @Test
    void backsUpStoppedContainerAfterStartingIt() throws IOException {
        // ls writes this folder's header in double quotes and the file's name with a letter escape.
        Path folder = Files.createDirectories(data.resolve(container(1).getString("name")).resolve("home/it's"));
        Files.writeString(folder.resolve("new\nline"), "x");
        // A wrong password is answered first and the login is answered again. The container is
        // expected to end up running, and the backup named box is expected to hold exactly its
        // folder, including the quoted folder name and the file name containing a newline.
        run("127.0.0.1", "admin", "wrong", "127.0.0.1", "admin", "secret",
                "1", "2", "", "y", "box", "n", "", "3");

        var box = container(1);
        assertEquals("running", box.getString("status"));
        assertEquals(folder(data.resolve(box.getString("name"))), layer("box.tar.gz"));
        // The metadata file beside the image is expected to record the container's name as guid.
        assertEquals(box.getString("name"), new JSONObject(Files.readString(Path.of("backups", "box.tar.gz.meta.json"))).getString("guid"));
    }

    @Test
    void refusesDeviceWhoseHostKeyIsUnknown() throws IOException {
        // An empty known_hosts leaves no trusted key for the device, so no backup file may appear.
        Files.writeString(knownHosts, "");
        run("127.0.0.1", "admin", "secret", "1", "1", "y", "web", "", "3");
        assertFalse(Files.exists(Path.of("backups", "web.tar.gz")));
    }

    @Test
    void restoresBackupAsNewContainer() throws IOException {
        run("127.0.0.1", "admin", "secret",
                "1", "1", "y", "web", "n", "",
                "2", "1", "", "3");

        var original = container(0);
        var restored = container(2);
        // The restore is expected to add a third container with id *3 that copies the original's
        // comment and tag, is left stopped, and holds the same files, modes and links.
        assertEquals("*3", restored.getString(".id"));
        assertEquals(original.getString("comment"), restored.getString("comment"));
        assertEquals(original.getString("tag"), restored.getString("tag"));
        assertEquals("stopped", restored.getString("status"));
        assertEquals(folder(data.resolve(original.getString("name"))), folder(data.resolve(restored.getString("name"))));
    }
}
