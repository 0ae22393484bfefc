/*
 * Keeps editor files as plain files under the user storage folder, mapping each key to a path
 * there through getPath. getStream opens a key for reading, write replaces a key's contents, and
 * getFreeName probes for an unused key.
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

public class OwnersPackage implements IStorage {


    @Override
    public void open(String file) throws IOException, IllegalBlockSizeException, BadPaddingException {

    }

    @Override
    public void loadFolder(String folder) throws IOException {

    }

    @Override
    public void savePackage(String output) throws Exception {

    }

    @Override
    public byte[] readFile(String path) throws IOException {
        return null;
    }

    @Override
    public InputStream getStream(String path) throws IOException {
        // The caller owns the returned stream and must close it; a missing file surfaces as
        // FileNotFoundException.
        String filePath = getPath(path);
        Dbg.d("File path is " + filePath);

        return new FileInputStream(filePath);
    }

    @Override
    public void storeFile(String path, byte[] body) throws Exception {

    }

    @Override
    public void storeFile(String path, InputStream body) throws Exception {

    }

    @Override
    public void write(String name, String body) throws IOException {
        String filePath = getPath(name);

        // Opening creates the file or truncates an existing one, so earlier contents are lost even
        // if the write then fails.
        FileOutputStream f = new FileOutputStream(filePath);
        Dbg.i("saving string as " + filePath + " body:" + body);
        try {
            f.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both success and failure, so the file handle is always released.
            Helpers.closeStream(f);
        }
    }

    /**
     * Tries name_0, name_1 and so on until a path does not exist; if notes_0 exists and notes_1
     * does not, it returns notes_1. The bare name is never returned, and nothing is created.
     */
    @Override
    public String getFreeName(String name) {
        int i = -1;
        String fname = "";
        do {
            i ++;
            fname = name + "_" + i;
        } while (new File(getPath(fname)).exists());


        return fname;
    }

    /**
     * Every key is placed under USER_STORAGE_FOLDER after a slash, so a key containing slashes
     * reaches nested paths.
     */
    private String getPath(String key) {


        Dbg.d("Editor storage access " + key);


        return Constants.USER_STORAGE_FOLDER + "/" + key;

    }

    @Override
    public void appendEntries(ArrayList<DataRouter.PackageEntry> ret, String path, String pkg) {
        throw new IllegalStateException("public void appendEntries(ArrayList<PackageEntry> ret) - NOT IMPLEMENTED");

    }

    @Override
    public void findEntries(ArrayList<DataRouter.PackageEntry> ret, String path, String pkg) {
        throw new IllegalStateException("public void findEntries(ArrayList<PackageEntry> ret) - NOT IMPLEMENTED");
    }
}
