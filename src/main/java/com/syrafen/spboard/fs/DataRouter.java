/*
 * Routes package paths of the form "prefix:/name" to the IStorage that holds them. The constructor
 * runs loadPackages, which opens the files in Constants.STORAGE_PACKAGES and names each package
 * after the last segment of its basic path. It then adds the owners storage under "$" and the
 * shared editor storage under "##". read, write, list, find, getFreeName and getFileStream split
 * or take a prefix, look up the storage, and pass on either the bare name or, for any "##" prefix,
 * the whole prefix:/name, from which the editor storage picks its folder. The static helpers build
 * paths and convert between package, editor and editor-folder forms.
 */
package com.syrafen.spboard.fs;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DataRouter {

    /**
     * Joins prefix and name, e.g. makePath("basic", "a.png") gives "basic:/a.png". String.split
     * reads it as a regex, and in a regex these two characters match themselves literally.
     */
    public final static String PREFIX = ":/";
    public final static String EDITOR_PREFIX = "##";
    public final static String OWNERS_PREFIX = "$";
    private static final String EXTENSION = "";
    private HashMap<String, IStorage> packages = new HashMap<String, IStorage>();
    private HashMap<String, IStorage> packagesByPath = new HashMap<String, IStorage>();

    public static String getPackagePrefix(String prefix) {
        return (prefix + PREFIX);
    }

    public static String getOwnerPrefix() {
        return (OWNERS_PREFIX);
    }

    public static String makeOwnerPath(String key) {
        return getOwnerPrefix() + PREFIX + key;
    }

    /**
     * Idempotent: "basic" becomes "##basic", and "##basic" is returned unchanged.
     */
    public static String getEditorPrefix(String prefix) {
        if (prefix.startsWith(EDITOR_PREFIX)) {
            return prefix;
        }
        return EDITOR_PREFIX + prefix;
    }

    public ArrayList<PackageEntry> list(String relative_path) {
        ArrayList<PackageEntry> ret = new ArrayList<PackageEntry>();

        relative_path += "*";

        UriPair u = extract(relative_path);
        String pkg = u.prefix;
        String name = u.name;

        Dbg.d("Router: " + pkg + " " + name);

        IStorage p = getPackage(pkg);

        p.appendEntries(ret, name, getPackagePrefix(pkg));

        return ret;
    }

    public ArrayList<PackageEntry> find(String relative_path) {
        ArrayList<PackageEntry> ret = new ArrayList<PackageEntry>();

        UriPair u = extract(relative_path);
        String pkg = u.prefix;
        String name = u.name;

        Dbg.d("Router: " + pkg + " " + name);

        IStorage p = getPackage(pkg);

        p.findEntries(ret, name, getPackagePrefix(pkg));

        return ret;
    }

    public InputStream read(String pkg, String name) throws IOException {

        Dbg.d("Router: " + pkg + " " + name);

        IStorage p = getPackage(pkg);

        // The editor storage derives its folder from the prefix inside the key, so it receives
        // "##basic:/a.png", while any other storage receives only "a.png".
        return p.getStream(pkg.startsWith(EDITOR_PREFIX) ? pkg + PREFIX + name : name);
    }

    public InputStream read(String uriWithPrefix) throws IOException {

        UriPair u = extract(uriWithPrefix);
        String pkg = u.prefix;
        String name = u.name;

        Dbg.d("Router: " + pkg + " " + name);

        IStorage p = getPackage(pkg);

        // Uses the same key rule as read(pkg, name): editor storage needs the prefix inside the
        // key.
        if (pkg.startsWith(EDITOR_PREFIX)) {
            name = pkg + DataRouter.PREFIX + name;
        }

        return p.getStream(name);
    }

    public void write(String pkg, String name, String str) throws IOException {
        Dbg.d("Router write: " + pkg + " " + name);
        IStorage p = getPackage(pkg);
        p.write(pkg.startsWith(EDITOR_PREFIX) ? pkg + PREFIX + name : name, str);
    }

    public String[] getPackages() {
        // The result includes the built-in "$" and "##" keys.
        return packages.keySet().toArray(new String[0]);
    }

    /**
     * Leaves out keys that start with "##" or "$". These are the two built-in storages and any
     * loaded package whose name begins that way.
     */
    public String[] getExtPackages() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String s : packages.keySet()) {
            if (s.startsWith(EDITOR_PREFIX)) {
                continue;
            }
            if (s.startsWith(OWNERS_PREFIX)) {
                continue;
            }
            ret.add(s);
        }
        return ret.toArray(new String[0]);
    }

    public DataRouter() throws IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        loadPackages();
    }

    /**
     * Splits at ":/", so "basic:/img/a.png" gives prefix "basic" and name "img/a.png". Without a
     * separator, or with nothing after it as in "basic:/", names has one element and names[1]
     * throws ArrayIndexOutOfBoundsException. Any text after a second ":/" is not kept.
     */
    public static UriPair extract(String string) {

        Dbg.d("Extracting " + string);
        String[] names = string.split(PREFIX);
        return new UriPair(names[0], names[1]);
    }

    /**
     * An exact key wins, so registered packages and the plain "##" key resolve directly. An
     * unknown prefix that does not start with "##" throws IllegalArgumentException.
     */
    private IStorage getPackage(String pkg) {

        IStorage p;

        if (!packages.containsKey(pkg)) {
            // every editor prefix is served by the shared editor storage
            if (pkg.startsWith(EDITOR_PREFIX)) {
                p = packages.get(EDITOR_PREFIX);
            } else {
                throw new IllegalArgumentException("couldn't route: " + pkg);
            }
        } else {
            p = packages.get(pkg);
        }

        return p;
    }

    public InputStream getFileStream(String uri) throws IOException {

        UriPair u = extract(uri);
        IStorage pkg = getPackage(u.prefix);

        if (u.prefix.startsWith(EDITOR_PREFIX)) {
            return pkg.getStream(u.prefix + DataRouter.PREFIX + u.name);
        } else {
            return pkg.getStream(u.name);
        }
    }

    public void loadPackages() throws IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        Dbg.d("loading packages");

        final File folder = new File(Constants.STORAGE_PACKAGES);

        Dbg.d("storage exists " + folder.exists());

        // listFiles returns null when the folder is not a directory or cannot be listed.
        final File[] list = folder.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String fname) {
                return fname.endsWith(EXTENSION);
            }
        });

        // A null result and an empty folder are treated the same: loading aborts with a
        // NullPointerException that carries a message for the user.
        if (list == null || list.length == 0) {
            throw new NullPointerException("Nie odnaleziono pakietu podstawowego, sprawdź czy katalog Mowik znajduje się na karcie pamięci urządzenia.");
        }

        IStorage pkg;
        String name;

        for (File pkgFile : list) {

            Dbg.d("adding package file " + pkgFile.getAbsolutePath());

            // The part of the file name before the first "_" (e.g. "basic" from "basic_v2") is
            // used in error messages and as the fallback name.
            name = pkgFile.getName().split("_")[0];

            pkg = new Package();

            // A BadPaddingException is rethrown as a new one whose message names the package. Any
            // other failure is logged and rewrapped as an IOException that carries the file path
            // and the name.
            try {

                pkg.open(pkgFile.getAbsolutePath());

            } catch (BadPaddingException e) {

                throw new BadPaddingException("" + name + "\" - upewnij się, że wpisane hasło jest prawidłowe");

            } catch (Exception e) {

                Dbg.e(e);

                throw new IOException("" + pkgFile.getAbsolutePath() + "\" podczas ładowania pakietu \"" + name + "\"");
            }

            pkg.open(pkgFile.getAbsolutePath());

            Dbg.d("basic path " + ((Package) pkg).getBasicPath());

            // Takes the last non-empty "/" segment. " /data/basic/ " is trimmed and split into "",
            // "data", "basic", so the package is registered as "basic". When no segment is
            // non-empty, the file-name prefix stays as the name.
            String[] parts = ((Package) pkg).getBasicPath().trim().split("/");

            String part;

            for (int i = parts.length - 1; i >= 0; i--) {
                part = parts[i];

                Dbg.d("part " + part);

                if (part != null && part.length() > 0) {
                    name = part;
                    break;
                }
            }

            Dbg.d("adding package " + name);

            // Two files that resolve to the same name stop loading, rather than one silently
            // replacing the other.
            if (packages.containsKey(name)) {
                throw new NullPointerException("Pakiet \"" + name + "\" występuje w więcej niż jednej wersji. Należy usunąć niepotrzebny plik z katalogu Mowik/Pakiety");
            }

            packages.put(name, pkg);
        }

        // The built-ins are put last, so they replace any loaded package that resolved to "$" or
        // "##".
        packages.put(OWNERS_PREFIX, new OwnersPackage());
        packages.put(EDITOR_PREFIX, new EditorsPackage());

        Dbg.i("loaded conf: " + this.toString());
    }

    /**
     * Returns the text before the first ":/", e.g. "basic" for "basic:/a.png", or null when the
     * name has no separator.
     */
    public String getPackageName(String mFileName) {
        if (!mFileName.contains(PREFIX)) {
            return null;
        }
        return mFileName.split(PREFIX)[0];
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(512);
        ret.append("Package router config:");
        for (String s : packages.keySet()) {
            ret.append("PKG:").append(s).append('\n');
        }
        return ret.toString();
    }

    public String getFreeName(String prefix, String base) {

        IStorage pkg = getPackage(prefix);
        // For an editor prefix the storage receives the full path, e.g. "##basic:/pic", and
        // returns a free name in that same form, such as "##basic:/pic_0".
        return pkg.getFreeName(prefix.startsWith(EDITOR_PREFIX) ? prefix + PREFIX + base : base);
    }

    public static String makePath(String prefix, String s) {
        return prefix + PREFIX + s;
    }

    /**
     * makeEditorPath("basic", "a.png") gives "##basic:/a.png". Unlike getEditorPrefix, it adds
     * "##" even when the prefix already starts with it.
     */
    public static String makeEditorPath(String prefix, String s) {
        return EDITOR_PREFIX + prefix + PREFIX + s;
    }

    /**
     * Matches only "$:/..." paths of the kind makeOwnerPath builds, not a bare "$".
     */
    public static boolean isOwners(String name) {
        return name.startsWith(OWNERS_PREFIX + PREFIX);
    }

    public String makeInternalPath(String imfile) {
        return null;
    }

    public static String editorToPkg(String image) {
        Dbg.i("converting from editor to pkg -> " + image);
        Dbg.i("editor folder " + Constants.EDITOR_FOLDER);

        // me is the index just past EDITOR_FOLDER + "/", and the first folder after it is taken as
        // the package. For example, EDITOR_FOLDER + "/basic/img/a.png" leaves "basic/img/a.png"
        // and returns "basic:/img/a.png".
        int me = image.indexOf(Constants.EDITOR_FOLDER + "/") + (Constants.EDITOR_FOLDER + "/").length();

        String s = image.substring(me);

        Dbg.i("converting from editor to pkg -> " + s);

        String pkg = s.split("/")[0];
        String name = s.replace(pkg + "/", "");

        s = getPackagePrefix(pkg) + name;

        Dbg.i("converting from editor to pkg -> " + s);

        return s;
    }

    public static String editorToPkgEditor(String image) {

        UriPair up = extract(image);

        // "basic:/a.png" becomes "##basic:/a.png", and "##basic:/a.png" stays as it is.
        String s = getEditorPrefix(up.prefix) + PREFIX + up.name;

        return s;
    }

    public static String pkgToEditor(String imfile) {
        UriPair up = extract(imfile);

        // Reverses editorToPkg: "basic:/img/a.png" becomes EDITOR_FOLDER + "/basic/img/a.png".
        String s = Constants.EDITOR_FOLDER + "/" + up.prefix + "/" + up.name;

        return s;
    }

    /**
     * Mutable holder for the two halves of a split path; extract fills it in.
     */
    public static class UriPair {

        public UriPair(String a, String b) {
            prefix = a;
            name = b;
        }
        public String prefix;
        public String name;
    }

    /**
     * One listing result, whose fields are set by a storage's appendEntries or findEntries.
     */
    public static class PackageEntry {

        public String name;
        public String path;
        public boolean isDir;
    }
}
