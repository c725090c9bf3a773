/*
 * Manages a server settings properties file plus any number of included properties files, each
 * loaded into its own nested instance that can have includes of its own. The root file's "include"
 * key lists the included files, comma-separated, and init loads them recursively. Keys written as
 * "file:key" go to the named file, while bare keys are looked up in this file first and then in
 * the includes. Changes only set a save flag; signalUpdate writes each flagged file through
 * update.
 */
package kros.common.server.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import kros.common.toolbox.SaveSettingsMonitor;
import kros.common.toolbox.SortedProperties;

public class SettingsBase implements SaveSettingsMonitor {

	/**
	 * Holds this file's entries only; included files keep theirs in their own instances in
	 * includes. This instance is passed to it as its save monitor.
	 */
	protected final SortedProperties serverSettings = new SortedProperties(null, this);
	
	/**
	 * Set per instance by saveSettingsSignal and cleared by signalUpdate once update has written
	 * the file.
	 */
	protected volatile boolean needSaveSettings = false;
	/**
	 * Static, so every instance, including every include, takes this one lock when setting or
	 * checking its flag.
	 */
	protected static final Object saveLocker = new Object();
	
	protected String configFileName = "";
	protected String configFilePath = "";
	
	/**
	 * Keyed by full file name with extension, e.g. "db.properties".
	 */
	protected Map<String, SettingsBase> includes = new ConcurrentHashMap<>();
	
	
	/**
	 * If the file can't be read, update() writes it out, so a missing file is created on disk;
	 * includes is still empty at that point, so no include key is written.
	 */
	public void init(String path, String name) {
		try {
			configFilePath = path;
			configFileName = name;
			serverSettings.load(new InputStreamReader(
					new FileInputStream(configFilePath + File.separatorChar + configFileName), "UTF-8"));
		}
		catch (IOException ex) {
			update();
		}
		
		if(serverSettings.containsKey("include")) {
			for(String s : serverSettings.getProperty("include").split(",")) {
				s = s.trim();
				if(!s.isEmpty()) {
					// A bare name like "db" becomes "db.properties"; any name containing a dot is
					// used as it stands.
					if(!s.contains(".")) {
						s += ".properties";
					}
					SettingsBase include = new SettingsBase();
					include.init(path, s);
					includes.put(s, include);
				}
			}
		}
	}
	
	
	/**
	 * For "db:port" the name becomes "db.properties" and the key "port"; a name matching this file
	 * recurses on this instance, and an unknown name yields false.
	 */
	public boolean exists(String key) {
		if(key.contains(":")) {
			String name = key.split("\\:")[0];
			key = key.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				return exists(key);
			}
			else if(includes.containsKey(name)) {
				return includes.get(name).exists(key);
			}
		}
		else {
			if(serverSettings.containsKey(key)) {
				return true;
			}
			// Searches includes depth-first, since each include checks its own includes in turn.
			for (SettingsBase include : includes.values()) {
				if(include.exists(key)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Every key starting with the prefix is removed; an empty prefix removes them all.
	 */
	public void clear(String prefix) {
		if(prefix.contains(":")) {
			String name = prefix.split("\\:")[0];
			prefix = prefix.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				clear(prefix);
			}
			else if(includes.containsKey(name)) {
				includes.get(name).clear(prefix);
			}
		}
		else {
			boolean found = false;
			// getNamesList also returns the names found in includes, so found can be true when
			// only an include had matches.
			for (String s : getNamesList(prefix)) {
				serverSettings.remove(s);
				found = true;
			}
			for (SettingsBase include : includes.values()) {
				include.clear(prefix);
			}
			if(found) {
				saveSettingsSignal();
			}
		}
	}
	
	
	/**
	 * Each include is checked after this instance, so one call writes every flagged file in the
	 * tree.
	 */
	public synchronized void signalUpdate() {
		synchronized(saveLocker) {
			if (needSaveSettings) {
				update();
				needSaveSettings = false;
			}
		}
		
		for (SettingsBase include : includes.values()) {
			include.signalUpdate();
		}
	}
	
	
	public synchronized void update() {
		try {
			String s = "";
			// Writes back the include list without extensions, e.g. "db.properties" becomes "db";
			// split keeps only the text before the first dot.
			for (String include : includes.keySet()) {
				if(!s.isEmpty()) {
					s += ",";
				}
				s += include.split("\\.")[0];
			}
			if(!s.isEmpty()) {
				serverSettings.put("include", s);
			}
			else {
				serverSettings.remove("include");
			}
			
			serverSettings.store(new OutputStreamWriter(
					new FileOutputStream(configFilePath + File.separatorChar + configFileName), 
					StandardCharsets.UTF_8), null);
		}
		catch (IOException ex) {}
	}

	
	/**
	 * Names from this file come first, then those from each include; a key present in two files
	 * shows up twice.
	 */
	public List<String> getNamesList(String pre) {
		List<String> ret = new ArrayList<>();
		if(pre.contains(":")) {
			String name = pre.split("\\:")[0];
			pre = pre.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				ret.addAll(getNamesList(pre));
			}
			else if(includes.containsKey(name)) {
				ret.addAll(includes.get(name).getNamesList(pre));
			}
		}
		else {
			Enumeration list = serverSettings.propertyNames();
			while (list.hasMoreElements()) {
				String s = (String) list.nextElement();
				if (pre != null && !pre.isEmpty() && !s.startsWith(pre)) {
					continue;
				}
				ret.add(s);
			}
			for (SettingsBase include : includes.values()) {
				ret.addAll(include.getNamesList(pre));
			}
		}
		
		return ret;
	}

	
	/**
	 * Keys lose the prefix: with "mail." the key "mail.host" becomes "host". Include entries are
	 * put in after this file's, so an include overrides this file for the same shortened key.
	 */
	public Map<String, Object> getSection(String pre) {
		Map<String, Object> ret = new HashMap<>();
		if(pre.contains(":")) {
			String name = pre.split("\\:")[0];
			pre = pre.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				ret.putAll(getSection(pre));
			}
			else if(includes.containsKey(name)) {
				ret.putAll(includes.get(name).getSection(pre));
			}
		}
		else {
			Enumeration list = serverSettings.propertyNames();
			while (list.hasMoreElements()) {
				String s = (String) list.nextElement();
				if (pre != null && !pre.isEmpty() && !s.startsWith(pre)) {
					continue;
				}
				ret.put(s.substring(pre.length()), serverSettings.get(s));
			}
			for (SettingsBase include : includes.values()) {
				ret.putAll(include.getSection(pre));
			}
		}
		
		return ret;
	}
	

