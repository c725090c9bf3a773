/*
 * Contract for objects that pack into an EPPSBuffer for a given time zone, take apply calls keyed
 * by device, origin and time zone, and report a type and identifier.
 */
package ru.solnovex.epps.interfaces;

import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

public interface IEPPSObject
{
	EPPSBuffer pack(TimeZone timeZone);

	boolean apply(UUID deviceID, long originID, TimeZone timeZone, EPPSBuffer buffer);

	boolean apply(UUID deviceID, long originID, TimeZone timeZone);

	EPPSObjectType type();

	String ident();
}
