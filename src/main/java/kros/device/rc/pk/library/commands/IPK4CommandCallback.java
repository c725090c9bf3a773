/*
 * Callback that a command exposes through getCallback. onDelivered receives the device, a status
 * flag, the command, a subpacket and an options map.
 */
package kros.device.rc.pk.library.commands;

import java.util.Map;

import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;

/**
 * Command callback handler.
 *
 */
public interface IPK4CommandCallback {

    void onDelivered(PK4Device dev, boolean status, IPK4Command cmd, PK4MessageSubpacket sub, Map<String, Object> options);
}