	/**
	 * Entries whose key starts with "session." are skipped; the rest go through put with the
	 * prefix in front.
	 */
	public void putSection(String prefix, Map<String, Object> data) {
		if(prefix.contains(":")) {
			String name = prefix.split("\\:")[0];
			prefix = prefix.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				putSection(prefix, data);
			}
			else if(includes.containsKey(name)) {
				includes.get(name).putSection(prefix, data);
			}
		}
		else {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (!e.getKey().startsWith("session.")) {
					// put writes bare keys into this file even if an include already holds them.
					put(prefix + e.getKey(), e.getValue());
				}
			}
		}
	}
	
	
    @Override
    public void saveSettingsSignal() {
		synchronized(saveLocker) {
			if(!needSaveSettings) {
				needSaveSettings = true;
			}
		}
    }
    
    
	/**
	 * Returns an HTML snippet, green when the address parses and validates, red when either step
	 * throws AddressException.
	 */
	public static String validateEmail(String email) {
		try {
			InternetAddress internetAddress = new InternetAddress(email);
			internetAddress.validate();
			return "<span style='color:green'>E-mail OK</span>";
		}
		catch (AddressException ex) {
			return "<span style='color:red'>Недопустимый E-mail</span>";
		}
	}
    
	
	/**
	 * A "file:key" naming a file that is neither this one nor a loaded include is dropped
	 * silently.
	 */
	public void put(String key, Object val) {
		if(key.contains(":")) {
			String name = key.split("\\:")[0];
			key = key.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				put(key, val);
			}
			else if(includes.containsKey(name)) {
				includes.get(name).put(key, val);
			}
		}
		else {
			serverSettings.put(key, val);
		}
	}
	
	public Object get(String key) {
		if(key.contains(":")) {
			String name = key.split("\\:")[0];
			key = key.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				return get(key);
			}
			else if(includes.containsKey(name)) {
				return includes.get(name).get(key);
			}
		}
		else {
			if(serverSettings.containsKey(key)) {
				return serverSettings.get(key);
			}
			// includes is a ConcurrentHashMap, so if two includes hold the same key, which one
			// answers depends on the map's iteration order.
			for (SettingsBase include : includes.values()) {
				if(include.exists(key)) {
					return include.get(key);
				}
			}
		}
		return null;
	}
	

	// A "file:key" key selects the named settings file, loading it as a new include if unknown.
	private SettingsBase getBase(String key) {
		if(key.contains(":")) {
			String name = key.split("\\:")[0];
			key = key.substring(name.length() + 1);
			if(!name.contains(".")) {
				name += ".properties";
			}
			if(configFileName.equals(name)) {
				return this;
			}
			else if(includes.containsKey(name)) {
				return includes.get(name);
			}
			else {
				// init reads the file, or writes it out if it can't be read, so a typed get with
				// an unknown file name can create that file on disk.
				SettingsBase include = new SettingsBase();
				include.init(configFilePath, name);
				includes.put(name, include);
				return include;
			}
		}
		else {
			if(serverSettings.containsKey(key)) {
				return this;
			}
			for (SettingsBase include : includes.values()) {
				if(include.exists(key)) {
					return include;
				}
			}
		}
		// A bare key found nowhere falls back to this file, so the typed get methods use this
		// file's store.
		return this;
	}
	
	
	/**
	 * Strips any "file:" part, e.g. "db:port" becomes "port", and passes that key and the default
	 * to the chosen file's SortedProperties.
	 */
	public String get(String key, String def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
	
	
	public int get(String key, int def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
	
	
	public long get(String key, long def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}

	
	public double get(String key, double def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}


	public boolean get(String key, boolean def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
	
	
	public InetAddress get(String key, InetAddress def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
	
	
	public Date get(String key, Date def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
	
	/**
	 * Same routing as the other typed getters, here for an int array value.
	 */
	public int[] get(String key, int[] def) {
		return getBase(key).serverSettings.get(key.contains(":") ? key.substring(key.split("\\:")[0].length() + 1) : key, def);
	}
}
