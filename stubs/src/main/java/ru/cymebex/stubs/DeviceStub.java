package ru.cymebex.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for a MikroTik RouterOS device that runs containers, so that App runs against this
 * machine: the RouterOS API on port 8728 (ApiServer), and on port 22 SSH with the device's CLI
 * (DeviceShell) and SFTP whose root is the data folder. Settings, as system properties:
 * device.address (127.0.0.1), device.user and device.password (admin, admin), device.sample (the
 * sample data, stubs/sample) and device.data (the data folder, a new temporary one when unset).
 * A data folder without containers.json is first filled with a copy of the sample.
 */
public class DeviceStub implements Closeable {
    public static final int API_PORT = 8728;
    public static final int SSH_PORT = 22;
    private final ApiServer api;
    private final SshServer ssh;

    public DeviceStub(String address, String user, String password, Path sample, Path data) throws IOException {
        if (!Files.exists(data.resolve(Containers.FILE))) {
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path file : files.toList()) {
                    Path target = data.resolve(sample.relativize(file).toString());
                    if (!Files.isDirectory(target))
                        Files.copy(file, target, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Containers containers = new Containers(data);
        api = new ApiServer(address, API_PORT, user, password, containers);
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(address);
        ssh.setPort(SSH_PORT);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        ssh.setShellFactory(channel -> new DeviceShell(containers));
        ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(data));
        ssh.start();
    }

    public static void main(String[] args) throws IOException {
        String data = System.getProperty("device.data");
        Path folder = data == null ? Files.createTempDirectory("device") : Files.createDirectories(Path.of(data));
        new DeviceStub(System.getProperty("device.address", "127.0.0.1"),
                System.getProperty("device.user", "admin"), System.getProperty("device.password", "admin"),
                Path.of(System.getProperty("device.sample", "stubs/sample")), folder);
        System.out.println("Device stand-in is listening; data folder " + folder);
    }

    @Override
    public void close() throws IOException {
        api.close();
        ssh.stop(true);
    }
}
