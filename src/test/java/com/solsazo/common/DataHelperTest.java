/*
 * Writes four files into DataHelper.FULLPATH and checks that getFiles returns only the .xml list
 * names without their extension, skipping the system_ one, and that readContentFromFile reads a
 * list by name and gives an empty result for a name with no file.
 */
package com.solsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

	@Test
	public void listFolderNamesListsWithoutSystemFiles() throws Exception {
		// Constructed first; the next line checks that FULLPATH is set by this point.
		DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
		assertNotNull(DataHelper.FULLPATH);
		for (String name : new String[] { "Home.xml", "Work.xml", "system_location.xml", "notes.txt" }) {
			FileWriter writer = new FileWriter(new File(DataHelper.FULLPATH, name));
			writer.write("<choreChecklist/>");
			writer.close();
		}
		ArrayList<String> files = DataHelper.getFiles();
		Collections.sort(files);
		// notes.txt is left out for its extension and system_location.xml for its prefix.
		assertEquals(Arrays.asList("Home", "Work"), files);
		assertEquals("<choreChecklist/>", dataHelper.readContentFromFile(DataHelper.FULLPATH, "Home"));
		assertEquals("", dataHelper.readContentFromFile(DataHelper.FULLPATH, "system_person"));
	}
}
