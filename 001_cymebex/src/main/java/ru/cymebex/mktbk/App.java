/*
 * Runs an interactive console tool that backs up containers on a remote device into local .tar.gz
 * images and restores them. After login, the menu loop dispatches to backup or restore. Both
 * refresh the shared containers list from the device API, and validate looks up a container's
 * current state by its guid in that list. A backup lists the container's files through a shell
 * while it runs, optionally stops it, streams each file over SFTP into a tar layer and hands that
 * layer to DockerImageBuilder. A restore uploads a chosen archive and issues a container add
 * command built from the metadata stored beside it.
 */
package ru.cymebex.mktbk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import me.legrange.mikrotik.MikrotikApiException;

import net.schmizz.sshj.sftp.SFTPClient;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.json.JSONUtility;
import ru.cymebex.utils.logging.SystemLogger;

public class App {
    private static final String LOG_CONTEXT = App.class.getSimpleName();
    /**
     * Snapshot of the device's containers, null until the first updateContainers call. validate
     * and the wait loops read it, so it must be reloaded after a start or stop before the new
     * status can be seen.
     */
    private List<ContainerMetadata> containers;
    private final Console console;
    private Device device;
    private final static String BACKUP_FOLDER = "backups";
    /**
     * The path is relative, so backups land under the directory the tool is started from.
     */
    private File backupFolder = new File(BACKUP_FOLDER);

    /**
     * Runs the whole session and returns only after the menu loop ends.
     */
    public App() {
        if (!backupFolder.exists()) {
            backupFolder.mkdir();
        }
        console = new Console();
        try {
            auth();
            // An exception from one menu action is logged and the loop goes on, so one failed
            // backup or restore does not end the session.
            while (!Thread.interrupted()) {
                try {
                    if (!selectMode()) {
                        break;
                    }
                } catch (Exception e) {
                    SystemLogger.error("Unexpected error", LOG_CONTEXT, e);
                    console.pause();
                }
            }
        } finally {
            // Runs on every way out of the loop, closing the device's API, SFTP and SSH
            // connections and then stdin.
            if (device != null) {
                device.close();
            }
            try {
                console.close();
            } catch (IOException e) {
                SystemLogger.error("Error closing console", LOG_CONTEXT, e);
            }
        }
    }

    public static void main(String[] args) {
        SystemLogger.initializeLogging(Level.INFO, Collections.emptyList());
        new App();
    }

    private boolean selectMode() throws MikrotikApiException, IOException, IllegalAccessException {
        // The three choices map to indexes 0, 1 and 2; anything other than 0 or 1 ends the menu
        // loop by returning false.
        int mode = console.select("What do you want to do?", List.of("Backup containers", "Restore backup", "Exit application"));
        if (mode == 0) {
            selectWhatToBackup();
            return true;
        } else if (mode == 1) {
            selectWhatToRestore();
            return true;
        } else {
            return false;
        }
    }

    private void selectWhatToRestore() throws MikrotikApiException, IOException, IllegalAccessException {
        // Only names ending in .tar.gz are offered, which leaves their .meta.json companions out
        // of the list.
        File[] backups = backupFolder.listFiles((dir, name) -> name.endsWith(".tar.gz"));
        // Exit goes last, so any index at or past backups.length means leaving. With no backups
        // the list holds only Exit, and select returns -1 without asking.
        var items = new ArrayList<>(Arrays.stream(backups).map(File::getName).toList());
        items.add("Exit");
        var selected = console.select("Select backup you want to restore", items);
        if (selected < 0 || selected >= backups.length) {
            return;
        }
        File backup = backups[selected];
        ContainerMetadata container;
        // The settings come from the archive's name plus .meta.json, for example
        // backups/web.tar.gz.meta.json.
        try (var reader = new FileReader(backup.getPath() + ".meta.json")) {
            container = JSONUtility.deserializeStructure(new JSONObject(new JSONTokener(reader)), ContainerMetadata.class);
        }
        SystemLogger.message("Uploading image " + backup.getName(), LOG_CONTEXT);
        // The archive is uploaded under its bare file name, the same name the file= argument below
        // refers to.
        device.getSftpClient().put(backup.getPath(), backup.getName());
        // The device assigns .id, name and status itself, and takes tag, os and arch from the image.
        var assigned = List.of(".id", "name", "status", "tag", "os", "arch");
        var command = new StringBuilder("/container/add file=\"" + backup.getName() + "\"");
        // Each declared field with a value becomes key="value" under its device name. A saved
        // autostart of yes adds start-on-boot="yes", and a null field is left out.
        for (Field field : ContainerMetadata.class.getDeclaredFields()) {
            String key = ContainerMetadata.keyOf(field);
            field.setAccessible(true);
            Object value = field.get(container);
            if (value != null && !assigned.contains(key)) {
                command.append(' ').append(key).append("=\"").append(value).append('"');
            }
        }
        // The reply's first row carries the new container's id under ret.
        var result = device.getApiConnection().execute(command.toString());
        // Reloads the cached list so later actions know the new container.
        updateContainers();
        SystemLogger.message("Restore is done, new container " + result.get(0).get("ret"), LOG_CONTEXT);
        console.pause();
    }

