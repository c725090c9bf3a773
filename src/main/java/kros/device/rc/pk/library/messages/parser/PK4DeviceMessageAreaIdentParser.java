/*
 * Builds a message of the configured event type from the text after its identifier: an optional
 * area number, then an optional ext number, then a date. Each value that is found moves the tail
 * forward, so the next step reads only what is left.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageAreaIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageAreaIdentParser(Event type) {
    this.type = type;
  }
    
  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException
  {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    TailIntResult area = extractArea(tail, false);
    if (null != area) {
      m.setArea(new PK4DeviceAliasedEntity(area.result, null));
      tail = area.tail;
    }
    TailIntResult ext = extractExt(tail);
    if (ext != null) {
      m.setExt(new PK4DeviceAliasedEntity(ext.result, null));
      tail = ext.tail;
    }
    m.setTs(extractDate(tail));
    return m;
  }


}
