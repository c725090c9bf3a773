/*
 * Device families that each PK4DeviceType entry is grouped under; no entry there uses UNKNOWN.
 */
package kros.device.rc.pk.basedriver;

public enum PK4DeviceCategory
{
	UNKNOWN,
	PPKOP,
	UOO,
	PPKOP_R,
	JUPITER,
	SATURN
}
