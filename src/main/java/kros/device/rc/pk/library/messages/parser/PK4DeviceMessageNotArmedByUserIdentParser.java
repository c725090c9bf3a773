/*
 * Builds a message of the configured event type from the text after the ident, reading in fixed
 * order a user with quoted alias, a zone with quoted alias, an optional area, an optional ext and
 * a timestamp. Each extractor returns its value plus the text left after it, and that leftover
 * feeds the next step, so reordering the calls changes what each one sees.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageNotArmedByUserIdentParser extends PK4DeviceMessageIdentParser {
private final Event type;
    
    public PK4DeviceMessageNotArmedByUserIdentParser(Event type){
        this.type = type;
    }

    @Override
    public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
        PK4DeviceMessage m = new PK4DeviceMessage(type);
        TailIntResult user = extractUser(tail, false);
        // A missing user ends parsing with null rather than a partial message.
        if(null == user) return null;
        TailResult userAlias = extractAlias(user.tail, '\'', false);
        m.setUser(new PK4DeviceAliasedEntity(user.result, userAlias.result));
        
        TailIntResult zone = extractZone(userAlias.tail, true);
        TailResult zoneAlias = extractAlias(zone.tail, '\'', false);
        m.setZone(new PK4DeviceAliasedEntity(zone.result, zoneAlias.result));
        String tail2 = zoneAlias.tail;
        TailIntResult area = extractArea(tail2, true);
        if(area != null){
            m.setArea(new PK4DeviceAliasedEntity(area.result, null));
            tail2 = area.tail;
        }
        TailIntResult ext = extractExt(tail2);
        if(ext != null){
            m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
            tail2 = ext.tail;
        }
        m.setTs(extractDate(tail2));
        return m;
    }
}
