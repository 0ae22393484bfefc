/*
 * Storage shared by every "##" editor prefix. It maps a key such as "##basic:/a.png" to the file
 * EDITOR_FOLDER/basic/a.png and reads, writes and probes files there directly on disk. load,
 * loadFolder and open only log, savePackage does nothing, and readFile returns null. Every key it
 * receives must contain the ":/" separator, because extract indexes the second piece of the split.
 */
package com.syrafen.spboard.fs;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.Helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class EditorsPackage implements IStorage {

    private static final String ENCODING = "UTF8";

    private void load(String prefix) throws IOException {
        Dbg.e("This package doesn't need to be loaded");
    }

    public void loadFolder(String path) throws IOException {
        // nie zaimplementowano
        Dbg.e("This package doesn't need to be loaded as folder");
    }

    public void savePackage(String path) throws Exception {
    }

    public EditorsPackage() {
    }

    public void open(String file) throws IOException, IllegalBlockSizeException, BadPaddingException {
        Dbg.e("This package doesn't need to be opened");
    }

    public byte[] readFile(String key) throws IOException {
        return null;
    }

    private static class UriPair {

        public UriPair(String a, String b) {
            prefix = a;
            name = b;
        }

        public String prefix;
        public String name;
    }

    private UriPair extract(String string) {
        String[] names = string.split(DataRouter.PREFIX);

        // replace removes every "##" in the prefix, not only a leading one. A key without ":/"
        // fails here with ArrayIndexOutOfBoundsException.
        return new UriPair(names[0].replace(DataRouter.EDITOR_PREFIX, ""), names[1]);
    }

    private String getPath(String key) {

        Dbg.d("Editor storage access " + key);

        UriPair url = extract(key);

        // For example, "##basic:/img/a.png" resolves to EDITOR_FOLDER + "/basic/img/a.png".
        String fullPath = Constants.EDITOR_FOLDER + "/" + url.prefix + "/" + url.name;

        return fullPath;
    }

    public InputStream getStream(String key) throws IOException {

        String filePath = getPath(key);

        Dbg.d("File path is " + filePath);

        return new FileInputStream(filePath);
    }

    public void storeFile(String path, byte[] body) throws Exception {
        throw new IllegalAccessException("not implemented");
    }

    public void storeFile(String path, InputStream body) throws Exception {
        throw new IllegalAccessException("not implemented");
    }

    public void write(String name, String body) throws IOException {

        Dbg.d("EDIT WR: " + name + ", body: " + body);

        String filePath = getPath(name);

        // FileOutputStream truncates an existing file, so the new body replaces all earlier
        // content. The parent folders must already exist, or the constructor throws
        // FileNotFoundException.
        FileOutputStream f = new FileOutputStream(filePath);

        Dbg.i("saving string as " + filePath + " body:" + body);

        try {
            f.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            throw e;
        } finally {
            Helpers.closeStream(f);
        }
    }

    /**
     * Tries suffixes from _0 upward until no such file exists. With "##basic:/pic" and pic_0
     * already present in EDITOR_FOLDER/basic, it returns "##basic:/pic_1", keeping the full editor
     * key.
     */
    public String getFreeName(String name) {
        int i = -1;
        String fname;

        do {
            i++;
            fname = name + "_" + i;
        } while (new File(getPath(fname)).exists());

        return fname;
    }

    public void appendEntries(ArrayList<DataRouter.PackageEntry> ret, String basePath, String prefix) {
        throw new IllegalStateException("public void appendEntries(ArrayList<PackageEntry> ret) - NOT IMPLEMENTED");
    }

    public void findEntries(ArrayList<DataRouter.PackageEntry> ret, String basePath, String prefix) {
        throw new IllegalStateException("public void findEntries(ArrayList<PackageEntry> ret) - NOT IMPLEMENTED");
    }
}
