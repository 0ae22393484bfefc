/*
 * Holds the app's names, server URLs and storage paths as static fields shared by the whole
 * program. The storage paths start relative to a bare folder name and are rebuilt under a real
 * media root by setMediaPath, which must run before the paths are read if they should point at
 * that medium. Each derived path is a plain concatenation, so it copies its base's value at the
 * moment it is assigned.
 */
package com.syrafen.spboard;

import android.content.Context;

public final class Constants
{
	public static final String		APP_NAME = "";
	public static final String		APP_VERSION = "";
	public static final String		APP_CODENAME = "mowik_android_demo_build_i2";
	public static final String		APP_RELEASE = "93";
	
	
	/**
	 * Stays null until setMediaPath is called.
	 */
	public static String			MEDIA_PATH = null;
	public static String			STORAGE_FOLDER = "/Mowik Demo";
	/**
	 * These initial values are concatenated once during class initialisation, so later reassigning
	 * STORAGE_FOLDER alone does not move them; setMediaPath reassigns each one explicitly.
	 */
	public static String			NO_SYNTH = STORAGE_FOLDER + "/nosynth";
	public static String			SAID_FILE = STORAGE_FOLDER + "/.tmpsto";
	public static final String 		FS_PASS = "";
	
	
	public static String			SDCARD_FOLDER = STORAGE_FOLDER;
	public static String 			LOG_FILE = "mowik_log.txt";
	public static String 			STORAGE_PACKAGES = STORAGE_FOLDER + "/Pakiety";
	
	
	public static String 			STORAGE_DATA = "/Data";
	
	
	public static String			IVONA_VOXDB_DIR = STORAGE_FOLDER + "/ivona/i2/";
	
	
	public static String 			USER_STORAGE_FOLDER = STORAGE_FOLDER + "/Wlasne";
	public static String			USER_PHOTO_FOLDER = USER_STORAGE_FOLDER + "/Photo";
	
	
	public static String			EDITOR_FOLDER = STORAGE_FOLDER + "/Edytor";
	public static String			FILE_NO_EDITOR = STORAGE_FOLDER + "/noedit";
	public static String			BUILD_RESULTS = STORAGE_FOLDER + "/Zbudowane";
	public static String			REMAPS_FOLDER = STORAGE_FOLDER + "/.remaps";
	public static String			IMAGE_CACHE_FOLDER = STORAGE_FOLDER + "/.cache";

	
	public static String 			FILE_LICENCES = STORAGE_FOLDER + "/Licencje.txt";

	
	/**
	 * Built from STORAGE_PACKAGES rather than STORAGE_FOLDER, so it depends on that field being
	 * set first.
	 */
	public static String			TEST_PACKAGE = STORAGE_PACKAGES + "/Podstawowy.mpkg";
	
	
	public static final String		UPD_URL = "http://updates.example";		// default update server
	public static final String		SERVER = "http://updates.example"; 	// file server
	/**
	 * The URL fields are compile-time constants built on SERVER, and setMediaPath does not touch
	 * them.
	 */
	public static final String 		FORMS_URL = SERVER + "/user_forms/add";		// URL to send forms
	public static final String 		AU_URL = SERVER + "/software_updates/check";	// au updates check
	public static final String 		ERR_URL = SERVER + "/error_reports/add";// URL to send error reports
	
	
	/** ---------------------------------------------------------------------
	 * Rebuilds all storage paths below the given media path
	 */
	static public void setMediaPath( String mediapath, Context cntx )
	{
		MEDIA_PATH = mediapath;
		// For a mediapath of "/mnt/sdcard", every path set below begins with "/mnt/sdcard/" plus
		// the storage folder name; for example, NO_SYNTH then ends in "/nosynth".
		STORAGE_FOLDER = MEDIA_PATH + "/Mowik Demo";
		NO_SYNTH = STORAGE_FOLDER + "/nosynth";
		SAID_FILE = STORAGE_FOLDER + "/.tmpsto";
		
		SDCARD_FOLDER = STORAGE_FOLDER;
		LOG_FILE = "log.txt";
		STORAGE_PACKAGES = STORAGE_FOLDER + "/Pakiety";
		
		STORAGE_DATA = "/Data";
		IVONA_VOXDB_DIR = STORAGE_FOLDER + "/ivona/i2/";
		
		USER_STORAGE_FOLDER = STORAGE_FOLDER + "/Wlasne";
		USER_PHOTO_FOLDER = STORAGE_FOLDER + "";
				
		EDITOR_FOLDER = STORAGE_FOLDER + "/Edytor";
		FILE_NO_EDITOR = STORAGE_FOLDER + "/noedit";
		
		BUILD_RESULTS = STORAGE_FOLDER + "/Zbudowane";
		REMAPS_FOLDER = STORAGE_FOLDER + "/.remaps";
		IMAGE_CACHE_FOLDER = STORAGE_FOLDER + "/.cache";
		
		FILE_LICENCES = STORAGE_FOLDER + "/Licencje.txt";
		
		// Must stay after the STORAGE_PACKAGES assignment, since it reads the freshly rebuilt
		// value.
		TEST_PACKAGE = STORAGE_PACKAGES + "/Podstawowy.mpkg";
	}	
}
