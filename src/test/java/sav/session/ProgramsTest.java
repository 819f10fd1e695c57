/*
 * Loads a small XML file into table files in temporary folders and checks their lines, and checks
 * start numbers, exports, record file reloads and failure on missing or unwritable files.
 */
package sav.session;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** Programs: the XML loaders, ScriptRunner and Exporter, run the way their mains run them. */
class ProgramsTest {

    /**
     * A root with two item elements, the first with id and kind, the second with id only and text
     * over two lines, and a note.
     */
    static final String XML = "<?xml version=\"1.0\"?>\n<root>\n  <item id=\"1\" kind=\"a\">first text</item>\n"
            + "  <item id=\"2\">second\n   text</item>\n  <note>plain</note>\n</root>\n";

    @TempDir Path dir;

    /**
     * Writes the XML afresh in the temporary folder on every call.
     */
    File xml() throws IOException {
        return Files.writeString(dir.resolve("doc.xml"), XML).toFile();
    }

    /**
     * Reads one table file of folder as lines in the default charset.
     */
    List<String> lines(File folder, String name) throws IOException {
        return Files.readAllLines(new File(folder, name).toPath(), Charset.defaultCharset());
    }

    /**
     * Builds a compound name by joining each further part to the name so far with 56.
     */
    static CompoundName path(String... parts) {
        CompoundName name = new CompoundName(parts[0]);
        for (int i = 1; i < parts.length; i++) name = new CompoundName(name, 56, new CompoundName(parts[i]));
        return name;
    }

    @Test
    void documentLoaderWritesOneNamedTablePerElementPath() throws Exception {
        File cache = dir.resolve("named").toFile();
        XmlDocumentLoader loader = new XmlDocumentLoader(cache);
        loader.setRootName("r");
        loader.setStatus(new ConsoleStatus());
        loader.setLineStatus(new ConsoleLineStatus(100));
        loader.loadPath(xml());
        assertEquals(List.of("r", "root"), lines(cache, "r"));
        // The rroot table starts with a header of its name and attribute names, then a row per
        // child with its values; the missing kind is left empty and note has no fields.
        assertEquals(List.of("rroot;id;kind", "item;1;a", "item;2;", "note"), lines(cache, "rroot"));
        // Text of both items goes to rrootitem, with the newline and spaces in the second text
        // folded to one space.
        assertEquals(List.of("rrootitem", "first text", "second text"), lines(cache, "rrootitem"));
    }

    @Test
    void cacheImporterNumbersElementsFromTheStartId() throws Exception {
        File cache = dir.resolve("numbered").toFile();
        XmlCacheImporter importer = new XmlCacheImporter(cache);
        // The write works only because the importer's constructor has already made the cache
        // folder; the stale file must be gone after the load.
        Files.writeString(new File(cache, "stale").toPath(), "x");
        importer.setRootName("r");
        importer.loadFileAt(xml(), 5);
        assertEquals(List.of("r;;", "5;;root"), lines(cache, "r"));
        // With start id 5 the root is 5, so its table is r5 and its children are numbered 1 to 3.
        assertEquals(List.of("r5;;;id;kind", "1;;item;1;a", "2;;item;2;", "3;;note;;"), lines(cache, "r5"));
        // The second item's text goes to r52: table r5, child 2.
        assertEquals(List.of("r52;;", "1;second text"), lines(cache, "r52"));
        assertFalse(new File(cache, "stale").exists());
    }

    @Test
    void scriptRunnerMainFillsTheGivenCacheDirectory() throws Exception {
        File cache = dir.resolve("cache").toFile();
        ScriptRunner.main(new String[] {"X", "a;", xml().getPath(), "r:s", cache.getPath()});
        // With no start id the root is 1, so the note, child 3, gets table rs13.
        assertEquals(List.of("rs;;", "1;;root"), lines(cache, "rs"));
        assertEquals(List.of("rs13;;", "1;plain"), lines(cache, "rs13"));
    }

    @Test
    void scriptRunnerStartsAfterTheLastStoredIdAndRemovesItsOwnCache() throws Exception {
        Session session = new Session();
        session.modifyBase(dir.resolve("base").toAbsolutePath().toString()); // absolute: a relative name throws
        Zdd cursor = session.base().getCursor();
        cursor.add(path("r", "s", "#3")).add(path("r", "s", "#8")).add(path("q", "#20"));
        ScriptRunner runner = new ScriptRunner(session);
        runner.parseFields("r:s");
        // Stored ids under r:s are 3 and 8, so the start is 9; the 20 under q does not count.
        assertEquals(9, runner.computeStartId());
        File cache = dir.resolve("own").toFile();
        runner.setCacheFile(cache);
        runner.loadIndexedFile(xml());
        assertEquals(List.of("rs;;", "9;;root"), lines(cache, "rs"));
        // The test expects the folder used above to be gone after executeScript runs with no cache
        // file set.
        runner.setCacheFile(null);
        runner.executeScript();
        assertFalse(cache.exists());
    }

