/*
 * Reads a list of keys into the message. Each entry is a number-hex identifier followed by a
 * quoted alias. Every entry after the first is introduced by КЛ or KL, written in Cyrillic or
 * Latin letters. Each parsed key is appended to the message's key list, and the date is read from
 * the leftover text.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceKeyEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageKeysIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageKeysIdentParser(Event type) {
    this.type = type;
  }
  
  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    while(true) {
      // The trim lets the prefix check see the first real characters. Dropping two characters
      // removes the prefix, so the next pass starts at the identifier.
      tail = parseKey(m, tail).trim();
      if(tail.startsWith("КЛ") || tail.startsWith("KL")) {
        tail = tail.substring(2);
        continue;
      }
      break;
    }
    m.setTs(extractDate(tail));
    return m;
    
  }

  private String parseKey(PK4DeviceMessage m, String tail) throws PK4DeviceMessageException {
    TailResult keyIdent = extractString(tail);
    // For example, "3-1F" gives key number 3 in decimal and id 0x1F = 31 in hex. A bad number
    // throws an unchecked NumberFormatException.
    String [] arr = keyIdent.result.split("\\-");
    int keyNum = Integer.parseInt(arr[0],  10);
    int keyId = Integer.parseInt(arr[1],  16);

    // The alias is the text between single quotes. The returned tail is whatever follows it.
    TailResult alias = extractAlias(keyIdent.tail, '\'', false);
    m.getKeyList().add(new PK4DeviceKeyEntity(keyNum, keyId, alias.result));
    return alias.tail;
  }

}
