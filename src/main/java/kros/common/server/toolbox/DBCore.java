/*
 * A static in-memory registry of thread-safe maps of devices, channels, users, envelopes and other
 * records, keyed by id, string or KeyPair. init must run before any getter, because the fields
 * stay null until then. The getters return the live maps themselves, so every caller reads and
 * changes the same shared data. getUser finds a user by login, and MD5 makes a lowercase hex
 * digest of a string.
 */
package kros.common.server.toolbox;

import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import kros.common.interfaces.IAlarmArchive;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IFacility;
import kros.common.interfaces.IHold;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IParameter;
import kros.common.interfaces.IPermission;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.envelope.interfaces.IEnvelope;

public class DBCore {

	/**
	 * Every map below is null until init assigns it.
	 */
	private static Map<Long, IAlarmArchive> alarmArchive = null;
	private static Map<Long, IParameter> channelParameters = null;
	private static Map<Long, IChannel> channels = null;
	private static Map<String, Long> counters = null;
	private static Map<String, IDevice> deviceNumbers = null;
	private static Map<Long, IDevice> deviceOnes = null;
	private static Map<Long, IPhone> devicePhones = null;
	/**
	 * Lookups here depend on KeyPair equality, so a key matches when both of its numbers match.
	 */
	private static Map<KeyPair, IDevice> devicePairs = null;
	private static Map<Long, IDevice> devices = null;
	/**
	 * Envelopes and holds use ConcurrentSkipListMap, so their keys stay sorted and range or
	 * first/last queries are available.
	 */
	private static NavigableMap<Long, IEnvelope> envelopes = null;
	private static Map<Long, IExtender> extenders = null;
	private static Map<Long, IFacility> facilities = null;
	private static NavigableMap<Long, IHold> holds = null;
	private static Map<Long, IPermission> permissions = null;
	private static Map<String, Serializable> remoteCache = null;
	private static Map<Long, ISection> sections = null;
	private static Map<Long, ISensor> sensors = null;
	/**
	 * init does not reset this flag. It keeps its value across calls and is read and written
	 * without synchronization.
	 */
	private static boolean updateLicenseData = false;
	private static Map<Long, IKrosGateUser> users = null;
	
	
	/**
	 * Each call replaces every map with a new empty one. Any reference a caller took earlier still
	 * points to the old map, which is no longer the registry.
	 */
	public static void init(String nm) throws IOException {
		
		alarmArchive = new ConcurrentHashMap<>();
		channelParameters = new ConcurrentHashMap<>();
		channels = new ConcurrentHashMap<>();
		counters = new ConcurrentHashMap<>();
		deviceNumbers = new ConcurrentHashMap<>();
		deviceOnes = new ConcurrentHashMap<>();
		devicePhones = new ConcurrentHashMap<>();
		devicePairs = new ConcurrentHashMap<>();
		devices = new ConcurrentHashMap<>();
		envelopes = new ConcurrentSkipListMap<>();
		extenders = new ConcurrentHashMap<>();
		facilities = new ConcurrentHashMap<>();
		holds = new ConcurrentSkipListMap<>();
		permissions = new ConcurrentHashMap<>();
		remoteCache = new ConcurrentHashMap<>();
		sections = new ConcurrentHashMap<>();
		sensors = new ConcurrentHashMap<>();
		users = new ConcurrentHashMap<>();
	}
	

	public static Map<Long, IAlarmArchive> getAlarmArchive() {
		return alarmArchive;
	}
	
	public static Map<Long, IParameter> getChannelParameters() {
		return channelParameters;
	}

	public static Map<Long, IChannel> getChannels() {
		return channels;
	}

	public static Map<String, Long> getCounters() {
		return counters;
	}

	public static Map<String, IDevice> getDeviceNumbers() {
		return deviceNumbers;
	}

	public static Map<Long, IDevice> getDeviceOnes() {
		return deviceOnes;
	}

	public static Map<KeyPair, IDevice> getDevicePairs() {
		return devicePairs;
	}

	public static Map<Long, IPhone> getDevicePhones() {
		return devicePhones;
	}

	public static Map<Long, IDevice> getDevices() {
		return devices;
	}

	public static NavigableMap<Long, IEnvelope> getEnvelopes() {
		return envelopes;
	}

	public static Map<Long, IExtender> getExtenders() {
		return extenders;
	}

	public static Map<Long, IFacility> getFacilities() {
		return facilities;
	}

	public static NavigableMap<Long, IHold> getHolds() {
		return holds;
	}

	public static Map<Long, IPermission> getPermissions() {
		return permissions;
	}

	public static Map<String, Serializable> getRemoteCache() {
		return remoteCache;
	}

	public static Map<Long, ISection> getSections() {
		return sections;
	}

	public static Map<Long, ISensor> getSensors() {
		return sensors;
	}

	public static Map<Long, IKrosGateUser> getUsers() {
		return users;
	}
	
	public static boolean isUpdateLicenseData() {
		return updateLicenseData;
	}
	
	public static void setUpdateLicenseData(boolean b) {
		updateLicenseData = b;
	}

	/**
	 * Runs a linear scan over all users and returns the first whose login equals the argument, or
	 * null if none does. Iteration order is not fixed, so with duplicate logins the user returned
	 * can be any of them.
	 */
	public static IKrosGateUser getUser(String login) {
		for(IKrosGateUser user : users.values()) {
			if(user.getLogin().equals(login)) {
				return user;
			}
		}
		return null;
	}
	
	public static String MD5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same non-ASCII text can hash
			// differently on machines with different defaults.
			byte[] array = md.digest(string.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits, and taking the last two keeps a
				// leading zero. For example, byte 0x0A becomes 0x10A, which gives "10a" and then
				// "0a". The 16 digest bytes give 32 characters.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ex) {
			// Callers get null instead of an exception when the runtime has no MD5.
			return null;
		}
	}
}