    private void selectWhatToBackup() throws MikrotikApiException {
        updateContainers();
        // Indexes in items match indexes in containers, so the selected index picks the container
        // directly; the appended Exit falls past the end.
        var items = new ArrayList<>(containers.stream().map(ContainerMetadata::toString).toList());
        items.add("Exit");
        var selected = console.select("Select container you want to backup", items);
        if (selected < 0 || selected >= containers.size()) {
            return;
        } else {
            backupContainer(containers.get(selected));
        }
    }

    private void backupContainer(ContainerMetadata container) {
        // The file tree is read through a shell opened inside the container, which needs it
        // running, so it is started first if needed.
        startContainerIfNotRunning(container);
        // Swaps the passed object for the fresh entry with the same guid, since starting the
        // container reloaded the list.
        container = validate(container);
        if (!console.confirm("/!\\ We are going to make a backup. You have to stop all services in selected container to prevent data corruption.")) {
            return;
        }
        // The layer is a temporary file in the working directory named after the guid; it is
        // deleted once the image is built or the build fails.
        File layerFile = new File(container.getGuid());
        // With comment web the default is backup_of_web, and an empty answer takes that default.
        String suggestion = "backup_of_" + container.getComment();
        String backupName = console.prompt("Enter name of backup [" + suggestion + "]", true);
        if (backupName.isEmpty()) {
            backupName = suggestion;
        }
        File outputFile = new File(backupFolder, backupName + ".tar.gz");

        List<FileMetadata> files;
        try {
            // The listing is taken before the stop prompt, while the container still runs.
            files = loadContainerFiletree(container);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error loading container file tree", e);
        }
        if(console.confirm("Container can be stopped now. Stop it?")) {
            stopContainer(container);
        }
        // Re-read so that isRunning below reflects whether the container was stopped.
        container = validate(container);
        SystemLogger.message("Building image layer from remote files", LOG_CONTEXT);
        createSystemLayer(container, files, layerFile);
        SystemLogger.message("Download of " + files.size() + " has been completed", LOG_CONTEXT);
        SystemLogger.message("Building docker image " + outputFile.getName(), LOG_CONTEXT);
        var builder = new DockerImageBuilder(container);
        try {
            builder.build(layerFile, outputFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            layerFile.delete();
        }
        SystemLogger.message("Backup is done ", LOG_CONTEXT);
        console.pause();
        // A restart is offered only if the fresh status says the container is not running, as
        // after the stop above.
        if (!container.isRunning() && console.confirm("Do you want to start container?")) {
            startContainer(container);
        }
    }

    /**
     * Sends the stop command, then polls the device every second until the container no longer
     * reports running. After ten seconds the wait gives up, and a RuntimeException ends the
     * backup.
     */
    private void stopContainer(ContainerMetadata container) {
        SystemLogger.message("Stopping container " + container, LOG_CONTEXT);
        try {
            device.getApiConnection().execute("/container/stop .id=" + container.getId());
            waitWhile(() -> {
                try {
                    updateContainers();
                } catch (MikrotikApiException e) {
                    throw new RuntimeException(e);
                }
                // The captured container only supplies the guid; validate returns the fresh entry
                // from the list just reloaded.
                return validate(container).isRunning();
            }, 10 * 1000);
        } catch (MikrotikApiException | InterruptedException e) {
            throw new RuntimeException("Error stopping container", e);
        }
    }

    private void startContainerIfNotRunning(ContainerMetadata container) {
        try {
            if (!container.isRunning()) {
                SystemLogger.warning("The selected container is not running. There is a limitation that requires the container to be running.", LOG_CONTEXT);
                console.pause();
                startContainer(container);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the condition before each one-second sleep and returns as soon as it is false, with
     * no sleep if it starts false. Past the timeout it throws InterruptedException. With the 10000
     * ms used here, a condition that stays true is checked about once a second for some ten
     * seconds before the throw.
     */
    private void waitWhile(Functor<Boolean> condition, long timeout) throws InterruptedException {
        var startTime = System.currentTimeMillis();
        while (condition.apply()) {
            if (System.currentTimeMillis() - startTime > timeout) {
                throw new InterruptedException();
            }
            Thread.sleep(1000);
        }
    }

    private void startContainer(ContainerMetadata container) {
        try {
            // Nothing is sent if the given metadata already says running.
            if (!container.isRunning()) {
                SystemLogger.message("Starting container " + container, LOG_CONTEXT);
                device.getApiConnection().execute("/container/start .id=" + container.getId());
                waitWhile(() -> {
                    try {
                        updateContainers();
                    } catch (MikrotikApiException e) {
                        throw new RuntimeException(e);
                    }
                    // Waits while the fresh entry is not yet running.
                    return !validate(container).isRunning();
                }, 10 * 1000);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ContainerMetadata validate(ContainerMetadata container) {
        // Matches on guid, the device's name field, so the result is only as current as the last
        // updateContainers call.
        Optional<ContainerMetadata> found = containers.stream().filter(containerMetadata -> containerMetadata.getGuid().equals(container.getGuid())).findFirst();
        if (found.isEmpty()) {
            throw new RuntimeException("Failed to find container with guid: " + container.getGuid());
        }
        return found.get();
    }

    private void updateContainers() throws MikrotikApiException {
        containers = device.getContainers();
    }

    /**
     * Writes one tar entry per listed file, in list order, into outputFile. Directories keep
     * owner, group and mode, and symlinks keep only their target. Regular files also keep owner,
     * group and mode and get their bytes read over SFTP.
     */
    private void createSystemLayer(ContainerMetadata container, List<FileMetadata> files, File outputFile) {
        try {
            SFTPClient sftp = device.getSftpClient();
            try (var outputStream = new FileOutputStream(outputFile); var tar = new TarArchiveOutputStream(outputStream)) {
                // POSIX mode stores paths longer than the 100-character tar name field instead of
                // failing on them.
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                DownloadStatus status = new DownloadStatus("Downloading", files.size());
                for (FileMetadata file : files) {
                    try {
                        if (file.isDirectory()) {
                            var entry = new TarArchiveEntry(file.getPath(), TarConstants.LF_DIR);
                            entry.setGroupId(file.getGroupId());
                            entry.setUserId(file.getUserId());
                            entry.setMode(file.getMode());
                            tar.putArchiveEntry(entry);
                            tar.closeArchiveEntry();
                            status.addCopiedFile(0);
                        } else if (file.isSymlink()) {
                            var entry = new TarArchiveEntry(file.getPath(), TarConstants.LF_SYMLINK);
                            entry.setLinkName(file.getTarget());
                            tar.putArchiveEntry(entry);
                            tar.closeArchiveEntry();
                            status.addCopiedFile(0);
                        } else {
                            var entry = new TarArchiveEntry(file.getPath());

                            entry.setGroupId(file.getGroupId());
                            entry.setUserId(file.getUserId());
                            entry.setMode(file.getMode());

                            // Container files are reached over SFTP under a directory named by the
                            // guid: guid abc and path /etc/hosts give /abc/etc/hosts.
                            var remotePath = "/" + container.getGuid() + file.getPath();

                            // The tar header needs the size before any data, so the size is
                            // fetched first, and the entry declares exactly that many bytes.
                            long size = sftp.size(remotePath);
                            entry.setSize(size);
                            tar.putArchiveEntry(entry);
                            try {
                                sftp.get(remotePath, new SFTPFileStream(size, tar));
                                tar.closeArchiveEntry();
                            } catch (IOException e) {
                                // Its header is written, so the file can't be skipped: the layer is given up.
                                throw new UncheckedIOException("Unable to copy file " + file.getPath(), e);
                            }
                            status.addCopiedFile(size);
                        }
                    } catch (IOException e) {
                        status.clear();
                        SystemLogger.error("Unable to copy file " + file.getPath(), LOG_CONTEXT, e);
                        console.pause();
                    }
                }
                // finish writes the tar end-of-archive blocks before the streams close.
                tar.finish();
                status.finish();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error creating layer image", e);
        }
    }

    private List<FileMetadata> loadContainerFiletree(ContainerMetadata container) throws IOException, InterruptedException {
        SystemLogger.message("Reading container filesystem metadata...", LOG_CONTEXT);
        // The contents of these directories are dropped, but the directories themselves are kept:
        // /proc/ stays and /proc/1/stat goes, while /procfs stays because the match needs the
        // trailing slash. Directory paths end in a slash because the listing uses ls -p.
        var systemDirs = List.of("/sys/", "/proc/", "/dev/", "/mnt/", "/run/", "/tmp/");
        // An exact path match, so only the root /.type is removed.
        var filterFiles = List.of("/.type");
        var files = device.listFilesystem(container).stream()
                .filter(fileMetadata -> !filterFiles.contains(fileMetadata.getPath()))
                .filter(f -> systemDirs.contains(f.getPath()) || systemDirs.stream().noneMatch(s -> f.getPath().startsWith(s))) //remove system folders
                .toList();
        SystemLogger.message("Found " + files.size() + " files", LOG_CONTEXT);
        return files;
    }

    /**
     * Asks again until both the connection and the API login succeed.
     */
    private void auth() {
        do {
            try {
                String host = console.prompt("Enter remote host", false);
                String username = console.prompt("Enter username", false);
                String password = console.prompt("Enter password", false);
                // Clearing right after the prompts takes the typed password off the screen.
                console.clear();
                device = new Device(host, username, password);
                // Forces the API login now so that wrong credentials show up here; SSH and SFTP
                // stay unopened until first used.
                device.getApiConnection();
            } catch (Exception e) {
                SystemLogger.error("Unable to connect", LOG_CONTEXT, e);
                if (device != null) {
                    // Closes whatever the failed attempt opened before the next try.
                    device.close();
                }
                device = null;
            }
        } while (device == null);
        SystemLogger.message("Connected", LOG_CONTEXT);
    }

    /**
     * Condition type for waitWhile, letting the polling lambdas query the device again on each
     * check.
     */
    public interface Functor<T> {
        T apply();
    }
}
