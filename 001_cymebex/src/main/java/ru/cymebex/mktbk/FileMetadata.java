package ru.cymebex.mktbk;

import lombok.Builder;
import lombok.Getter;

@Builder
public class FileMetadata {
    private String path;
    private String permissions;
    private String owner;
    private String group;
    @Getter
    private String target;

    public boolean isSymlink(){
        // `permissions` is an `ls -l` style string such as "drwxr-xr-x"; its first char gives the
        // file type.
        return permissions.startsWith("l");
    }

    public boolean isDirectory(){
        return permissions.startsWith("d");
    }

    /**
     * Owner and group must be numeric ids, otherwise NumberFormatException is thrown.
     */
    public int getGroupId() {
        return Integer.parseInt(this.group);
    }

    public int getUserId() {
        return Integer.parseInt(this.owner);
    }

    /**
     * At least 10 chars are required. For example, "-rwxr-x---" gives 7,5,0, which is 0750 (488).
     * An 's' or 't' in an execute slot counts as x; 's' or 'S' adds setuid (owner) or setgid
     * (group), 't' or 'T' the sticky bit.
     */
    public int getMode(){
        return (parseModeOctet(permissions.substring(1, 4)) << 6) +
                (parseModeOctet(permissions.substring(4, 7)) << 3) +
                (parseModeOctet(permissions.substring(7, 10))) +
                ("sS".indexOf(permissions.charAt(3)) >= 0 ? 04000 : 0) +
                ("sS".indexOf(permissions.charAt(6)) >= 0 ? 02000 : 0) +
                ("tT".indexOf(permissions.charAt(9)) >= 0 ? 01000 : 0);
    }

    private static int parseModeOctet(String bits) {
        return (bits.contains("r") ? 4 : 0) +
                (bits.contains("w") ? 2 : 0) +
                (bits.contains("x") || bits.contains("s") || bits.contains("t") ? 1 : 0);
    }

    public FileMetadata(String path, String permissions, String owner, String group, String target) {
        this.path = path;
        this.permissions = permissions;
        this.owner = owner;
        this.group = group;
        this.target = target;
    }

    public String getPath() {
        return path;
    }
}
