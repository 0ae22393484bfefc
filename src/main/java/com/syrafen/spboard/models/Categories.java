/*
 * Keeps one shared list of category names, stored as one UTF-8 line per name in a file under the
 * storage folder. getCats loads the file on first use and returns the names as a new array. addCat
 * appends a name and rewrites the whole file. Any failure while reading or writing surfaces as
 * StorageUnaException carrying the original message.
 */
package com.syrafen.spboard.models;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.FilesStorage;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.exceptions.StorageUnaException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Categories {

	private static final String FILE_NAME = "catsf";
	private static Categories mInstance;
	private List<String> mCategories;
	public static Categories getInstance() {
		if(mInstance == null) {
			mInstance = new Categories();
		}
		return mInstance;
	}
	
	public String[] getCats() throws StorageUnaException {
		if(mCategories == null ) {
			load();
		}
		return mCategories.toArray(new String[0]);
	}
	
	/**
	 * getCats must have run first, since it is what creates the list; duplicate names are accepted
	 * unchanged.
	 */
	public void addCat(String cat) throws StorageUnaException {
		mCategories.add(cat);
		save();
	}
	
	/**
	 * Truncates and rewrites the file with every category, so the file mirrors the list after each
	 * add.
	 */
	private void save() throws StorageUnaException {
        FileOutputStream ostr = null;
        FilesStorage fs = FilesStorage.getInstance();
        try {
            ostr = fs.getFileOutputTrunc(Constants.STORAGE_FOLDER + "/" + FILE_NAME);
            BufferedWriter bfwr = new BufferedWriter(new OutputStreamWriter(ostr, "UTF-8"));
            for (String cat : mCategories) {
                bfwr.write(cat);
                bfwr.newLine();
            }
            bfwr.flush();
        } catch (Exception e) {
			throw new StorageUnaException(e.getMessage());
        } finally {
            Helpers.closeStream(ostr);
        }
    }
	
	private void load() throws StorageUnaException {
		// A fresh list replaces the old one, so the in-memory names match the file exactly.
		if(mCategories != null) mCategories.clear();
		mCategories = new ArrayList<String>();
		FilesStorage fs = FilesStorage.getInstance();
        FileInputStream fis = null;
        try {
        	fis = fs.getFileInput(Constants.STORAGE_FOLDER + "/" + FILE_NAME);
        	BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        	// Reads lines until the end of the file; an empty file gives an empty list.
        	String line;
        	while ((line = br.readLine()) != null) {
        		mCategories.add(line);
            }
        } catch (Exception ex) {
        	throw new StorageUnaException(ex.getMessage());
        } finally {
        	Helpers.closeStream(fis);
        }
	}
	
}
