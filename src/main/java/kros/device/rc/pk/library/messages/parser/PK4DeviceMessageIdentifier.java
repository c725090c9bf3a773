/*
 * Pairs a message keyword, given in Cyrillic and transliterated forms, with the parser for that
 * message type. tryParse checks the tail for any of the keyword forms, strips the match and hands
 * the rest to the parser. It returns null when no form matches, so a caller can try identifiers in
 * turn.
 */
package kros.device.rc.pk.library.messages.parser;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;

public class PK4DeviceMessageIdentifier {

  private final String ru;
  private final String trans;
  private final String trans2;
  private final String info;
  private final PK4DeviceMessageIdentParser parser;
  
  public PK4DeviceMessageIdentifier(String ru, String trans, PK4DeviceMessageIdentParser parser) {
    this(ru, trans, parser, null);
  }
  
  public PK4DeviceMessageIdentifier(String ru, String trans, PK4DeviceMessageIdentParser parser, String info) {
    this.info = info;
    // Keywords are stored upper-cased so that matching against the upper-cased tail ignores case.
    this.ru = ru.toUpperCase();
    this.trans = trans.toUpperCase();
    // A transliteration containing an apostrophe also gets a second form with ^ in place of the
    // apostrophe, so both spellings match.
    if (trans.contains("\'")) {
      this.trans2 = this.trans.replace("\'", "^");
    } else {
      this.trans2 = null;
    }
    this.parser = parser;
  }
  
  public PK4DeviceMessage tryParse(String tail) throws PK4DeviceMessageException {

    // The match is tested on an upper-cased copy, but the keyword is removed from the original
    // tail by length, so the original case of the remaining fields is kept.
    if(tail.toUpperCase().startsWith(ru)) {
      tail = tail.substring(ru.length());
    } else if(tail.toUpperCase().startsWith(trans)) {
      tail = tail.substring(trans.length());
    } else if (null != trans2 && tail.toUpperCase().startsWith(trans2)) {
      tail = tail.substring(trans2.length());
    } else {
      return null;
    }
    
    PK4DeviceMessage m = parser.parse(tail.trim());
    // Extra info is appended only when the parser accepted the message, because the parser may
    // return null.
    if(null != info && null != m) {
      m.appendInfo(info);
    }
    return m;
  }
    
}
