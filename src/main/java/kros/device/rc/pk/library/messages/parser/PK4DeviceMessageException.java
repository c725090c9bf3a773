/*
 * Checked exception that the parsers throw, wrapping either a cause or a message.
 */
package kros.device.rc.pk.library.messages.parser;

public class PK4DeviceMessageException extends Exception {

  public PK4DeviceMessageException(Exception ex) {
    super(ex);
  }
  
  public PK4DeviceMessageException(String s) {
    super(s);
  }

}
