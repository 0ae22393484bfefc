/*
 * Checks that models stored after start() load back. A Board saved under the prefixed name u:plan
 * keeps its name when a new Board loads it, and a category with Polish letters added through one
 * Categories instance is read back by a second one.
 */
package com.syrafen.spboard.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.exceptions.StorageUnaException;

import org.junit.Test;

/** Boards and categories saved to the storage read back the same. */
public class ModelsTest extends AppTest {

	@Test
	public void boardSavedUnderAPrefixedNameLoadsBack() throws Exception {
		start();
		Board saved = new Board();
		saved.setName("Plan dnia");
		saved.saveAs("u:plan");
		Board read = new Board();
		read.load("u:plan");
		assertEquals("Plan dnia", read.getName());
	}

	@Test
	public void categoryWithPolishLettersLoadsBack() throws Exception {
		start();
		Categories cats = new Categories();
		// getCats may throw StorageUnaException when nothing is saved yet; the test accepts that
		// before adding.
		try {
			cats.getCats();
		} catch (StorageUnaException nothingSavedYet) {
			// the list starts empty
		}
		cats.addCat("Żywność");
		// A second Categories instance does the reading.
		assertArrayEquals(new String[] { "Żywność" }, new Categories().getCats());
	}
}
