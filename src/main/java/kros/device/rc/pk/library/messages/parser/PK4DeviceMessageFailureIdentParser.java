/*
 * Reads one field as the failure text, trimmed, and then reads the date from what follows.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageFailureIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageFailureIdentParser(Event type) {
    this.type = type;
  }

  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    TailResult r = extractString(tail);
    try {
      // A null field fails in trim. That error, like any error from the setter, is rethrown
      // wrapped in the parser's checked exception.
      m.setFailure(r.result.trim());
    } catch (Exception e) {
      throw new PK4DeviceMessageException(e);
    }
    m.setTs(extractDate(r.tail));
    return m;
  }

}
