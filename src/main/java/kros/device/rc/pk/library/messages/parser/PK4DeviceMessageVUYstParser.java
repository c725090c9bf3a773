/*
 * Parses messages that must start with a vu number; without it parse returns null and no message
 * is produced. After vu, an optional ust and an optional ext are taken in that order, each
 * advancing the tail only when found, and the timestamp is read from the text left over.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageVUYstParser extends PK4DeviceMessageIdentParser {
    private final Event type;

    public PK4DeviceMessageVUYstParser(Event type){
        this.type = type;
    }

    @Override
    public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
        PK4DeviceMessage m = new PK4DeviceMessage(type);
        TailIntResult vu = extractVu(tail);
        if(vu != null){
            m.setVu(new PK4DeviceAliasedEntity(vu.result, null));
            tail = vu.tail;
            TailIntResult ust = extractUst(tail);
            if(ust != null){
                m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
                tail = ust.tail;
            }
            TailIntResult ext = extractExt(tail);
            if(ext != null){
                m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
                tail = ext.tail;
            }
            m.setTs(extractDate(tail));
            return m;
        }
        return null;
    }
}
