/*
 * Reads a first string token and tries it as a date: if it is not a date (null) it is stored as
 * the phone and the timestamp comes from the remaining text, otherwise that token itself becomes
 * the timestamp and no phone is set.
 */
package kros.device.rc.pk.library.messages.parser;

import java.util.Date;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessagePhoneIdentParser extends PK4DeviceMessageIdentParser {
private final Event type;
    
    public PK4DeviceMessagePhoneIdentParser(Event type){
        this.type = type;
    }

    @Override
    public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
        PK4DeviceMessage m = new PK4DeviceMessage(type);
        TailResult r = extractString(tail);
        Date testDate = extractDate(r.result);
        if(null == testDate){
            m.setPhone(r.result);
            m.setTs(extractDate(r.tail));
        }
        else {
            m.setTs(testDate);
        }
        return m;
    }
}
