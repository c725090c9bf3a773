/*
 * Describes a core service that is initialised with a Key and later released. Its requests return
 * object lists, objects, server releases, news and device information as strings or arrays. It
 * also carries the server version and status, key state, an outbound queue of byte arrays and
 * upgrade state, plus methods that send sale, account and device data and synchronise goods,
 * histories and devices from byte arrays.
 */
package kros.common.interfaces;

import java.util.Map;
import java.util.Queue;

import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Key;

public interface IRootCore {

	/**
	 * init takes a Key and may throw, while release declares no exception.
	 */
	public void init(Key key) throws Exception;

	public void release();

	/**
	 * The version is given as a release date in long form plus a build number;
	 * getCurrentServerRelease returns it as a String.
	 */
	public void setServerVersion(long releaseDate, int buildNumber);

	public String[] requestObjectsList(String context) throws Exception;

	public Object requestObject(String context, String name) throws Exception;

	public String[] requestLastServerRelease(String type, String param) throws Exception;

	public String requestServerNews(String language, String date) throws Exception;

	public String requestDeviceExist(String imei) throws Exception;

	public String getCurrentServerRelease();

	public void upgradeServerVersion(String deviceType, String hexImage)
			throws Exception;

	public String getServerStatus();

	public void setServerStatus(String value);

	public boolean isTestKey();

	public void setTestKey(boolean value);

	/**
	 * A valid Key is held alongside a separate test-key flag, each with its own setter.
	 */
	public Key getValidKey();

	public void setValidKey(Key value);

	public Queue<byte[]> getOutQueue();

	/**
	 * Upgrade state is split across a part count, a total size and a ByteBuffer holding the data.
	 */
	public int getPartsCount();

	public void setPartsCount(int value);

	public void setUpgradeSize(long value);

	public long getUpgradeSize();

	public ByteBuffer getUpgradeData();

	public String requestDeviceUntie(String username)
			throws Exception;

	public String requestAdditionalInfo(Map<String, String> data)
			throws Exception;

	public int sendInfoAboutSaleDevice(Map<String, String> data)
			throws Exception;

	public int sendInfoAboutCreatePrivateAccount(
			Map<String, String> data) throws Exception;

	/**
	 * Takes raw bytes and returns raw bytes.
	 */
	public byte[] sendNewProducesDevices(byte[] data) throws Exception;

	/**
	 * Even reading the synchronisation period is declared to throw Exception.
	 */
	public int getSynchronizePeriod()
			throws Exception;

	public void synchronizeGoods(byte[] data) throws Exception;

	public void synchronizeRepairHistory(byte[] data) throws Exception;

	public void synchronizeStorageHistory(byte[] data) throws Exception;

	public void synchronizeDevices(byte[] data) throws Exception;

}
