/*
 * Parses a balance reply. The first field is stored as the balance text. Every "SIM" is then
 * removed from the rest before a SIM card number and a date are read.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class PK4DeviceMessageBalanceIdentParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageBalanceIdentParser(Event type) {
    this.type = type;
  }

  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);

    TailResult balance = extractString(tail);
    m.setBalance(balance.result);

    // Uppercasing also affects the date text. A field that is not an integer leaves the SIM card
    // unset, but it is still consumed.
    String simTail = balance.tail.toUpperCase().replace("SIM", "").trim();
    TailResult sim = extractString(simTail);
    
    try {
      m.setSimCard(Integer.parseInt(sim.result));
    } catch (Exception e) {
    }

    m.setTs(extractDate(sim.tail));
    return m;
  }

}
