/*
 * Defines shared static helpers that peel labelled fields off the front of a message tail, plus
 * the abstract parse method that each event parser implements. Each helper returns the value
 * together with the remaining tail, or null when its prefix is absent, so parsers chain calls in
 * the same order the fields appear. Prefix matching is case-sensitive.
 */
package kros.device.rc.pk.library.messages.parser;

import java.text.SimpleDateFormat;
import java.util.Date;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;

public abstract class PK4DeviceMessageIdentParser {

  /**
   * The first layout separates date and time with a comma. The second uses a literal d before the
   * date and a literal t before the time.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
  public static final SimpleDateFormat DATE_FORMAT_ALT = new SimpleDateFormat("'d'yyyy/MM/dd't'HH:mm:ss");

  /**
   * Each prefix list is checked in order with startsWith. Abbreviations carry no trailing space,
   * so the number follows them directly, while full words end with a space before the number.
   */
  public static final String[] TAIL = {"ШЛ", "SHL", "шлейф ", "shleif "};
  public static final String[] ZONE = {"ЗН", "ZN", "зона ", "zona "};
  public static final String[] AREA = {"РЗД", "RZD", "раздел ", "razdel "};
  public static final String[] USER = {"ПЛЗ", "PLZ", "пользователь ", "pol'zovatel' "};
  public static final String[] EXT = {"РШ", "RSH", "расширитель ", "rashiritel' "};
  public static final String[] UST = {"УСТ", "UST", "устройство ", "ustroystvo "};
  public static final String[] VU = {"ВУ", "VU", "выход управления ", "vixod ypravleniya "};

  /**
   * The TAIL prefixes are tried first, and ZONE prefixes only when no TAIL prefix matches. The
   * method throws only when required is true and neither matches.
   */
  public static TailIntResult extractZone(String tail, boolean required) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(TAIL, tail);
    if (null == r) {
      r = extractIntParam(ZONE, tail);
      if (null == r && required) {
        throw new PK4DeviceMessageException("zone required: " + tail);
      }
    }
    return r;
  }

  /**
   * When required is true, a missing area is not an error. The method returns area 1 with the tail
   * untouched.
   */
  public static TailIntResult extractArea(String tail, boolean required) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(AREA, tail);
    if(null == r && required) {
      return new TailIntResult(tail, 1L);
    }
    return r;
  }

  public static TailIntResult extractExt(String tail) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(EXT, tail);
    return r;
  }
  
  public static TailIntResult extractUst(String tail) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(UST, tail);
    return r;
  }
  
  public static TailIntResult extractVu(String tail) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(VU, tail);
    return r;
  }  

  public static TailIntResult extractUser(String tail, boolean required) throws PK4DeviceMessageException {
    TailIntResult r = extractIntParam(USER, tail);
    if(null == r && required) {
      throw new PK4DeviceMessageException("user required: " + tail);
    }
    return r;
  }

  public abstract PK4DeviceMessage parse(String tail) throws PK4DeviceMessageException;

  /**
   * The first prefix that matches wins. The value runs up to the next space, and the returned tail
   * starts after that space. For example, "RZD12 RSH3" gives the value "12" and the tail "RSH3".
   * With no space, the whole remainder is the value and the tail is empty.
   */
  public static TailResult extractParam(String[] arr, String tail) {
    for (String t : arr) {
      if (tail.startsWith(t)) {
        tail = tail.substring(t.length());
        int pos = tail.indexOf(" ");
        String val;
        if (pos < 0) {
          val = tail;
          tail = "";
        } else {
          val = tail.substring(0, pos).trim();
          tail = tail.substring(pos + 1);
        }
        return new TailResult(tail, val);
      }
    }
    return null;
  }

  /**
   * Only the leading digits count, so "5," gives 5. A token with no leading digits reaches
   * parseLong("") and throws, as does one that overflows a long. Both cases return null, the same
   * as a missing prefix.
   */
  public static TailIntResult extractIntParam(String[] arr, String tail) {
    TailResult s = extractParam(arr, tail);
    if (null == s) {
      return null;
    }
    // parse leading digits of the token
    try {
      String n = "";
      int pos = 0;
      while (pos < s.result.length() && Character.isDigit(s.result.charAt(pos))) {
        n += s.result.charAt(pos);
        pos++;
      }
      return new TailIntResult(s.tail, Long.parseLong(n, 10));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The alias must start with delim and end at the next delim. Its inner text is trimmed and
   * becomes null if empty. The tail after the closing delimiter is trimmed too.
   */
  public static TailResult extractAlias(String tail, char delim, boolean required) throws PK4DeviceMessageException {

    tail = tail.trim();
    // Failures throw only when required is true. Otherwise they return the trimmed tail with a
    // null alias.
    if (tail.length() < 2) {
      if (required) {
        throw new PK4DeviceMessageException("wrong alias length: " + tail);
      }
      return new TailResult(tail, null);
    }
    if (delim != tail.charAt(0)) {
      if (required) {
        throw new PK4DeviceMessageException("wrong alias: " + tail);
      }
      return new TailResult(tail, null);
    }
    int pos = tail.indexOf(delim, 1);
    if (pos < 0) {
      if (required) {
        throw new PK4DeviceMessageException("wrong alias: " + tail);
      }
      return new TailResult(tail, null);
    }
    String alias = tail.substring(1, pos).trim();
    tail = tail.substring(pos + 1).trim();
    return new TailResult(tail, (alias.length() > 0 ? alias : null));
  }

  /**
   * The search for a space starts at index 1, so a space in the first position does not split the
   * token. Both the token and the rest are trimmed.
   */
  public static TailResult extractString(String tail) throws PK4DeviceMessageException {
    String phone;
    int pos = tail.indexOf(' ', 1);
    if (pos < 0) {
      phone = tail;
      tail = "";
    } else {
      phone = tail.substring(0, pos).trim();
      tail = tail.substring(pos + 1).trim();
    }
    return new TailResult(tail, phone);
  }

  /**
   * The primary layout is tried first, then the alternate one. If both fail, the method returns
   * null without throwing. DateFormat.parse reads from the start of the text and may ignore
   * trailing characters.
   */
  public static Date extractDate(String tail) {
    if (tail.length() < 1) {
      return null;
    }
    Date ts = null;
    try {
      ts = DATE_FORMAT.parse(tail);
    } catch (Exception e) {
      // ignore, try alt
      try {
        ts = DATE_FORMAT_ALT.parse(tail);
      } catch (Exception e1) {
        // ignore;
      }
    }
    return ts;
  }

}
