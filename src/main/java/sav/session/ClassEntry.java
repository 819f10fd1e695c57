/*
 * Assigns numeric slot keys to objects of one class and keeps a reference count per slot in an
 * index file of 4-byte ints: offset 0 holds the used count and slot i sits at offset i*4.
 * cacheObject hands out keys, reusing free slots first, and get returns the cached ObjectCell for
 * a key. increment and decrement adjust a slot's count on disk, and the index file is created on
 * the first increment. The Hashtables, slot counters and free list are shared state, guarded by
 * synchronized methods on the entry.
 */
package sav.session;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Stack;

class ClassEntry {
    static final String SUFFIX = "";
    static final String EMPTY = "";
    static final int HEADER = 3;
    File dir;
    String name;
    Class type;
    /**
     * Key string to its ObjectCell, so get returns one cell per key.
     */
    Hashtable cellsByKey = new Hashtable();
    /**
     * Object to the ObjectIndex that holds parallel vectors of objects and their keys.
     */
    Hashtable keysByObject = new Hashtable();
    RandomAccessFile index;
    /**
     * Highest slot number handed out or found in the file.
     */
    long slotCount;
    int usedCount;
    /**
     * Slot keys whose count is zero, reused by nextSlot before new slots are made.
     */
    Stack freeSlots;
    ClassCache store;
    ObjectCell nullCell;

    ClassEntry(ClassCache store, String name) throws Exception {
        this.store = store;
        this.name = name;
        cellsByKey = new Hashtable();
        keysByObject = new Hashtable();
        freeSlots = new Stack();
        // Spaces in the name become path separators for the directory and dots for Class.forName,
        // so "a b C" gives a/b/C and a.b.C.
        String cname = name.replace(' ', File.separatorChar);
        dir = new File(store.root, cname);
        File indexFile = new File(dir, unscramble(""));
        if (indexFile.exists()) {
            open(indexFile);
        }
        // Class.forName throws when the class cannot be found, so the constructor fails.
        type = Class.forName(name.replace(' ', '.'));
        nullCell = new ObjectCell(this);
    }

    void open(File indexFile) throws Exception {
        index = new RandomAccessFile(indexFile, unscramble(""));
        // An empty file gets only its used-count header.
        if (index.length() == 0) {
            index.writeInt(usedCount);
            return;
        }
        usedCount = index.readInt();
        // The header int is not a slot, so a 20-byte file holds slots 1 to 4.
        slotCount = (index.length() / 4) - 1;
        // Zero-count slots are searched only when fewer slots are in use than exist.
        if (slotCount > usedCount) {
            for (long i = 1; i <= slotCount; i++) {
                index.seek(i * 4);
                if (index.readInt() == 0) {
                    freeSlots.push(String.valueOf(i));
                }
            }
        }
    }

    synchronized ObjectCell get(String name) throws Exception {
        if (name == null)
            return getNullCell();

        if (this.name == null) {
            return new ObjectCell(this, name);
        }
        ObjectCell cell = (ObjectCell) cellsByKey.get(name);
        if (cell == null) {
            cell = new ObjectCell(this, name);
            cellsByKey.put(name, cell);
        }
        return cell;
    }

    ObjectCell getNullCell() {
        return nullCell;
    }

    synchronized ObjectCell cacheObject(Object obj) throws Exception {
        ObjectIndex oi = (ObjectIndex) keysByObject.get(obj);
        if (oi != null) {
            // indexOf finds the object's position in the ObjectIndex, and the key at that position
            // is the object's existing key.
            int i = oi.objects.indexOf(obj);
            if (i >= 0) {
                return get((String) oi.keys.elementAt(i));
            }
        }
        String key = nextSlot();
        if (oi == null) {
            oi = new ObjectIndex(this);
        }
        oi.objects.addElement(obj);
        oi.keys.addElement(key);
        keysByObject.put(obj, oi);
        ObjectCell info = new ObjectCell(this, key, obj);
        cellsByKey.put(key, info);
        return info;
    }

    synchronized String nextSlot() throws Exception {
        if (!freeSlots.empty()) {
            // Slots are reused from the bottom of the stack, so the first one freed is the first
            // one reused.
            String slot = (String)freeSlots.firstElement();
            freeSlots.removeElementAt(0);
            return slot;
        } else {
            // Example: with slotCount 4 and no free slots, the new key is "5".
            slotCount += 1;
            return String.valueOf((int)slotCount);
        }
    }

    synchronized void increment(String key) throws Exception {
        if (index == null) {
            createIndex();
        }
        int slot = Integer.parseInt(key);
        int slots = (int) (index.length() / 4);

        // Example: a 12-byte file holds slots=3 (the header plus slots 1 and 2). Key "5" writes
        // zeros for slots 3 and 4 at offset 12, then a 1 at offset 20.
        if (slot >= slots) {
            index.seek(slots * 4);
            for (int i = slots; i < slot; i++) {
                index.writeInt(0);
            }
            usedCount += 1;
            index.writeInt(1);
            return;
        }
        index.seek(slot * 4);
        int count = index.readInt();
        // A slot rising from zero becomes used.
        if (count == 0) {
            usedCount += 1;
        }
        count += 1;
        index.seek(slot * 4);
        index.writeInt(count);
    }

    void createIndex() throws Exception {
        dir.mkdirs();
        File indexFile = new File(dir, unscramble(""));
        index = new RandomAccessFile(indexFile, unscramble(""));
        index.writeInt(usedCount);
    }

    /**
     * Returns true only when the count falls to zero. A count already at zero stays at zero and
     * gives false.
     */
    synchronized boolean decrement(String key) throws Exception {
        if (index == null)
            return false;
        int slot = Integer.parseInt(key);
        index.seek(slot * 4);
        int count = index.readInt();
        if (count > 0) {
            count -= 1;
            index.seek(slot * 4);
            index.writeInt(count);
            if (count == 0) {
                usedCount -= 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Each char is XORed with one of five constants, chosen by its position modulo 5.
     */
    private static String unscramble(String text) {
// in-place
        char[] chars = text.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 11;
                    break;
                case 1:
                    chars[i] ^= 101;
                    break;
                case 2:
                    chars[i] ^= 92;
                    break;
                case 3:
                    chars[i] ^= 30;
                    break;
                default:
                    chars[i] ^= 97;
                    break;
            }
        }
        return new String(chars);
    }
}
