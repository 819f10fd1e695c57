/*
 * Wraps one Java object so it can be saved to disk, called through reflection and written into a
 * Zdd. A cell uses its ClassEntry owner's type, directory and store. Keyed cells are read from or
 * serialized to a per-key file in that directory. The dirty flag decides whether save writes, and
 * the owner's reference counts decide whether remove deletes. Text parameters become either cells
 * looked up by path in the store or literal cells parsed as integer, double, delimited string or
 * boolean. Their runtime types select a constructor or method, with a superclass-combination
 * search as the fallback.
 */
package sav.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sav.exception.POException;

class ObjectCell {
    ClassEntry owner;
    String key;
    Object value;
    /**
     * True when value may differ from its file; save skips writing while this is false, and
     * invokeNamed sets it after every call because the call may have changed value.
     */
    boolean dirty;
    static String tag = unscramble("");
    /**
     * Scratch state for the method search: findMethod fills methodName and paramTypes before
     * calling searchMethod, which overwrites searchTypes one position at a time.
     */
    String methodName;
    Class[] paramTypes;
    Class[] searchTypes;

    ObjectCell(ClassEntry owner) {
        this.owner = owner;
    }

    /**
     * Deserializes value from the key's file in the store directory; a missing or unreadable file
     * throws, and fis is closed in finally even if building the ObjectInputStream fails. The cell
     * starts clean, so save will not rewrite it.
     */
    ObjectCell(ClassEntry store, String key) throws Exception {
        this(store);
        this.key = key;
        File file = new File(store.dir, key + unscramble(""));
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream input = new ObjectInputStream(fis);
            value = input.readObject();
            input.close();
        } finally {
            fis.close();
        }
    }

    /**
     * A new in-memory value starts dirty so that the first save writes its file.
     */
    ObjectCell(ClassEntry store, String key, Object value) {
        this(store);
        this.key = key;
        this.value = value;
        dirty = true;
    }

    /**
     * Builds an ownerless literal cell, and the parse order matters: "42" becomes an Integer,
     * "4.5" fails Integer and becomes a Double, and only text that neither parser accepts reaches
     * the string and boolean checks.
     */
    ObjectCell(String value) {
        this.key = value;
        try {
            this.value = new Integer(value);
        } catch (NumberFormatException nfe) {
            try {
                this.value = new Double(value);
            } catch (NumberFormatException nfe2) {
                if (value.startsWith("")) {
                    // Drops the first and last characters, so a 7-character token keeps its 5
                    // inner characters.
                    value = value.substring(1, value.length() - 1);
                    this.value = value;
                    return;
                }
                if (value.equalsIgnoreCase(unscramble(""))) {
                    this.value = new Boolean(true);
                    return;
                }
                if (value.equalsIgnoreCase(unscramble(""))) {
                    this.value = new Boolean(false);
                    return;
                }
                this.value = value;
            }
        }
    }

    Object getValue() {
        if (value == null)
            return owner.type;
        else
            return value;
    }

    /**
     * Literal cells report primitive types so that exact reflective lookup matches parameters
     * declared as int, double or boolean; for example, "3" gives Integer.TYPE, which matches
     * m(int) but not m(Integer).
     */
    Class getValueType() {
        if (owner == null) {
            if (value instanceof Integer)
                return Integer.TYPE;
            else if (value instanceof Double)
                return Double.TYPE;
            else if (value instanceof Boolean)
                return Boolean.TYPE;
            else
                return value.getClass();
        } else if (value == null)
            return owner.type.getClass();
        else
            return owner.type;
    }

    public String toString() {
        if (owner.name == null)
            return owner.name;
        if (key == null)
            return tag + " " + owner.name;
        return tag + " " + owner.name + unscramble("") + key;
    }

    /**
     * When incRefs is set, the owner's count for key is raised even if nothing is written; the
     * dirty flag is cleared only after a successful write.
     */
    synchronized void save(boolean incRefs) throws Exception {
        if (key == null)
            return;
        if (incRefs)
            owner.increment(key);
        if (!dirty)
            return;
        File file = new File(owner.dir, key + unscramble(""));
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ObjectOutputStream output = new ObjectOutputStream(fos);
            output.writeObject(value);
            output.close();
        } finally {
            fos.close();
        }
        dirty = false;
    }

    /**
     * The file is deleted only when owner.decrement returns true; otherwise the method returns and
     * the file stays.
     */
    synchronized void remove() throws Exception {
        if (!owner.decrement(key))
            return;
        new File(owner.dir, key + unscramble("")).delete();
    }

    /**
     * Reads a public field of value by reflection; a null field writes nothing.
     */
    synchronized void writeField(String fieldname, Zdd zdd) throws Exception {
        ensureBound();
        Field field = owner.type.getField(fieldname);
        Object x = field.get(value);
        if (x != null)
            writeValue(x, zdd);
    }

    void ensureBound() throws Exception {
        if (owner.name == null)
            throw new POException(unscramble("") + tag + " " + key + "");
    }

    /**
     * Strings and booleans are added as plain text, and numbers as a CompoundName with the true
     * flag. Any other object is resolved through the store and written as that cell's path.
     */
    void writeValue(Object x, Zdd zdd) throws IOException, Exception {
        if (x instanceof String) {
            zdd.add((String) x);
            return;
        }
        if (x instanceof Integer || x instanceof Double) {
            zdd.add(new CompoundName(x.toString(), true));
            return;
        }
        if (x instanceof Boolean) {
            zdd.add(x.toString());
            return;
        }
        ObjectCell obj = owner.store.lookupObject(x);
        zdd.add(new CompoundName(obj.toString(), ' '));
    }

    /**
     * Like writeValue, except that non-numeric objects go through toString instead of a store
     * lookup.
     */
    void writeSimple(Object x, Zdd zdd) throws IOException, Exception {
        if (x instanceof Integer || x instanceof Double) {
            zdd.add(new CompoundName(x.toString(), true));
            return;
        }
        zdd.add(x.toString());
    }

    /**
     * The owner's nullCell makes a new instance; every other cell calls a fixed method name on its
     * value.
     */
    synchronized void invoke(String[] params, Zdd zdd) throws Exception {
        if (this == owner.nullCell) {
            construct(params, zdd);
            return;
        }
        invokeNamed(unscramble(""), params, zdd);
    }

    /**
     * Steps run in order: resolve each parameter, take its type, pick the constructor by those
     * exact types, then unwrap the values. The new instance is registered through lookupObject and
     * its path is written.
     */
    void construct(String[] params, Zdd zdd) throws Exception {
        ensureBound();
        int n = params.length;
        ObjectCell[] args = new ObjectCell[n];
        for (int i = 0; i < n; i++) {
            args[i] = resolveArg(params[i]);
        }
        Class[] typev = new Class[n];
        for (int i = 0; i < n; i++) {
            typev[i] = args[i].getValueType();
        }
        Constructor cstr = owner.type.getConstructor(typev);
        Object[] argv = new Object[n];
        for (int i = 0; i < n; i++) {
            argv[i] = args[i].getValue();
        }
        Object newobj = cstr.newInstance(argv);
        ObjectCell obj = owner.store.lookupObject(newobj);
        zdd.add(new CompoundName(obj.toString(), ' '));
    }

    ObjectCell resolveArg(String param) throws Exception {
        // Parameters starting with the tag and a space refer to existing cells; anything else is
        // parsed as a literal.
        if (param.startsWith(tag + " "))
            return owner.store.lookupPath(param);
        return new ObjectCell(param);
    }

    synchronized void invokeNamed(String name, String[] params, Zdd zdd) throws Exception {
        ensureBound();
        int n = params.length;
        ObjectCell[] args = new ObjectCell[n];
        for (int i = 0; i < n; i++) {
            args[i] = resolveArg(params[i]);
        }
        Class[] typev = new Class[n];
        for (int i = 0; i < n; i++) {
            typev[i] = args[i].getValueType();
        }
        Method method = findMethod(name, typev);
        Object[] argv = new Object[n];
        for (int i = 0; i < n; i++) {
            argv[i] = args[i].getValue();
        }
        Object retn = method.invoke(value, argv);
        if (retn != null) {
            writeValue(retn, zdd);
        }
        dirty = true;
    }

    /**
     * Exact lookup runs first. If it fails with no arguments, the original exception is rethrown.
     * Otherwise the types are copied and searched. For example, an ArrayList argument against
     * m(AbstractList) fails the exact lookup, then the search tries ArrayList and finds
     * AbstractList.
     */
    Method findMethod(String name, Class[] typev) throws Exception {
        Method method = null;
        NoSuchMethodException nsme = null;
        try {
            method = owner.type.getMethod(name, typev);
        } catch (NoSuchMethodException ex) {
            nsme = ex;
        }
        if (method != null)
            return method;

        int n = typev.length;
        if (n == 0) {
            throw nsme;
        }
        methodName = name;
        paramTypes = new Class[n];
        for (int i = 0; i < n; i++) {
            paramTypes[i] = typev[i];
        }
        searchTypes = new Class[n];
        method = searchMethod(0);
        if (method != null)
            return method;

        // Rethrows the exception from the exact lookup, not one from the search.
        throw nsme;
    }

    // tries every combination of the argument types and their superclasses
    Method searchMethod(int i) {
        // The search goes depth-first with the last position varying fastest and returns the first
        // match. Each chain ends after Object, and interfaces are never tried.
        Class clazz = paramTypes[i];
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            searchTypes[i] = clazz;
            if (i == searchTypes.length - 1) {
                try {
                    return owner.type.getMethod(methodName, searchTypes);
                } catch (Exception e) {
                }
            } else {
                Method method = searchMethod(i + 1);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * Writes each non-null public field and each qualifying no-argument method as a named entry; a
     * SecurityException leaves that array empty.
     */
    synchronized void writeMembers(Zdd zdd) throws IOException {
        Field[] field = new Field[0];
        Method[] method = new Method[0];
        try {
            field = owner.type.getFields();
        } catch (SecurityException e) {
        }
        try {
            method = owner.type.getMethods();
        } catch (SecurityException e) {
        }

        int n = field.length;
        for (int i = 0; i < n; i++) {
            String name = field[i].getName();
            Object value = null;
            try {
                value = field[i].get(this.value);
            } catch (Exception e) {
            }
            if (value != null) {
                // Each entry is a change, then pushLevel(56), then the value, then two pops; a
                // non-IO write failure is swallowed, but the pops still run.
                zdd.change(name);
                zdd.pushLevel(56);
                try {
                    writeSimple(value, zdd);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                }
                zdd.pop();
                zdd.pop();
            }
        }

        Object[] nullArglist = new Object[0];
        n = method.length;
        for (int i = 0; i < n; i++) {
            String mthdname = method[i].getName();
            // Only method names with the prefix are kept; the first three characters are cut, the
            // rest lowercased, and empty or excluded names are skipped.
            if (mthdname.startsWith(unscramble(""))) {
                mthdname = mthdname.substring(3);
                if (mthdname.length() == 0)
                    continue;
                mthdname = mthdname.toLowerCase();
                if (mthdname.equals(unscramble("")))
                    continue;
            } else
                continue;
            // Only zero-parameter methods are invoked; an exception leaves value null, so no entry
            // is written.
            if (method[i].getParameterTypes().length != 0)
                continue;
            Object value = null;
            try {
                value = method[i].invoke(this.value, nullArglist);
            } catch (Exception e) {
            }
            if (value != null) {
                zdd.change(mthdname);
                zdd.pushLevel(56);
                try {
                    writeSimple(value, zdd);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                }
                zdd.pop();
                zdd.pop();
            }
        }
    }

    /**
     * XORs each character with one of five constants chosen by its index mod 5, on the array from
     * toCharArray; applying it twice returns the input.
     */
    private static String unscramble(String text) {
// in-place
        char[] chars = text.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 75;
                    break;
                case 1:
                    chars[i] ^= 28;
                    break;
                case 2:
                    chars[i] ^= 25;
                    break;
                case 3:
                    chars[i] ^= 23;
                    break;
                default:
                    chars[i] ^= 22;
                    break;
            }
        }
        return new String(chars);
    }
}
