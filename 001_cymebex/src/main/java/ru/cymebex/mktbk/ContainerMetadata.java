/*
 * Holds one container's settings as strings, keyed by the names the device API uses. The map
 * constructor fills the fields from one API row, and the JSON annotations let the same object be
 * saved and read back. keyOf gives a field's device name, so the restore command can be rebuilt
 * from the fields.
 */
package ru.cymebex.mktbk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.NoArgsConstructor;

import ru.cymebex.json.JSONProperty;
import ru.cymebex.json.JSONSerializable;

@Getter
@NoArgsConstructor
@JSONSerializable
public class ContainerMetadata {

    /**
     * The device's internal id, used by the start and stop commands and for opening the container
     * shell.
     */
    @JSONProperty
    @FieldAlias(".id")
    private String id;
    /**
     * The device's name field: validate matches on it, and it names the remote directory the files
     * are read from.
     */
    @JSONProperty
    @FieldAlias("name")
    private String guid;
    @JSONProperty
    private String tag;
    @JSONProperty
    private String comment;
    @JSONProperty
    private String os;
    @JSONProperty
    private String arch;
    @JSONProperty
    @FieldAlias("interface")
    private String ifname;
    @JSONProperty
    private String entrypoint;
    @JSONProperty
    private String mounts;
    @JSONProperty
    private String dns;
    @JSONProperty
    private String hostname;
    @JSONProperty
    private String workdir;
    @JSONProperty
    @FieldAlias("start-on-boot")
    private String autostart;
    @JSONProperty
    @FieldAlias("domain-name")
    private String domainname;
    @JSONProperty
    private String envlist;
    @JSONProperty
    private String logging;
    @JSONProperty
    @FieldAlias("root-dir")
    private String rootdir;
    @JSONProperty
    @FieldAlias("stop-signal")
    private String stopsignal;
    @JSONProperty
    private String user;
    /**
     * Restore leaves this out of the add command, since the device sets it.
     */
    @JSONProperty
    private String status;

    public boolean isRunning() {
        return "running".equals(status);
    }

    @Override
    public String toString() {
        // A running container with comment web gives "[R] web web1 nginx:latest linux arm64
        // veth1"; the [R] part appears only when it is running, and the comment only when it is
        // set.
        var line = new StringJoiner(" ");
        if (isRunning()) {
            line.add("[R]");
        }
        if (comment != null) {
            line.add(comment);
        }
        line.add(hostname);
        line.add(tag);
        line.add(os);
        line.add(arch);
        line.add(ifname);

        return line.toString();
    }

    /**
     * Builds the object from one API result row, matching keys to fields through keyOf. Unknown
     * keys are ignored and missing ones leave their field null, so {name=x, start-on-boot=yes}
     * sets guid to x and autostart to yes.
     */
    public ContainerMetadata(Map<String, String> data) {
        var fields = new HashMap<String, Field>();
        for (var field :
                getClass().getDeclaredFields()) {
            fields.put(keyOf(field), field);
        }
        for (var key :
                data.keySet()) {
            if (fields.containsKey(key)) {
                var field = fields.get(key);
                field.setAccessible(true);
                try {
                    field.set(this, data.get(key));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The field's name on the device: its alias, or else the field's own name.
     */
    static String keyOf(Field field) {
        // For example, autostart yields start-on-boot, while tag stays tag.
        String key = field.getName();
        if (field.isAnnotationPresent(FieldAlias.class)) {
            key = field.getAnnotation(FieldAlias.class).value();
        }
        return key;
    }

    /**
     * Runtime retention is needed because keyOf reads the alias by reflection while running.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface FieldAlias {
        String value();
    }
}
