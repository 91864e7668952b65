// Stand-in for the maker's cache, which no registry serves: the keys of one cache are read from
// a text file, one key a line, named by the system property fastcache.file.
package com.caltarex.dbase.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

public class FastCache {

	private final String name;
	private List<String> selected;

	public FastCache(String name) {
		this.name = name;
	}

	/**
	 * Selects every key of the file and returns how many there are; this stand-in uses none of
	 * the arguments.
	 */
	public int listSetup(int size, String pattern, boolean lock) throws IOException {
		String file = System.getProperty("fastcache.file");
		if (file == null)
			throw new IOException("cache " + name + ": system property fastcache.file is not set");
		selected = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		return selected.size();
	}

	public Vector listEntries(int size) {
		Vector entries = new Vector();
		for (int i = 0; i < size; i++)
			entries.add(new Entry(selected.get(i).getBytes(StandardCharsets.UTF_8)));
		return entries;
	}

	public static class Entry {

		private final byte[] key;

		Entry(byte[] key) {
			this.key = key;
		}

		public byte[] getKey() {
			return key;
		}
	}
}
