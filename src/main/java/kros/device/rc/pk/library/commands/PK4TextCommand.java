/*
 * Wraps one text string as a device command. The callback goes to PK4BaseCommand, and compile
 * passes the stored text and the target device to PK4Protocol.makeCommandOutPacket to build the
 * outgoing packet.
 */
package kros.device.rc.pk.library.commands;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;
import kros.device.rc.pk.library.PK4Protocol;

/**
 * Текстовая команда для блока (один подпакет команды 0x03).
 *
 */
public class PK4TextCommand extends PK4BaseCommand {

    private final String text;

    public PK4TextCommand(String text, IPK4CommandCallback cb) {
        super(cb);
        this.text = text;
    }

    @Override
    public PK4OutPacket compile(PK4Device dev) throws PK4Exception {
        return PK4Protocol.makeCommandOutPacket(dev, text);
    }
}
