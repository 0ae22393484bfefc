/*
 * Keeps a string-to-string map mirrored in a text file, one "key;value" line per entry. The file
 * path is Constants.STORAGE_FOLDER with the given file name appended directly. The constructor
 * loads the whole file into the map at once, and after that contains and get answer from memory
 * only. Adding a new key appends a single line, while replacing or removing a key rewrites the
 * whole file from the map. Every line written passes through encrypt and every line read passes
 * through decrypt.
 */
package com.syrafen.spboard.fs;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Connectors {

    private static final String SEPARATOR = ";";
    private static final String CIPHER = "DES";
    private static final String PASSWORD = "";
    private static final String ENCODING = "UTF8";

    private Cipher encipher;
    private Cipher decipher;

    private final boolean USE_DES = false;
    /**
     * In-memory copy of the file; HashMap iteration order decides the order of lines whenever
     * saveAll rewrites it.
     */
    private HashMap<String, String> connections = new HashMap<String, String>();
    private String FILE_NAME = "";

    /**
     * A missing file leaves the map empty, and a malformed line stops construction with
     * IllegalArgumentException.
     */
    public Connectors(String file) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, NumberFormatException, IllegalBlockSizeException, BadPaddingException, IOException {
        FILE_NAME = file;
        if (USE_DES) initDes();
        load();
    }

    public void debug() {
        for (Map.Entry<String, String> e : connections.entrySet()) {
            Dbg.d("" + e.getKey() + " -> " + e.getValue());
        }
    }

    public boolean contains(String key) {
        return connections.containsKey(key);
    }

    public String get(String key) {
        return connections.get(key);
    }

    /**
     * The file is rewritten even when the key was not present.
     */
    public void remove(String key) throws IOException, IllegalBlockSizeException, BadPaddingException {
        connections.remove(key);
        saveAll();
    }

    /**
     * Truncates the file and writes every entry again. If the file does not exist yet, only its
     * path is logged and nothing is written.
     */
    private void saveAll() throws IOException, IllegalBlockSizeException, BadPaddingException {

        File file = new File(filePath());

        if (!file.exists()) {
            Dbg.i("" + filePath());
            return;
        }

        final BufferedWriter out = new BufferedWriter(new FileWriter(file, false), 1024);

        for (Map.Entry<String, String> e : connections.entrySet()) {

            out.append(makeRecord(e.getKey(), e.getValue()));
            out.newLine();
        }

        out.flush();
        out.close();
    }

    public void add(String key, String value) throws IOException, IllegalBlockSizeException, BadPaddingException {

        boolean doAll = false;

        // A key that is already present takes the full rewrite, because appending would leave two
        // lines for one key in the file.
        if (connections.containsKey(key)) {
            Dbg.i("this key is already connected to something");
            connections.remove(key);
            doAll = true;
        }

        connections.put(key, value);

        if (doAll) {
            saveAll();
        } else {
            // saveSingle opens the file in append mode, which creates it when missing, so the
            // first add also creates the file that saveAll later requires.
            saveSingle(key, value);
        }
    }

    private void saveSingle(String key, String value) throws IOException, IllegalBlockSizeException, BadPaddingException {

        final BufferedWriter out = new BufferedWriter(new FileWriter(filePath(), true), 1024);

        out.append(makeRecord(key, value));
        out.newLine();

        out.flush();
        out.close();
    }

    private CharSequence makeRecord(String key, String value) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // Neither part is escaped. Keys must not contain SEPARATOR, because load splits at the
        // first one, but values may contain it.
        String text = key + SEPARATOR + value;
        return encrypt(text);
    }

    private String filePath() {
        return Constants.STORAGE_FOLDER + FILE_NAME;
    }

    /**
     * readLine yields null at end of file, and decrypt passes that null through, which ends the
     * loop in load.
     */
    private String read(BufferedReader in) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException {
        return decrypt(in.readLine());
    }

    private void initDes() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DESKeySpec keySpec = new DESKeySpec(PASSWORD.getBytes(ENCODING));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CIPHER);
        SecretKey key = keyFactory.generateSecret(keySpec);
        encipher = Cipher.getInstance(CIPHER);
        encipher.init(Cipher.ENCRYPT_MODE, key);
        decipher = Cipher.getInstance(CIPHER);
        decipher.init(Cipher.DECRYPT_MODE, key);
    }

    // Records are stored as plain text; the ciphers are prepared only when USE_DES is on.
    private String decrypt(String todec) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException {
        return todec;
    }

    private String encrypt(String toe) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        return toe;
    }

    private void load() throws NumberFormatException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException {

        // The map is emptied before parsing, so afterwards it holds only what the file contains.
        connections.clear();

        File file = new File(filePath());

        if (!file.exists()) {
            Dbg.i("" + filePath());
            return;
        }

        final BufferedReader in = new BufferedReader(new FileReader(file), 1024);


        String line = null;

        try {
            while ((line = read(in)) != null) {

                Dbg.d("cons: splitting " + line);

                // With limit 2 the line is split at the first ';' only, so "mail;a;b" gives key
                // "mail" and value "a;b". A line without a separator, including an empty line,
                // yields one piece and throws.
                final String[] s = line.split(SEPARATOR, 2);

                if (s.length != 2) {
                    throw new IllegalArgumentException("Błąd w pliku " + FILE_NAME + " ," + s.length);
                }

                // When a key appears on several lines, the last line wins.
                connections.put(s[0], s[1]);
            }
        } finally {
            // The reader is closed even when a malformed line throws; entries read before that
            // line stay in the map.
            in.close();
        }

    }
}
