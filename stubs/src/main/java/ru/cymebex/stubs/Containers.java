/*
 * Loads the container list from JSON once and rewrites the file after each change. print,
 * setStatus, shellRoot and add are synchronized because API and shell threads share one instance.
 */
package ru.cymebex.stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device stand-in's containers: their RouterOS properties in containers.json in the data
 * folder, and each one's root filesystem in the folder named after it.
 */
class Containers {
    static final String FILE = "containers.json";
    private final Path data;
    private final JSONArray list;

    Containers(Path data) throws IOException {
        this.data = data;
        list = new JSONArray(Files.readString(data.resolve(FILE)));
    }

    synchronized List<Map<String, String>> print() {
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Map<String, String> properties = new LinkedHashMap<>();
            list.getJSONObject(i).toMap().forEach((key, value) -> properties.put(key, value.toString()));
            result.add(properties);
        }
        return result;
    }

    private JSONObject find(String id) {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(".id").equals(id))
                return list.getJSONObject(i);
        }
        throw new IllegalArgumentException("no such item");
    }

    synchronized void setStatus(String id, String status) throws IOException {
        // Start and stop only record the status here: nothing in the container's folder is ever
        // run.
        find(id).put("status", status);
        save();
    }

    /**
     * The folder that /container/shell enters, or null when the container is not running.
     */
    synchronized Path shellRoot(String id) {
        JSONObject container = find(id);
        return "running".equals(container.optString("status")) ? data.resolve(container.getString("name")) : null;
    }

    /**
     * Creates a stopped container from an uploaded `docker save` archive (plain or gzipped): its
     * first layer becomes the new container's folder, tag, os and arch come from the image, and
     * the other properties from the command. Returns the new .id.
     */
    synchronized String add(Map<String, String> properties) throws IOException {
        Path image = data.resolve(properties.remove("file"));
        Map<String, String> jsons = new HashMap<>();
        try (TarArchiveInputStream tar = open(image)) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".json"))
                    jsons.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        JSONObject manifest = new JSONArray(jsons.get("manifest.json")).getJSONObject(0);
        JSONObject config = new JSONObject(jsons.get(manifest.getString("Config")));
        int last = 0;
        for (int i = 0; i < list.length(); i++)
            last = Math.max(last, Integer.parseInt(list.getJSONObject(i).getString(".id").substring(1), 16));
        JSONObject container = new JSONObject(properties);
        container.put(".id", "*" + Integer.toHexString(last + 1).toUpperCase());
        container.put("name", UUID.randomUUID().toString());
        container.put("tag", manifest.getJSONArray("RepoTags").getString(0));
        container.put("os", config.getString("os"));
        container.put("arch", config.getString("architecture"));
        container.put("status", "stopped");
        // A container runtime applies every entry of Layers in order, but this stub unpacks only
        // the first one, so files added by later layers are missing from the folder.
        String layer = manifest.getJSONArray("Layers").getString(0);
        try (TarArchiveInputStream tar = open(image)) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                if (entry.getName().equals(layer))
                    extract(new TarArchiveInputStream(tar), data.resolve(container.getString("name")));
            }
        }
        list.put(container);
        save();
        return container.getString(".id");
    }

    private static TarArchiveInputStream open(Path image) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(image));
        in.mark(1);
        boolean gzip = in.read() == 0x1f;
        in.reset();
        return new TarArchiveInputStream(gzip ? new GzipCompressorInputStream(in) : in);
    }

    private static void extract(TarArchiveInputStream layer, Path root) throws IOException {
        Files.createDirectories(root);
        // Folder modes are set last, so that a read-only folder still takes its files.
        Map<Path, Integer> folders = new LinkedHashMap<>();
        for (TarArchiveEntry entry; (entry = layer.getNextEntry()) != null; ) {
            Path path = root.resolve(entry.getName());
            if (entry.isSymbolicLink()) {
                Files.createSymbolicLink(path, Path.of(entry.getLinkName()));
                continue;
            }
            if (entry.isDirectory())
                Files.createDirectories(path);
            else
                Files.copy(layer, path);
            Files.setAttribute(path, "unix:uid", (int) entry.getLongUserId());
            Files.setAttribute(path, "unix:gid", (int) entry.getLongGroupId());
            if (entry.isDirectory())
                folders.put(path, entry.getMode());
            else
                Files.setPosixFilePermissions(path, permissions(entry.getMode()));
        }
        for (Map.Entry<Path, Integer> folder : folders.entrySet())
            Files.setPosixFilePermissions(folder.getKey(), permissions(folder.getValue()));
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++) {
            if ((mode & (1 << (all.length - 1 - i))) != 0)
                permissions.add(all[i]);
        }
        return permissions;
    }

    private void save() throws IOException {
        Files.writeString(data.resolve(FILE), list.toString(2));
    }
}
