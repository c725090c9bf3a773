/*
 * Builds a message of the given event type from a balance reply, reading the SIM number, then the
 * balance, then the date from what remains at the end of the text.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageBalanceIdentParser2 extends PK4DeviceMessageIdentParser {
  
  private final Event type;

  public PK4DeviceMessageBalanceIdentParser2(Event type) {
    this.type = type;
  }

  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    // Dropping "SIM" and turning commas into spaces leaves the SIM number first for extractString.
    String simTail = tail.toUpperCase().replace("SIM", "").replace(",", " ").trim();
    TailResult sim = extractString(simTail);

    // A SIM token that is not an integer is skipped, so setSimCard is not called.
    try {
      m.setSimCard(Integer.parseInt(sim.result));
    } catch (Exception e) {
    }

    TailResult balance = extractString(sim.tail);
    m.setBalance(balance.result);
    
    // дата - тот же конец исходного текста: в simTail её запятая заменена, а буквы подняты
    String ts = tail.trim();
    m.setTs(extractDate(ts.substring(ts.length() - balance.tail.length())));
    return m;
  }

}
