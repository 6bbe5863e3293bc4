package ru.cymebex.mktbk;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.json.JSONUtility;

/**
 * Writes a gzipped tarball in the layout of `docker save`: one layer folder, `repositories`, a
 * config JSON and `manifest.json`. It then writes a sidecar `<image>.meta.json`. One MessageDigest
 * instance is shared by every hash call, so a builder must not be used from several threads at
 * once.
 */
public class DockerImageBuilder {
    private final MessageDigest digest;
    private final ContainerMetadata containerMetadata;

    /**
     * Loads json template from resources and attempts to parse it
     *
     * @param templateName name of template to load
     * @return JSONObject with template contents
     */
    private JSONObject loadJsonTemplate(String templateName) {
        // Templates are read from the classpath at `template/<name>.json`. A missing resource
        // becomes a FileNotFoundException wrapped in a RuntimeException.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("template/" + templateName + ".json")) {
            if (inputStream == null)
                throw new FileNotFoundException(templateName + ".json");

            return new JSONObject(new JSONTokener(inputStream));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DockerImageBuilder(ContainerMetadata containerMetadata) {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        this.containerMetadata = containerMetadata;
    }

    /**
     * Builds docker container tarball from extracted files
     *
     * @param tarball tarball with container files
     * @param image   output tar.gz with imported docker image
     * @throws IOException whenever thrown
     */
    public void build(File tarball, File image) throws IOException {
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(image)); TarArchiveOutputStream tar = new TarArchiveOutputStream(gzipOutputStream)) {
            // The layer id is the SHA-256 hex of the input tarball. It serves as the folder name,
            // the `diff_ids` entry and the `repositories` value, so it is computed before anything
            // else is written.
            String layer = addLayer(tarball, tar);
            JSONObject repositories = new JSONObject();
            // Only the first two pieces of the split tag are used, e.g. "alpine:3" gives
            // {"alpine":{"3":"<layer>"}}. A tag without a colon leaves `repositories` as an empty
            // object.
            String[] tagParts = containerMetadata.getTag().split(Pattern.quote(":"));
            if (tagParts.length > 1) {
                JSONObject outLayerInfo = new JSONObject();
                outLayerInfo.put(tagParts[1], layer);
                repositories.put(tagParts[0], outLayerInfo);
            }
            createStringEntry("repositories", repositories.toString(), tar);
            JSONObject manifest = loadJsonTemplate("manifest");
            JSONObject json = loadJsonTemplate("config");
            json.put("os", containerMetadata.getOs());
            json.put("architecture", containerMetadata.getArch());
            json.getJSONObject("rootfs").getJSONArray("diff_ids").put("sha256:" + layer);
            // The config file is named after the hash of its own serialized text, so `json` must
            // not change between hashing and writing.
            String configFile = hash(json.toString()) + ".json";
            createStringEntry(configFile, json.toString(), tar);
            manifest.getJSONArray("RepoTags").put(containerMetadata.getTag());
            manifest.getJSONArray("Layers").put(layer + "/layer.tar");
            manifest.put("Config", configFile);
            JSONArray manifestArray = new JSONArray();
            manifestArray.put(manifest);
            createStringEntry("manifest.json", manifestArray.toString(), tar);
            // Writes the tar end-of-archive blocks before the gzip stream is closed by
            // try-with-resources.
            tar.finish();
        }


        // The sidecar is written only after the image stream closed without error. For image
        // "out.tar.gz" the sidecar is "out.tar.gz.meta.json".
        File metafile = new File(image.getPath() + ".meta.json");
        try (BufferedWriter metafileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(metafile)))) {
            metafileWriter.write(JSONUtility.serializeStructure(containerMetadata).toString());
        }
    }

    /**
     * Adds layer to container image
     *
     * @param tarball tarball with modified container contents
     * @param stream  output tarball stream for image
     * @throws IOException whenever thrown
     */
    private String addLayer(File tarball, TarArchiveOutputStream stream) throws IOException {
        // The whole file is read once here for hashing and again in createFile for copying.
        String layer = hashFile(tarball);
        createFolder(layer, stream);
        createFile(tarball, layer + "/layer.tar", stream);
        createStringEntry(layer + "/VERSION", "1.0", stream);
        JSONObject layerJson = loadJsonTemplate("layer");
        layerJson.put("id", layer);
        layerJson.put("os", containerMetadata.getOs());
        createStringEntry(layer + "/json", layerJson.toString(), stream);
        return layer;
    }

    /**
     * Adds new file to tar structure with specified data
     *
     * @param source file source
     * @param path   path of the entry in the tar
     * @param out    stream to output tarball
     * @throws IOException whenever thrown
     */
    private void createFile(File source, String path, TarArchiveOutputStream out) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(path);
        // The tar header records this size. The bytes copied must match it, or closeArchiveEntry
        // throws.
        entry.setSize(source.length());
        out.putArchiveEntry(entry);
        Files.copy(source.toPath(), out);
        out.closeArchiveEntry();
    }

    /**
     * Creates folder in tarball at specified path
     *
     * @param folder folder name to create
     * @param out    stream to output tarball
     * @throws IOException whenever thrown
     */
    private void createFolder(String folder, TarArchiveOutputStream out) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(folder, TarConstants.LF_DIR);
        out.putArchiveEntry(entry);
        out.closeArchiveEntry();
    }

    /**
     * Adds string data to tarball
     *
     * @param path string to save data to
     * @param data string data
     * @param out  stream to output tarball
     * @throws IOException whenever thrown
     */
    private void createStringEntry(String path, String data, TarArchiveOutputStream out) throws IOException {
        // The entry size is the UTF-8 byte count, not the char count; "é" counts as 2 bytes.
        byte[] stringBytes = data.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(path);
        entry.setSize(stringBytes.length);
        out.putArchiveEntry(entry);
        try (ByteArrayInputStream stringStream = new ByteArrayInputStream(stringBytes)) {
            stringStream.transferTo(out);
        }
        out.closeArchiveEntry();
    }

    /**
     * Computes the SHA-256 hash of a string
     *
     * @param something string
     * @return resulting hash
     */
    private String hash(String something) {
        // digest() also resets the shared digest, so each hash starts from an empty state.
        return hashToString(digest.digest(something.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Computes the SHA-256 hash of a file
     *
     * @param file file to hash
     * @return resulting hash
     */
    private String hashFile(File file) throws IOException {
        byte[] data = new byte[8192];
        int readBytes;
        try (BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file))) {
            // The digest must hold no leftover input here; every earlier use ended with digest(),
            // which resets it.
            while ((readBytes = fileInputStream.read(data)) > 0) {
                digest.update(data, 0, readBytes);
            }
        }

        return hashToString(digest.digest());
    }

    /**
     * Converts messagedigest byte array to hex string
     *
     * @param hashBytes hash bytes
     * @return hash string
     */
    private String hashToString(byte[] hashBytes) {
        StringBuilder hexString = new StringBuilder(2 * hashBytes.length);
        for (byte aHash : hashBytes) {
            // Masking with 0xff stops sign extension, so byte -1 gives "ff", not "ffffffff".
            // Single digits are zero-padded, e.g. 0x0a gives "0a".
            String hex = Integer.toHexString(0xff & aHash);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
