/*
 * Writes a ZIP archive from files and directory trees, and extracts an archive into a directory.
 * Directories are walked recursively, and names registered through addNofile are skipped at every
 * level. A non-empty directory adds only its contents, while an empty one gets an entry of its
 * own. Entry names are the File paths unless simpleName is set, in which case only bare file names
 * are stored. On extraction, each entry name is resolved against the target directory, and any
 * name that resolves outside it is rejected.
 */
package sav.outfit;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zipper {
    static final int BUFFER = 8192;

    /**
     * Holds bare names rather than paths; they are compared with File.getName, so a match skips a
     * file, or a whole directory, wherever it sits in the tree.
     */
    Vector nofiles = new Vector();
    File zfile;
    boolean simpleName;

    public Zipper(String zfile) throws IOException {
        this(new File(zfile));
    }

    public Zipper(File zfile) throws IOException {
        this.zfile = zfile;
    }

    /**
     * Pri simpleName zapisyvaet v ZIP tol'ko imena fajlov, bez putej
     */
    public Zipper(File zfile, boolean simpleName) throws IOException {
        this.zfile = zfile;
        this.simpleName = simpleName;
    }

    public void addNofile(String name) {
        nofiles.add(name);
    }

    public void zip(String dir) throws IOException {
        zip(new File(dir));
    }

    public void zip(File dir) throws IOException {
        // The archive's parent directories are created first; a bare file name has no parent, so
        // nothing is created.
        File file = zfile.getParentFile();
        if (file != null)
            file.mkdirs();
        FileOutputStream dest = new FileOutputStream(zfile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

        zip(dir, out);

        out.close();
    }

    public void zip(File[] dirs) throws IOException {
        File file = zfile.getParentFile();
        if (file != null)
            file.mkdirs();
        FileOutputStream dest = new FileOutputStream(zfile);

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        out.setMethod(ZipOutputStream.DEFLATED);

        zip(dirs, out);

        out.close();
    }

    private void zip(File[] dirs, ZipOutputStream out) throws IOException {
        for (int k = 0; k < dirs.length; k++)
            zip(dirs[k], out);
    }

    /**
     * The exclusion check runs before the name becomes a path, so it tests only the last name
     * segment.
     */
    private void zip(File file, ZipOutputStream out) throws IOException {
        String name = file.getName();
        int l = nofiles.size();
        for (int k = 0; k < l; k++)
            if (name.equals(nofiles.get(k)))
                return;

        // Without simpleName the stored name is the path as the File was built, for example
        // docs/a.txt when zipping docs. With it, only a.txt is stored, so equal names in different
        // folders would give duplicate entries, which ZipOutputStream rejects.
        if (!simpleName)
            name = file.getPath();

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be listed; this is reported as an
            // IOException carrying the name.
            if (files == null)
                throw new IOException(name);
            if (files.length > 0) {
                zip(files, out);
                return;
            }

            // Only empty directories get their own entry, which lets them survive a round trip;
            // unzip recreates them through the zero-size, no-dot rule.
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);

            out.closeEntry();
            return;
        }

        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        out.putNextEntry(entry);
        entry.setSize(file.length());

        FileInputStream inx = new FileInputStream(file);

        byte data[] = new byte[BUFFER];
        int count;
        // Copies in chunks of BUFFER bytes until read signals the end of the file.
        while ((count = inx.read(data)) > 0) {
            out.write(data, 0, count);
        }
        inx.close();
        out.closeEntry();
    }

    public void unzip(String dir) throws IOException {
        unzip(new File(dir));
    }

    public void unzip(File dir) throws IOException {
        dir.mkdirs();

        ZipFile zf = new ZipFile(zfile);
        try {
        Enumeration enm = zf.entries();
        while (enm.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)enm.nextElement();

            File file = entryFile(dir, entry.getName());
            // Entries flagged as directories, and zero-size entries whose names contain no dot,
            // become directories, so an empty file named README would come back as a folder.
            if (entry.isDirectory() || ((entry.getSize() == 0) && (entry.getName().indexOf('.') < 0))) {
                file.mkdirs();
                continue;
            }

            InputStream inx = zf.getInputStream(entry);
            if (inx == null)
                throw new IOException(decrypt(""));

            byte data[] = new byte[BUFFER];
            int count;

            // Parent folders are made for each file, because the archive may hold no separate
            // entries for them.
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();

            FileOutputStream outx = new FileOutputStream(file);
            // Both streams are closed even if a write fails, and the ZipFile is closed by the
            // outer finally.
            try {
            while ((count = inx.read(data)) > 0) {
                outx.write(data, 0, count);
            }
            } finally {
            inx.close();
            outx.close();
            }
        }

        } finally {
        zf.close();
        }
    }

    /**
     * Compares canonical paths, so names with .. segments cannot resolve outside dir: with dir
     * /out, a/b.txt is accepted and ../x throws an IOException naming the entry. The separator is
     * appended to the base so that /out2 is not taken as lying under /out.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix))
            throw new IOException(name);
        return file;
    }

    public Enumeration printZipList() throws IOException {
        // Prints each entry name to standard output in archive order.
        ZipFile zf = new ZipFile(zfile);
        Enumeration enm = zf.entries();
        while (enm.hasMoreElements()) {
            String name = ((ZipEntry)enm.nextElement()).getName();
            System.out.println(name);
        }
        zf.close();
        return null;
    }

    public void printDirList(String tmp, File dir) {
        // A path that is not a directory has its name printed with tmp before it; for a directory,
        // the method recurses with each subdirectory name appended to tmp.
        if (!dir.isDirectory())
            System.out.println(tmp + dir.getName());

        String names[] = dir.list();
        if (names == null)
            return;

        for (int k = 0; k < names.length; k++) {
            File file = new File(dir, names[k]);
            if (file.isDirectory()) {
                printDirList(tmp + names[k] + "", file);
                continue;
            }

            System.out.println(tmp + names[k]);
        }
    }

    private static String decrypt(String tmp) {
        char v[] = tmp.toCharArray();
        for (int k = 0, l = v.length; k < l; k++) {
            int k5 = (k % 5);
            switch (k5) {
                case 0:
                    v[k] = (char) ((int) v[k] ^ 14);
                    break;
                case 1:
                    v[k] = (char) ((int) v[k] ^ 40);
                    break;
                case 2:
                    v[k] = (char) ((int) v[k] ^ 47);
                    break;
                case 3:
                    v[k] = (char) ((int) v[k] ^ 21);
                    break;
                default:
                    v[k] = (char) ((int) v[k] ^ 100);
            }
        }
        return new String(v);
    }

}
