/*
 * Holds the single shared settings object and adds the "devices" and "broadcast" property files as
 * includes of the main settings. A background thread named "Settings" calls signalUpdate, then
 * waits on saveLocker for up to ten seconds, and repeats until stop interrupts it.
 */
package kros.common.server.settings;

import kros.common.toolbox.SaveSettingsMonitor;

public class Settings extends SettingsBase implements Runnable, SaveSettingsMonitor {
	
	private static final int FLUSH_PERIOD = 10000;
	private static final Settings instance = new Settings();
	private Thread thread;
	
	
	public static Settings getInstance() {
		return instance;
	}


	@Override
	public void init(String path, String name) {
		super.init(path, name);

		// Bare names get ".properties" appended, and a file already present in includes is not
		// loaded a second time.
		for (String s : "devices,broadcast".split(",")) {
			s = s.trim();
			if (!s.isEmpty()) {
				if (!s.contains(".")) {
					s += ".properties";
				}
				if (!includes.containsKey(s)) {
					SettingsBase include = new SettingsBase();
					include.init(path, s);
					includes.put(s, include);
				}
			}
		}

		// Calling init again starts a further thread, and stop interrupts only the latest one.
		thread = new Thread(this);
		thread.setName("Settings");
		thread.start();
	}
	

	@Override
	public void run() {
		try {
			while (!thread.isInterrupted()) {
				signalUpdate();
				synchronized(saveLocker) {
					saveLocker.wait(FLUSH_PERIOD);
				}
			}
		}
		catch (InterruptedException ex) {}
	}
	
	
	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
	}
}
