/*
 * Tests Zipper, Dir and FFilter against a small tree built under a temporary folder: zipping,
 * listing and unzipping, refusing entries that leave the target, deleting trees that hold symbolic
 * links, and filtering by suffix.
 */
package sav.outfit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    @TempDir
    Path tmp;

    /**
     * Builds src holding a.txt and sub/b.txt, so each test starts with two files at two depths.
     */
    Path tree() throws IOException {
        Path src = tmp.resolve("src");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "A");
        Files.writeString(src.resolve("sub/b.txt"), "B");
        return src;
    }

    @Test
    void zipListsAndUnzipsFolder() throws IOException {
        Path src = tree();
        Zipper z = new Zipper(tmp.resolve("z/x.zip").toFile());
        z.zip(src.toFile());
        // printZipList writes to System.out, so output goes to a buffer and the old stream is put
        // back in finally even when listing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        System.setOut(new PrintStream(list));
        try {
            z.printZipList();
        } finally {
            System.setOut(out);
        }
        // Two listed lines end in .txt, one for each file in the tree.
        assertEquals(2, list.toString().lines().filter(l -> l.endsWith(".txt")).count());
        Path back = tmp.resolve("back");
        z.unzip(back.toFile());
        // The extracted copy is looked up by appending the source file's whole path to back.
        assertEquals("B", Files.readString(Path.of(back.toString(), src.resolve("sub/b.txt").toString())));
    }

    @Test
    void unzipRefusesEntryOutsideTarget() throws IOException {
        File zip = tmp.resolve("evil.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs out of the in folder into tmp, so unzip must throw and write
            // nothing there.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write('x');
        }
        assertThrows(IOException.class, () -> new Zipper(zip).unzip(tmp.resolve("in").toFile()));
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    @Test
    void dirDeletesTree() throws IOException {
        Path src = tree();
        assertTrue(Dir.delete(src.toFile()));
        assertFalse(Files.exists(src));
    }

    @Test
    void dirDeletesLinkNotItsTarget() throws IOException {
        Path src = tree();
        Path out = Files.createDirectories(tmp.resolve("out/empty"));
        Files.writeString(tmp.resolve("out/c.txt"), "C");
        // The link inside sub points at out, which holds c.txt and an empty folder; deleting src
        // must remove the link but not what it points to.
        Files.createSymbolicLink(src.resolve("sub/link"), tmp.resolve("out"));
        assertTrue(Dir.delete(src.toFile()));
        assertTrue(Files.exists(tmp.resolve("out/c.txt")));
        Path keep = Files.createDirectories(tmp.resolve("keep"));
        Files.createSymbolicLink(keep.resolve("link"), tmp.resolve("out"));
        // deleteEmpty on a folder whose only entry is a link to out must leave out's empty folder
        // in place.
        new Dir(keep.toFile()).deleteEmpty(true);
        assertTrue(Files.exists(out));
    }

    @Test
    void ffilterAcceptsSuffix() throws IOException {
        Path src = tree();
        // Only a.txt passes the filter: b.txt lies inside sub and is not listed at the top level.
        assertArrayEquals(new String[] {"a.txt"}, src.toFile().list(new FFilter(".txt")));
    }
}
