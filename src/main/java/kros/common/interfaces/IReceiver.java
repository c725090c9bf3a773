/*
 * Describes a pluggable receiver that is loaded and unloaded with an init map and started through
 * receive with an IConnector and a config map. It exposes its ports, protocol, SSL flag, version
 * and channel type. It also reports which commands it supports and checks a command result against
 * an IEnvelope.
 */
package kros.common.interfaces;

import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.Protocol;
import kros.common.toolbox.CommandDescriptor;
import kros.envelope.interfaces.IEnvelope;

/**
 * <p>
 * Receiver base interface.
 * </p>
 */
public interface IReceiver {

	public boolean load(Map<String, Object> initMap);

	/**
	 * Starts receiver procedure
	 */
	public boolean receive(IConnector listener, Map<String, Object> configMap);

	/**
	 * Gets receiver ports
	 */
	public int[] getPorts();

	public Protocol getProtocol();

	public boolean isSsl();

	public String getName();

	public String getDescription();

	public String getVersion();

	/**
	 * Returns a version string for a given one; checkAvailableVersions takes the same argument but
	 * returns nothing.
	 */
	public String getAvailableVersion(String version);

	public void checkAvailableVersions(String version);

	public String getTypeDescription(String key);

	public void unload(Map<String, Object> initMap);

	public boolean isProtected();

	public boolean isActive();

	public void setActive(boolean isActive);

	public boolean checkCommandResult(CommandDescriptor commandDescriptor, IEnvelope envelope);

	public boolean isAuto();

	public boolean wakeUp(Map<String, Object> initMap);

	/**
	 * Gets receiver's support flag for a specified command
	 */
	public boolean isCommandSupport(Command command);

	public ChannelType getChannelType();

	/**
	 * Returns an Object identity for the given channel, like IChannel.getIdent.
	 */
	public Object getIdent(IChannel channel);

}