    @Test
    void exporterWritesAFilePerTitledNumberedNode() throws Exception {
        Session session = new Session();
        session.modifyBase(dir.resolve("base").toAbsolutePath().toString()); // absolute: a relative name throws
        Zdd cursor = session.base().getCursor();
        cursor.add("item").add(path("item", "#1")).add(path("item", "#1", "#1")).add(path("item", "#2"));
        cursor.add("other").add(path("other", "#1"));
        for (CompoundName[] note : new CompoundName[][] {{path("item", "#1"), path("t", "First")},
                {path("item", "#1", "#1"), path("t", "Sub")}, {path("other", "#1"), path("t", "Other")}}) {
            // Attaches each title under level 57 of its node; reset returns the cursor for the
            // next note.
            cursor.change(note[0]).pushLevel(57).add("t").add(note[1]);
            cursor.reset();
        }
        Exporter exporter = new Exporter(session);
        exporter.loadLines(null); // no SELECTION
        File out = dir.resolve("out").toFile();
        exporter.exportFileNumberedFromTable(out, session.base().getCursor().duplicate());
        // Only numbered nodes with a title get a file, named by table and number, so item 2 gets
        // none.
        assertEquals(Set.of("item1", "other1"), Set.of(out.list()));
        // item1 holds its own title, its child's title Sub, then First again.
        assertEquals(List.of("First", "Sub", "First"), lines(out, "item1"));
        assertEquals(List.of("Other"), lines(out, "other1"));
        assertEquals(List.of(), openFilesUnder(out)); // each node's file is closed
    }

    /**
     * Reads the links in /proc/self/fd and keeps targets under folder; a link that cannot be read
     * maps to its own fd path, which never lies under folder.
     */
    static List<Path> openFilesUnder(File folder) throws IOException {
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.map(fd -> { try { return Files.readSymbolicLink(fd); } catch (IOException e) { return fd; } })
                    .filter(target -> target.startsWith(folder.toPath())).toList();
        }
    }

    @Test
    void aMissingInputFileIsReportedAndWritesNoTable() throws Exception {
        File cache = dir.resolve("cache").toFile(), missing = dir.resolve("nope.xml").toFile();
        ScriptRunner runner = new ScriptRunner(new Session());
        runner.parseFields("r");
        runner.setCacheFile(cache);
        assertThrows(FileNotFoundException.class, () -> runner.processIndexedFile(missing));
        XmlDocumentLoader loader = new XmlDocumentLoader(cache);
        loader.setRootName("r");
        assertThrows(FileNotFoundException.class, () -> loader.loadPath(missing));
        // The cache folder exists but holds no table, since cache.list returns an empty array only
        // for an existing folder.
        assertArrayEquals(new String[0], cache.list());
    }

    @Test
    void recordFilesReloadWithoutBlankRowsAndKeepTheLastField() throws Exception {
        // Three lines, the last with no line end, and é written in the default charset.
        Files.writeString(dir.resolve("t"), "t;a\n\u00e9t\u00e9;x\nlast;y", Charset.defaultCharset());
        NamedRecordFile table = new NamedRecordFile(dir.toFile(), new Vector<>(List.of("t")));
        table.load();
        assertEquals(3, table.rowCount());
        // rowCount counts the header line too, and the last line keeps its field y though no
        // newline ends it.
        assertEquals(List.of("last", "y"), table.rows.elementAt(2));
        table.save();
        table.load();
        // Saving and loading again adds no blank row.
        assertEquals(3, table.rowCount());
        assertEquals(List.of("t", "a"), table.header);
    }

    @Test
    void anEmptyTableFileIsAppendedTo() throws Exception {
        File cache = dir.resolve("named").toFile();
        XmlDocumentLoader loader = new XmlDocumentLoader(cache);
        // An empty rroot file already there still receives the header and rows.
        Files.createFile(cache.toPath().resolve("rroot"));
        loader.setRootName("r");
        loader.loadPath(xml());
        assertEquals(List.of("rroot;id;kind", "item;1;a", "item;2;", "note"), lines(cache, "rroot"));
    }

    @Test
    void aTableThatCannotBeWrittenFailsTheLoad() throws Exception {
        assumeTrue(new File("/dev/full").exists()); // every write to it fails: no space left
        File cache = dir.resolve("named").toFile();
        XmlDocumentLoader loader = new XmlDocumentLoader(cache);
        // Pointing rrootitem at /dev/full makes the item text write fail, which reaches the caller
        // as SAXException.
        Path full = Files.createSymbolicLink(cache.toPath().resolve("rrootitem"), Path.of("/dev/full"));
        loader.setRootName("r");
        assertThrows(SAXException.class, () -> loader.loadPath(xml()));
        Files.delete(full);
    }

    @Test
    void numberedTablesStartAtOneWhenNoTableExists() throws Exception {
        File cache = dir.resolve("fresh").toFile();
        XmlCacheImporter importer = new XmlCacheImporter(cache);
        importer.setRootName("r");
        // Start id 0 makes numbering begin at 1, so the root's table is r1.
        importer.loadReaderAt(new StringReader(XML), 0);
        assertEquals(List.of("r;;", "1;;root"), lines(cache, "r"));
        assertEquals(List.of("r1;;;id;kind", "1;;item;1;a"), lines(cache, "r1").subList(0, 2));
    }
}
