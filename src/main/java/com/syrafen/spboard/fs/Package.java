/*
 * Packs a folder tree into one file and serves its files back by relative path. loadFolder walks
 * the folder into map, pairing each relative file path with its offset and length in the data
 * section, and into root, a nested name tree. savePackage writes a text header of version, base
 * path, record count, key and value lines, the tree as JSON and a padded line holding the data
 * start, then appends every file body in map order. open reads that header back, after which
 * readFile and getStream add the data start to a stored offset to reach one file's bytes.
 * appendEntries lists one folder and findEntries matches .png names by prefix.
 */
package com.syrafen.spboard.fs;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.PolishHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Package implements IStorage {

    private static final String CIPHER = "DES";
    private static final String PASSWORD = "";
    private static final String ENCODING = "UTF8";


    /**
     * Static counters shared by all instances: folder walks, saves and opens add to them, and only
     * resetCounters sets them back to zero.
     */
    public static int FILES_FOUND_IN_FOLDER         = 0;
    public static int FOLDERS_FOUND_IN_FOLDER       = 0;
    public static int FILES_SAVED                   = 0;
    public static int BYTES_SAVED                   = 0;
    public static int FILES_VERIFIED                = 0;

    private final boolean  USE_DES       = false;

//---------------------------------
    private Cipher         encipher;
    private Cipher         decipher;
    /**
     * Folder tree keyed by name: a null value marks a file, a nested HashMap a folder; it feeds
     * the JSON line of the header.
     */
    private HashMap<String, Object> root;
    /**
     * Relative file path to offset;length within the data section; its sorted order fixes both the
     * offsets loadFolder assigns and the order store appends bodies, so the two agree.
     */
    private SortedMap<String,String> map;
    private long           offset = 0;      //offset of data section from file beginning
    /**
     * Absolute start of the data section, taken from the last header line by open; readFile and
     * getStream add it to each stored offset.
     */
    private long           inOffset;
//---------------------------------

    private String         FILE;
//---------------------------------

    private String           basicPath;
    /**
     * Written as the first header line and replaced by whatever open reads there.
     */
    private String           version = "";


    public Package() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        map = new TreeMap<>();
        root = new HashMap<>();
        if (USE_DES) initDes();
    }
//---------------------------------

    private void initDes() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DESKeySpec keySpec = new DESKeySpec(PASSWORD.getBytes(ENCODING));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CIPHER);
        SecretKey key = keyFactory.generateSecret(keySpec);

        encipher = Cipher.getInstance(CIPHER);
        encipher.init(Cipher.ENCRYPT_MODE, key);
        decipher = Cipher.getInstance(CIPHER);
        decipher.init(Cipher.DECRYPT_MODE, key);


    }

    /**
     * decrypt and encrypt return their argument unchanged, so every header line is stored and read
     * as plain text.
     */
    private String decrypt(String todec) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException {
        return todec;
    }
    private String encrypt(String toe) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
        return toe;
    }

