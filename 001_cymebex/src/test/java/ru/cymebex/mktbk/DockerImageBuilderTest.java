/*
 * Builds a one-file layer tar, passes it with container metadata to DockerImageBuilder, and reads
 * the resulting gzip tar back to check that it has the layout of a docker save archive. The hex
 * SHA-256 of the layer names the layer folder. The same hash is repeated in manifest.json, in the
 * config's diff_ids, in the layer's json and in the repositories file. The metadata file written
 * beside the image carries the container's name and interface.
 */
package ru.cymebex.mktbk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerImageBuilderTest {
    @Test
    void buildsDockerArchiveAndMetadata(@TempDir Path dir) throws Exception {
        Path layer = dir.resolve("layer.tar");
        try (var tar = new TarArchiveOutputStream(Files.newOutputStream(layer))) {
            var entry = new TarArchiveEntry("etc/hostname");
            // The size must be set before the entry is written, since tar stores it in the header;
            // 4 is the byte length of "box\n".
            entry.setSize(4);
            tar.putArchiveEntry(entry);
            tar.write("box\n".getBytes(StandardCharsets.UTF_8));
            tar.closeArchiveEntry();
        }
        var container = new ContainerMetadata(Map.of(".id", "*1", "name", "0f1e", "tag", "alpine:3.19",
                "os", "linux", "arch", "arm64", "interface", "veth1"));
        Path image = dir.resolve("box.tar.gz");

        new DockerImageBuilder(container).build(layer.toFile(), image.toFile());

        var entries = new HashMap<String, String>();
        try (var tar = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(image)))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(layer)));
        var manifest = new JSONArray(entries.get("manifest.json")).getJSONObject(0);
        assertEquals(sha + "/layer.tar", manifest.getJSONArray("Layers").getString(0));
        assertEquals("alpine:3.19", manifest.getJSONArray("RepoTags").getString(0));
        assertEquals(Files.readString(layer, StandardCharsets.ISO_8859_1), entries.get(sha + "/layer.tar"));
        // The config entry is found through the name the manifest gives, not through a fixed path.
        var config = new JSONObject(entries.get(manifest.getString("Config")));
        assertEquals("sha256:" + sha, config.getJSONObject("rootfs").getJSONArray("diff_ids").getString(0));
        assertEquals("arm64", config.getString("architecture"));
        assertEquals(sha, new JSONObject(entries.get(sha + "/json")).getString("id"));
        // The tag "alpine:3.19" is expected to be split at the colon into repository alpine and
        // tag 3.19.
        assertEquals(sha, new JSONObject(entries.get("repositories")).getJSONObject("alpine").getString("3.19"));
        // The metadata file is named after the image with .meta.json appended; guid comes from the
        // name entry and ifname from interface.
        var meta = new JSONObject(Files.readString(dir.resolve("box.tar.gz.meta.json")));
        assertEquals("0f1e", meta.getString("guid"));
        assertEquals("veth1", meta.getString("ifname"));
    }
}
