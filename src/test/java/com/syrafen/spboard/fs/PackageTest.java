/*
 * Round-trips a package. A temporary folder holding a home file and an img subfolder is loaded
 * with Package.loadFolder and written with savePackage. A fresh Package then opens the file, and
 * its reads, listings and search are compared with the source. A second test loads an Item tree
 * directly and walks it to check that setPointer gives every file an offset right after the
 * previous one.
 */
package com.syrafen.spboard.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrafen.spboard.AppTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** A package built by Package from a folder reads back the same files. */
public class PackageTest extends AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** name to path, folders' paths ending in "/" */
	private static Map<String, String> listing(Package p, String path) {
		// appendEntries collects the entries matching path, each path starting at the given P:/
		// root. The TreeMap sorts by name, so a duplicate name would keep only its last entry.
		ArrayList<DataRouter.PackageEntry> found = new ArrayList<>();
		p.appendEntries(found, path, "P:/");
		Map<String, String> m = new TreeMap<>();
		for (DataRouter.PackageEntry e : found)
			m.put(e.name, e.path + (e.isDir ? "/" : ""));
		return m;
	}

	@Test
	public void builtFromAFolderReadsBackItsFiles() throws Exception {
		File folder = tmp.newFolder("Podstawowy");
		byte[] home = "{\"n\":\"Główna\",\"e\":[]}".getBytes("UTF-8");
		// Only the first four bytes look like a PNG header; the content is never decoded, only
		// compared byte for byte.
		byte[] ja = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		byte[] jablko = { (byte) 0x89, 'P', 'N', 'G', 3, 4, 5, 6 };
		Files.write(new File(folder, "home").toPath(), home);
		new File(folder, "img").mkdir();
		Files.write(new File(folder, "img/ja.png").toPath(), ja);
		// A non-ASCII file name, so names must survive the package format unchanged.
		Files.write(new File(folder, "img/jabłko.png").toPath(), jablko);
		File mpkg = new File(tmp.getRoot(), "P.mpkg");
		Package built = new Package();
		built.loadFolder(folder.getAbsolutePath());
		built.savePackage(mpkg.getAbsolutePath());

		Package p = new Package();
		p.open(mpkg.getAbsolutePath());
		// The opened package reports the folder it was built from, with a trailing slash.
		assertEquals(folder.getAbsolutePath() + "/", p.getBasicPath());
		assertArrayEquals(home, p.readFile("home"));
		// One file is read through getStream and the others through readFile, so both routes are
		// covered.
		assertArrayEquals(jablko, p.getStream("img/jabłko.png").readAllBytes());
		assertArrayEquals(ja, p.readFile("img/ja.png"));

		// * lists the top level only: the folder img gets the trailing slash from listing, and the
		// file home does not.
		assertEquals(Map.of("home", "P:/home", "img", "P:/img/"), listing(p, "*"));
		// img* lists inside the folder, with extensions kept in the names.
		assertEquals(Map.of("ja.png", "P:/img/ja.png", "jabłko.png", "P:/img/jabłko.png"), listing(p, "img*"));

		ArrayList<DataRouter.PackageEntry> found = new ArrayList<>();
		// The test expects JABL* to match jabłko, so the search ignores case and lets L match ł.
		p.findEntries(found, "JABL*", "P:/");
		assertEquals(1, found.size());
		// The found name drops .png while the path keeps it.
		assertEquals("jabłko", found.get(0).name);
		assertEquals("P:/img/jabłko.png", found.get(0).path);
	}

	/** checks that each file starts where the one before it ends; gives where the last one ends */
	private static int checkPointers(Item folder, int at) {
		// Walks in getSubitems order and descends into folders. Each file is therefore expected to
		// start at the summed sizes of all files before it in that walk.
		for (Item item : folder.getSubitems()) {
			if (item.isFolder()) {
				at = checkPointers(item, at);
			} else {
				assertEquals(item.getName(), at, item.getFilePointer());
				at += item.getFileSize();
			}
		}
		return at;
	}

	@Test
	public void filesInSubFoldersGetPointersOneAfterAnother() throws Exception {
		File folder = tmp.newFolder("Podstawowy");
		new File(folder, "img").mkdir();
		new File(folder, "dzwieki").mkdir();
		Files.write(new File(folder, "img/ja.png").toPath(), new byte[3]);
		Files.write(new File(folder, "dzwieki/ja.wav").toPath(), new byte[5]);
		Item root = new Item();
		root.load(folder.getAbsolutePath());
		// Offsets are laid out from 0.
		root.setPointer(0);
		// Whatever order the two folders come in, the last file ends at 3 + 5 = 8.
		assertEquals(8, checkPointers(root, 0));
	}
}
