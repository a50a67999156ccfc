package com.solsazo.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Base of the list file helpers. The list files live in FULLPATH, a "lists" folder in the app's
 * files directory, which is created when the first helper is built.
 */
public class DataHelper {
	/**
	 * Folder of the list files; null when it could not be created.
	 */
	public static String FULLPATH = null;

	protected File root;
	protected ApplicationUtility applicationUtility;
	/**
	 * Called by subclasses after a list file is written; nothing assigns one at present.
	 */
	protected OnListSavedListener onListSavedListener = null;

	public DataHelper(Context context) {
		this.applicationUtility = new ApplicationUtility(context);
		this.root = new File(context.getFilesDir(), "lists");
		if (this.root.isDirectory() || this.root.mkdirs()) {
			FULLPATH = this.root.getAbsolutePath();
		} else {
			FULLPATH = null;
		}
	}

	/**
	 * True when the folder has room for the content.
	 */
	public boolean checkAvailableSpace(String content) {
		return root.getUsableSpace() > content.getBytes().length;
	}

	/**
	 * Reads folder/fileName.xml (in the charset the files are written with); "" when the file
	 * does not exist.
	 */
	public String readContentFromFile(String folder, String fileName) throws IOException {
		File file = new File(folder, fileName + ".xml");
		if (!file.exists()) {
			return "";
		}
		StringBuilder content = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(file));
		try {
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				content.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return content.toString();
	}

	/**
	 * Names of the list files in FULLPATH, without ".xml" and without the "system_" files; null
	 * when the folder cannot be read.
	 */
	public static ArrayList<String> getFiles() {
		if (FULLPATH == null) {
			return null;
		}
		File[] files = new File(FULLPATH).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.endsWith(".xml") && !name.startsWith("system_")) {
				names.add(name.substring(0, name.length() - 4));
			}
		}
		return names;
	}
}
