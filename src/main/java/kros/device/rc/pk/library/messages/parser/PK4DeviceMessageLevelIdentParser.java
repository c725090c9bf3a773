/*
 * Reads one field as the level value and the date from what follows.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageLevelIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageLevelIdentParser(Event type) {
    this.type = type;
  }
  
  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    TailResult r = extractString(tail);
    // Whatever the setter throws is rethrown wrapped in the parser's checked exception.
    try {
      m.setLevel(r.result);
    } catch (Exception e) {
      throw new PK4DeviceMessageException(e);
    }
    m.setTs(extractDate(r.tail));
    return m;
  }

}
