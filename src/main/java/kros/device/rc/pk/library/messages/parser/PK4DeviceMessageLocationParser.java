/*
 * Builds a location message from three fields (source, latitude, longitude) followed by the date.
 * Each coordinate field starts with a hemisphere letter that sets the sign of the number.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;
import kros.envelope.primitives.Location;

public class PK4DeviceMessageLocationParser extends PK4DeviceMessageIdentParser {

  private final Event type;

  public PK4DeviceMessageLocationParser(Event type) {
    this.type = type;
  }
  
  @Override
  public PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException {
    PK4DeviceMessage m = new PK4DeviceMessage(type);
    m.setLocation(new Location());

    // source token, then latitude and longitude tokens led by a hemisphere letter
    TailResult r = extractString(tail);
    
    m.getLocation().setSource(r.result);
    
    r = extractString(r.tail);
    // Only N gives a positive latitude, so "S 33.9" becomes -33.9. substring(2) skips the letter
    // and one separator character.
    int x = (r.result.toUpperCase().charAt(0) == 'N') ? 1 : -1;
    m.getLocation().setLatitude(Double.parseDouble(r.result.substring(2).trim()) * x);
    
    r = extractString(r.tail);
    // Likewise, only E is positive, so "W 37.6" gives -37.6.
    x = (r.result.toUpperCase().charAt(0) == 'E') ? 1 : -1;
    m.getLocation().setLongitude(Double.parseDouble(r.result.substring(2).trim()) * x);

    m.setTs(extractDate(r.tail));
    
    return m;
  }

}
