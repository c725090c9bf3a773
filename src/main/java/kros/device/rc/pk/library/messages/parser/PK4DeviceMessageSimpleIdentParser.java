/*
 * Fills a message of the configured type from whichever of ust, zone with quoted alias, area and
 * ext are present, then a timestamp from what remains. Every part is optional: tail advances only
 * when an extractor finds its part, so a missing part leaves the text unchanged for the next one,
 * and the order of the calls fixes the order the parts are expected in.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageSimpleIdentParser extends PK4DeviceMessageIdentParser {
private Event type;
    
    public PK4DeviceMessageSimpleIdentParser(Event type){
        this.type = type;
    }

    @Override
    public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
        PK4DeviceMessage m = new PK4DeviceMessage(type);
        TailIntResult ust = extractUst(tail);
        if(ust != null){
            m.setUst(new PK4DeviceAliasedEntity(ust.result, null));
            tail = ust.tail;
        }
        TailIntResult zone = extractZone(tail, false);
        if(null != zone){
            TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
            m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
            tail = zoneAlias.tail;
        }
        TailIntResult area = extractArea(tail, false);
        if(area != null){
            m.setArea(new PK4DeviceAliasedEntity(area.result, null));
            tail = area.tail;
        }
        TailIntResult ext = extractExt(tail);
        if(ext != null){
            m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
            tail = ext.tail;
        }
        m.setTs(extractDate(tail));
        return m;
    }
}
