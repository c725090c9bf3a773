/*
 * Default receiver driver that a concrete driver can extend by overriding methods or changing the
 * protected fields. The constructor sets base values, and load then overrides ports, active, auto
 * and ssl from a configuration map. After load, the map holds the values the driver actually uses.
 * The remaining interface methods return fixed results: success, empty strings, null, or no
 * command support.
 */
package kros.common.network;

import java.util.HashMap;
import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.Protocol;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IParameter;
import kros.common.interfaces.IReceiver;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Interval;
import kros.envelope.interfaces.IEnvelope;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Прототип драйвера приемника
 */
public class RCPrototype implements IReceiver
{
	/**
	 * Наименование драйвера
	 */
	protected String name;

	/**
	 * Протокол связи
	 */
	protected Protocol protocol;

	/**
	 * Описание драйвера
	 */
	protected String description;
	
	/**
	 * Версия драйвера
	 */
	protected String version;

	/**
	 * Список портов
	 */
	protected int[] ports;

	/**
	 * Поддержка SSL
	 */
	protected boolean ssl = false;

	/**
	 * Флаг защищенности
	 */
	protected boolean protect = false;

	/**
	 * Признак активности
	 */
	protected boolean active = true;

	/**
	 * Признак авто поднятия
	 */
	protected boolean auto = false;

	/**
	 * Признак предварительной загрузки
	 */
	protected boolean preloaded = false;

	/**
	 * Тип канала
	 */
	protected ChannelType channelType;

	/**
	 * Наименование лога
	 */
	protected String logName;

	/**
	 * Параметры драйвера
	 */
	protected Map<String, IParameter> parameters;

	/**
	 * Список активных портов
	 */
	protected int[] activePorts;

	/**
	 * logName is built from name here, so a subclass that changes name afterwards still has
	 * "rc-Prototype" unless it also sets logName.
	 */
	public RCPrototype()
	{
		version = "1.0.0";
		name = "Prototype";

		protocol = Protocol.UDP;
		description = "\u041f\u0440\u043e\u0442\u043e\u0442\u0438\u043f \u0434\u0440\u0430\u0439\u0432\u0435\u0440\u0430 \u0440\u0435\u0441\u0438\u0432\u0435\u0440\u0430";
		ports = new int[0];
		ssl = false;
		protect = false;
		active = true;
		auto = false;
		preloaded = false;
		channelType = ChannelType.Unknown;
		logName = "rc-" + name;
		parameters = new HashMap<>();

		activePorts = new int[0];
	}
	
	@Override
	public boolean load(Map<String, Object> context)
	{
		// A null context changes nothing, and the method still reports success.
		if (context != null)
		{
			// The port list arrives as one string in whatever form Interval.expandInterval
			// accepts, and its Integer results are unboxed into the int array.
			if (context.containsKey("ports"))
				ports = ArrayUtils.toPrimitive(Interval.expandInterval((String) context.get("ports")).toArray(new Integer[0]));
			// This write-back runs even when the key was absent, so the context always ends up
			// holding the collapsed form of the effective ports; the map must therefore be
			// mutable.
			context.put("ports", Interval.collapseInterval(ports));
			
			// Both a String and a Boolean are accepted. A String goes through
			// Boolean.parseBoolean, so only "true", in any letter case, gives true. A value of
			// another type throws ClassCastException, and a null value throws NullPointerException
			// when it is unboxed.
			if (context.containsKey("active"))
				active = context.get("active") instanceof String ? Boolean.parseBoolean((String) context.get("active")) : (boolean) context.get("active");
			// The resolved flag is stored back as a Boolean, so a context given "false" as text
			// holds false afterwards.
			context.put("active", active);

			// Parsed the same way as active.
			if (context.containsKey("auto"))
				auto = context.get("auto") instanceof String ? Boolean.parseBoolean((String) context.get("auto")) : (boolean) context.get("auto");
			context.put("auto", auto);

			// Parsed the same way as active.
			if (context.containsKey("ssl"))
				ssl = context.get("ssl") instanceof String ? Boolean.parseBoolean((String) context.get("ssl")) : (boolean) context.get("ssl");
			context.put("ssl", ssl);
		}

		return true;
	}
	
	@Override
	public void unload(Map<String, Object> context)
	{
	}

	/**
	 * The connector is not read; each call just reports success.
	 */
	@Override
	public boolean receive(IConnector c, Map<String, Object> context)
	{
		return true;
	}

	@Override
	public int[] getPorts()
	{
		return ports;
	}

	@Override
	public Protocol getProtocol()
	{
		return protocol;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public boolean isSsl()
	{
		return ssl;
	}
	
	@Override
	public boolean isProtected()
	{
		return protect;
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	@Override
	public void setActive(boolean active)
	{
		this.active = active;
	}

	@Override
	public boolean isAuto()
	{
		return auto;
	}

	/**
	 * Every command result is accepted as successful.
	 */
	@Override
	public boolean checkCommandResult(CommandDescriptor cmd, IEnvelope envelope)
	{
		return true;
	}

	@Override
	public boolean wakeUp(Map<String, Object> context)
	{
		return true;
	}

	/**
	 * The base driver reports every command as unsupported.
	 */
	@Override
	public boolean isCommandSupport(Command cmd)
	{
		return false;
	}

	@Override
	public ChannelType getChannelType()
	{
		return channelType;
	}

	/**
	 * No version information is known, so this returns an empty string for every device type.
	 */
	@Override
	public String getAvailableVersion(String deviceType)
	{
		return "";
	}

	@Override
	public void checkAvailableVersions(String baseUrl)
	{
	}

	@Override
	public String getTypeDescription(String deviceType)
	{
		return "";
	}

	/**
	 * There is no identification for any channel.
	 */
	@Override
	public Object getIdent(IChannel c)
	{
		return null;
	}
}
