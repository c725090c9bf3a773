/*
 * Stores the first field unchanged as the IP address string and parses the date from the remaining
 * text.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageIpIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageIpIdentParser(Event type) {
    this.type = type;
  }
  
  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    TailResult r = extractString(tail);
    // сам адрес надобыло бы проверить на корректность
    m.setIpAddr(r.result);
    // Only the text after the address is searched for the date.
    m.setTs(extractDate(r.tail));
    return m;
  }

}