//---------------------------------

    private String pair(long start, long length) {
        return String.format("%d;%d", start, length);
    }

    /**
     * Records every regular file under path: its key is the absolute path with basepath removed,
     * e.g. /data/pkg/img/a.png becomes img/a.png, and its map value stays empty until loadFolder
     * fills it. Anything that is not a regular file is treated as a folder and gets its own nested
     * bench.
     */
    private void load(String basepath, String path, HashMap<String, Object> bench) throws IOException {
        File entry = new File(path);
        if (entry.isDirectory()) {
            File[] entries = entry.listFiles();
            for (File item : entries) {
                if (item.isFile()) {
                    String p = item.getAbsolutePath().replace(basepath, "");
                    map.put(p, "");
                    bench.put(item.getName(), null);

                    FILES_FOUND_IN_FOLDER++;
                } else {

                    HashMap<String, Object> newBench = new HashMap<>();
                    bench.put(item.getName(), newBench);

                    FOLDERS_FOUND_IN_FOLDER ++;
                    load(basepath, item.getAbsolutePath(), newBench);
                }
            }
        } else {
            // Only a directory can start or continue the walk; a file or missing path passed here
            // is rejected.
            throw new IllegalArgumentException("item: " + path +
                                                       " cannot be load because of unknown type");
        }

    }

    public static void resetCounters() {
        FILES_FOUND_IN_FOLDER = 0;
        FOLDERS_FOUND_IN_FOLDER = 0;
        FILES_SAVED = 0;
        BYTES_SAVED = 0;
        FILES_VERIFIED = 0;
    }

    /**
     * Rebuilds map and root from a folder, then assigns offsets in sorted key order: a.png of 10
     * bytes and b/c.png of 5 bytes get 0;10 and 10;5, leaving offset at 15.
     */
    @Override
    public void loadFolder(String path) throws IOException {
        offset = 0;
        basicPath = path;
        // The trailing slash makes the removed prefix end with a separator, so keys come out
        // without a leading slash.
        if (!basicPath.endsWith("/")) {
            basicPath += "/";
        }
        // Clearing first keeps entries from an earlier load or open out of the new package.
        root.clear();
        map.clear();
        load(basicPath, path, root);


        for (Map.Entry<String, String> en : map.entrySet()) {

            File f = new File(basicPath + "/" + en.getKey());

            en.setValue(pair(offset, f.length()));

            offset += f.length();
        }

        printTree(root, 0);
    }


    /**
     * Logs the tree for debugging, indenting three underscores per level.
     */
    private void printTree(HashMap<String, Object> bench, int level) {
        char[] tabb = new char[level * 3];
        Arrays.fill(tabb, '_');
        String tab = new String(tabb);
        for (String key : bench.keySet()) {
            Object val = bench.get(key);
            if (val == null) {
                Dbg.d("" + tab + key);
            } else {
                Dbg.d("" + tab + key);
                printTree((HashMap<String, Object>) val, level + 1);
            }
        }

    }

    /**
     * Inverse of jsonizeTree: each object's n is the name, and the presence of c, even as an empty
     * array, makes it a folder whose children are read recursively.
     */
    private void unserializeTree(HashMap<String, Object> bench, JSONArray arr) {
        for (int i = 0; i < arr.size(); i ++) {
            JSONObject o = (JSONObject)arr.get(i);

            String name = (String)o.get("n");

            if (o.containsKey("c")) {
                //is folder

                HashMap<String, Object> newBench = new HashMap<>();
                bench.put(name, newBench);

                unserializeTree(newBench, (JSONArray)o.get("c"));

            } else {

                bench.put(name, null);
            }
        }

    }


    /**
     * Writes each entry as an object with n set to its name and, for folders only, c holding its
     * children, so an empty folder keeps an empty c and reads back as a folder.
     */
    private void jsonizeTree(HashMap<String, Object> bench, JSONArray level) {

        for (String key : bench.keySet()) {
            JSONObject o = new JSONObject();

            level.add(o);
            o.put("n", key);
            Object val = bench.get(key);
            if (val != null) {
                JSONArray a = new org.json.simple.JSONArray();

                o.put("c", a);
                jsonizeTree((HashMap<String, Object>)val, a);
            }
        }
    }

    @Override
    public void savePackage(String path) throws Exception {
        store(map, path);
    }

    public String getBasicPath() {
        return basicPath;
    }

    /**
     * Writes the text header with FileWriter, then reopens the file in append mode and copies each
     * file body in map key order, the same order loadFolder used for offsets. An existing file is
     * replaced.
     */
    @SuppressWarnings("unchecked")
    private void store(SortedMap<String,String> tosave, String file) throws Exception{

        FileWriter fw = new FileWriter(file);
        ArrayList<String> fileToAppend = new ArrayList<>(tosave.size());
        try {

            fw.write(encrypt(version));
            fw.write('\n');

            Dbg.d("\n\n\n" + basicPath + "\n\n\n");
            fw.write(encrypt(basicPath));
            fw.write('\n');

            fw.write(encrypt(String.valueOf(tosave.size())));
            fw.write('\n');

            for (String key : tosave.keySet()) {

                fileToAppend.add(key);

                fw.write(encrypt(key));
                fw.write('\n');

                fw.write(encrypt(tosave.get(key)));
                fw.write('\n');
            }

            JSONArray jsfiles = new JSONArray();
            jsonizeTree(root, jsfiles);
            Dbg.i("DESC: " + jsfiles);
            fw.write(encrypt(jsfiles.toJSONString()));
            fw.write('\n');



            // Flushing before measuring makes the file length include every header character
            // written so far.
            fw.flush();

            // The data section starts after the header plus the 40-character size field and its
            // newline; a header of 1000 bytes yields 1041.
            long size = (new File(file).length()) + 40 + 1;
            Dbg.d("offset is " + size);
            String last = encrypt(String.valueOf(size));
            int l = last.length();
            // Padding to exactly 40 characters keeps the size line's length fixed whatever the
            // number of digits, which the +40 above depends on.
            for (int i = 0; i < 40 - l; i ++) {
                last += " ";
            }

            fw.write(last);
            fw.write('\n');
            fw.flush();
        } finally {
            fw.close();
        }

        FileOutputStream fout = new FileOutputStream(file, true);
        long total = 0;
        try {
            for (String key : fileToAppend) {
                // Each body is copied from basicPath plus its key; the byte counts feed the static
                // counters and the total.
                long added = Helpers.writeFileToStream(fout, basicPath + key);
                FILES_SAVED ++;
                BYTES_SAVED += added;
                total += added;
            }
        } finally {
            Helpers.closeStream(fout);
        }
        Dbg.d("saved " + total + " bytes in total");
        // Set only when the header and all bodies were written without an exception.
        FILE = file;
    }

    /**
     * Reads the header lines in the order store wrote them, rebuilding version, basicPath, map,
     * root and inOffset; readFile and getStream rely on the FILE and inOffset set here.
     */
    @Override
    public void open(String file) throws IOException, IllegalBlockSizeException, BadPaddingException {
        BufferedReader in =
                new BufferedReader(new FileReader(file), 1024);

        try {
            map.clear();
            root.clear();

            version = read(in);

            basicPath = read(in);

            // A non-numeric count line throws NumberFormatException.
            int len = Integer.valueOf(read(in));
            Dbg.d("found " + len + " records, processing....");
            for (int i = 0; i < len; i ++) {
                String key = read(in);
                String value = read(in);

                map.put(key, value);

                FILES_VERIFIED ++;
            }
            Dbg.d("...processed");

            String jstree = read(in);
            JSONArray tree = new org.json.simple.JSONArray();
            try {
                // A malformed tree line becomes an IOException carrying only the parser message.
                tree = (JSONArray)new JSONParser().parse(jstree);
            } catch (ParseException e) {
                throw new IOException(e.getMessage());
            }
            unserializeTree(root, tree);



            String ssize = read(in);
            Dbg.d("read offset >" + ssize + "<");
            // trim drops the space padding store added to reach 40 characters.
            long size = Long.valueOf(ssize.trim());
            Dbg.d("OFFSET IS: " + size);

            Dbg.d("OFFSET IS: " + size);

            inOffset = size;
        } finally {
            in.close();
        }

        FILE = file;
    }



    /**
     * Returns one line, or null at end of file.
     */
    private String read(BufferedReader in) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException {
        return decrypt(in.readLine());

    }

    @Override
    public byte[] readFile(String key) throws IOException {
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException("no file \"" + key + "\" on this package");
        } else {
            String desc = map.get(key);
            Dbg.d("test file desc: " + desc);
            String[] parts = desc.split(";");
            int offset = Integer.decode(parts[0]);
            int size = Integer.decode(parts[1]);
            Dbg.d("file offset:" + offset + ", size:" + size);
            // The compound assignment narrows the long sum back to int, so positions must stay
            // below Integer.MAX_VALUE.
            offset += inOffset;
            Dbg.d("read offset:" + offset + ", size:" + size);

            return Helpers.readStream(new FileInputStream(FILE), offset, size);
        }
    }


    @Override
    public InputStream getStream(String key) throws IOException {
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException("Brak pliku \"" + key + "\" w pakiecie");
        } else {
            String desc = map.get(key);
            Dbg.d("test file desc: " + desc);
            String[] parts = desc.split(";");
            int offset = Integer.decode(parts[0]);
            int size = Integer.decode(parts[1]);
            Dbg.d("file offset:" + offset + ", size:" + size);
            offset += inOffset;
            Dbg.d("read offset:" + offset + ", size:" + size);

            // Hands the opened file, the absolute offset and the size to ScopedInputStream.
            return new ScopedInputStream(new FileInputStream(FILE), offset, size);
        }
    }

    /**
     * Adding or writing single entries is rejected here; package content comes from loadFolder and
     * savePackage instead.
     */
    @Override
    public void storeFile(String path, byte[] body) throws Exception {
        throw new IllegalArgumentException("");
    }

    @Override
    public void storeFile(String path, InputStream body) throws Exception {
        throw new IllegalArgumentException("");
    }

    @Override
    public void write(String name, String body) throws IOException {
        throw new IllegalArgumentException("");
    }

    @Override
    public String getFreeName(String name) {
        throw new IllegalArgumentException("");
    }

    @Override
    public void appendEntries(ArrayList<DataRouter.PackageEntry> ret, String path, String pkg) {
        if (!path.endsWith("*")) throw new IllegalStateException("public void appendEntries(ArrayList<PackageEntry> ret) - needs to asterisk");

        String s = path.replace("*", "");

        Dbg.d("path len :" + s.length());
        String[] levels = s.split("/");
        HashMap<String, Object> bench = root;
        Dbg.d("Scanning tree for: " + s + ", has " + levels.length + " levels");
        Object node = bench;

        for (int l = 0; l < levels.length; l ++) {
            // A part naming a file yields null, which is rejected on the next step or after the
            // loop, so every part must name a folder.
            if (node == null) {
                throw new IllegalArgumentException("path not found in this package");
            } else {
                if (levels[l].length() == 0) continue;
                Dbg.d("Skipping level >" + levels[l] + "<, len " + levels[l].length());
                node = ((HashMap<String, Object>) node).get(levels[l]);
            }
        }

        if (node == null) {
            throw new IllegalArgumentException("path not found in this package");
        }
        Dbg.d("bench is " + node);

        HashMap<String, Object> folder = (HashMap<String, Object>) node;

        if (s.length() > 0) {
            s += "/";
        }

        for (String item : folder.keySet()) {
            DataRouter.PackageEntry entry = new DataRouter.PackageEntry();
            entry.name = item;

            // Folders are the entries with a non-null map value.
            entry.isDir = (folder.get(item) != null);
            entry.path = pkg + s + item;

            ret.add(entry);
        }
    }

    /**
     * Searches only keys ending in .png, comparing each file name up to its first dot against the
     * phrase by prefix, after both are lowercased and passed through PolishHelpers.normalize and
     * every * is removed from the phrase. For img/cat.small.png the compared name is cat.
     */
    @Override
    public void findEntries(ArrayList<DataRouter.PackageEntry> ret, String phrase, String pkg) {
        Dbg.d("find starting: " + pkg + " " + phrase);
        String s = PolishHelpers.normalize(phrase.replace("*", "").toLowerCase());
        Dbg.d("MAP size: " + map.size());
        for (String key : map.keySet()) {
            if (key.endsWith(".png")) {
                // lastIndexOf gives -1 for keys without a slash, so nameStart becomes 0 and the
                // name starts at the key's beginning.
                int nameStart = key.lastIndexOf("/") + 1;
                // extension dot is searched only within the file name
                CharSequence fname = key.subSequence(nameStart, key.indexOf(".", nameStart));

                if (PolishHelpers.normalize(fname.toString().toLowerCase()).startsWith(s)) {
                    DataRouter.PackageEntry entry = new DataRouter.PackageEntry();
                    entry.name = fname.toString();

                    // The key is appended to pkg directly, with no separator added.
                    entry.path = pkg + key;

                    entry.isDir = false;
                    ret.add(entry);
                }
            }
        }
    }



}
