/*
 * Extracts a mobile signal level word from free text and stamps the message with the current time,
 * not a time taken from the text. The text is normalized to space-separated uppercase tokens, each
 * token is checked for a Russian or Latin signal prefix, and a missing level is reported as
 * PK4DeviceMessageException.
 */
package kros.device.rc.pk.library.messages.parser;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

/**
 * Уровень мобильной связи
 */
public class PK4DeviceMessageSignalLevelIdentParser extends PK4DeviceMessageIdentParser {
private final Event type;
    
    public PK4DeviceMessageSignalLevelIdentParser(Event type){
        this.type = type;
    }

    @Override
    public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
        PK4DeviceMessage m = new PK4DeviceMessage(type);
        try{
            String res = null;
            // Only one pass of double-space replacement runs, so longer runs of spaces still yield
            // empty tokens, which the emptiness check below skips; uppercasing lets lowercase
            // input such as signal-good match and give GOOD.
            for(String s:tail.replace("\r", " ").replace("\n", " ").
                    replace("\t", " ").replace("  ", " ").toUpperCase().split(" ")){

                if(!s.trim().isEmpty()){
                    // Формат типа: СИГНАЛ-ОТЛИЧНЫЙ
                    Pattern pt = Pattern.compile("^СИГНАЛ-(.+)$");
                    Matcher mt = pt.matcher(s.trim());
                    if(mt.find()){
                        res = mt.group(1);
                    }
                    else{
                        // Формат типа: SIGNAL-ОТЛИЧНЫЙ
                        pt = Pattern.compile("^SIGNAL-(.+)$");
                        mt = pt.matcher(s.trim());
                        if(mt.find()){
                            res = mt.group(1);
                        }
                    
                    }
                }
            }
            // res is overwritten on every match, so when several tokens match the last one wins.
            if(res == null){
                throw new Exception("Нет данных об уровне сигнала");
            }
            m.setLevel(res);
        }
        catch(Exception e){
            throw new PK4DeviceMessageException(e);
        }
        m.setTs(new java.util.Date(System.currentTimeMillis()));
        return m;
    }
}
