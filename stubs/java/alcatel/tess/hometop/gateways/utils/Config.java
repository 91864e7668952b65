// Stand-in for the vendor's configuration library, which no registry serves: the key=value
// properties of one configuration file, values trimmed, read again by reload() when the file
// has changed.
package alcatel.tess.hometop.gateways.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Config {

	private final File file;
	private long lastModified;
	private volatile Properties properties;
	private final Map<ConfigListener, String> listeners = new LinkedHashMap<ConfigListener, String>();

	public Config(File file) throws IOException {
		this.file = file;
		this.properties = read();
	}

	private Properties read() throws IOException {
		lastModified = file.lastModified();
		Properties read = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			read.load(in);
		} finally {
			in.close();
		}
		return read;
	}

	/**
	 * Reads the file again if it changed, and tells each listener, in one call, the keys that
	 * it was registered for whose value changed.
	 */
	public synchronized void reload() throws IOException, ConfigException {
		if (file.lastModified() == lastModified)
			return;
		Properties old = properties;
		properties = read();
		List<String> changed = new ArrayList<String>();
		for (String name : properties.stringPropertyNames()) {
			if (!getString(name).equals(trimmed(old.getProperty(name))))
				changed.add(name);
		}
		for (Map.Entry<ConfigListener, String> listener : listeners.entrySet()) {
			List<String> names = new ArrayList<String>();
			for (String name : changed) {
				if (listener.getValue().equals("*") || listener.getValue().equals(name))
					names.add(name);
			}
			if (!names.isEmpty())
				listener.getKey().propertyChanged(this, names.toArray(new String[0]));
		}
	}

	private static String trimmed(String value) {
		return value == null ? null : value.trim();
	}

	public synchronized void registerListener(ConfigListener listener, String name) {
		listeners.put(listener, name);
	}

	public String getString(String name) throws ConfigException {
		String value = trimmed(properties.getProperty(name));
		if (value == null)
			throw new ConfigException("missing key: " + name);
		return value;
	}

	public int getInt(String name) throws ConfigException {
		String value = getString(name);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigException("not a number: " + name + "=" + value);
		}
	}

	public int getInt(String name, int defaultValue) {
		try {
			return getInt(name);
		} catch (ConfigException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String name) throws ConfigException {
		return Boolean.valueOf(getString(name)).booleanValue();
	}
}
