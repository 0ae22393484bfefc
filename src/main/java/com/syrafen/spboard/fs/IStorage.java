/*
 * Package-private contract for the storages that DataRouter routes to by prefix. Keys are bare
 * names, except for the editor storage, which receives the whole "##prefix:/name" path.
 */
package com.syrafen.spboard.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

interface IStorage {

    void loadFolder(String path) throws IOException;

    void savePackage(String path) throws Exception;

    void open(String file) throws IOException, IllegalBlockSizeException, BadPaddingException;

    byte[] readFile(String key) throws IOException;

    InputStream getStream(String key) throws IOException;

    void storeFile(String key, byte body[]) throws Exception;

    void storeFile(String key, InputStream body) throws Exception;

    void write(String key, String str) throws IOException;

    String getFreeName(String prefix);

    /**
     * Results are added to ret rather than returned, and prefix is the package's "name:/" string.
     */
    void appendEntries(ArrayList<DataRouter.PackageEntry> ret, String basePath, String prefix);

    void findEntries(ArrayList<DataRouter.PackageEntry> ret, String basePath, String prefix);
}
