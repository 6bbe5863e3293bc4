/*
 * Checks how FileMetadata turns an ls permission string and numeric owner and group fields into a
 * mode, type flags and ids.
 */
package ru.cymebex.mktbk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileMetadataTest {
    @Test
    void parsesModeTypeAndOwnerFromLsFields() {
        var file = FileMetadata.builder().permissions("-rwxr-x---").owner("1000").group("100").build();
        assertEquals(0750, file.getMode());
        assertEquals(1000, file.getUserId());
        assertEquals(100, file.getGroupId());
        assertFalse(file.isDirectory() || file.isSymlink());

        var folder = FileMetadata.builder().permissions("drwsr-xr-t").owner("root").build();
        assertTrue(folder.isDirectory());
        // An s in the owner's execute place adds setuid 04000 plus x, and a t in the others' place
        // adds sticky 01000 plus x: 04000 + 01000 + 0755 = 05755. A capital S, as below, sets
        // setgid without x: 02000 + 0640.
        assertEquals(05755, folder.getMode());
        assertEquals(02640, FileMetadata.builder().permissions("-rw-r-S---").build().getMode());
        // Owners are parsed only as numbers, so a name such as root throws when the id is
        // requested.
        assertThrows(NumberFormatException.class, folder::getUserId);
        assertTrue(FileMetadata.builder().permissions("lrwxrwxrwx").build().isSymlink());
    }
}
