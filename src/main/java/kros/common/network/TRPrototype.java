/*
 * Default transmitter driver, with name, version and description set in the constructor. It starts
 * inactive. load, init, transmit, ping and wakeUp report success without doing anything, and
 * isAccepted refuses every broadcast type. A concrete transmitter overrides these methods to add
 * behaviour.
 */
package kros.common.network;

import java.util.Map;

import kros.common.enums.BroadcastType;
import kros.common.interfaces.ITransmitter;

/**
 * Прототип драйвера трансмиттера
 */
public class TRPrototype implements ITransmitter
{
	/**
	 * Наименование драйвера
	 */
	protected String name;

	/**
	 * Описание драйвера
	 */
	protected String description;
	
	/**
	 * Версия драйвера
	 */
	protected String version;

	/**
	 * Флаг защищенности
	 */
	protected boolean protect;

	/**
	 * Признак активности
	 */
	protected boolean active;

	/**
	 * Наименование лога
	 */
	protected transient String logName;

	/**
	 * logName is derived from name at this point; a subclass that renames the driver must set
	 * logName itself to match.
	 */
	public TRPrototype()
	{
		version = "1.0.0";
		name = "Prototype";

		description = "\u041f\u0440\u043e\u0442\u043e\u0442\u0438\u043f \u0434\u0440\u0430\u0439\u0432\u0435\u0440\u0430 \u0442\u0440\u0430\u043d\u0441\u043c\u0438\u0442\u0442\u0435\u0440\u0430";
		protect = false;
		active = false;
		logName = "tr-" + name;
	}
	
	@Override
	public boolean load(Map<String, Object> context)
	{
		return true;
	}
	
	@Override
	public void unload(Map<String, Object> context)
	{
	}

	/**
	 * The data is ignored, and each call reports success.
	 */
	@Override
	public boolean transmit(Object data, Map<String, Object> context)
	{
		return true;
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
	public boolean init(Map<String, Object> context)
	{
		return true;
	}

	/**
	 * No broadcast type is accepted, whatever the context holds.
	 */
	@Override
	public boolean isAccepted(BroadcastType data, Map<String, Object> context)
	{
		return false;
	}

	@Override
	public boolean ping(Map<String, Object> context)
	{
		return true;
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
	public boolean wakeUp(Map<String, Object> context)
	{
		return true;
	}
}
