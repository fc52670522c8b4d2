package core;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One received line, "TYPE&key=value&key=value...". A key without a value reads as "".
 */
public final class Message {
  private int type;
  private Hashtable values = new Hashtable();

  public Message(String line) {
    Vector parts = GameScreen.split(line, '&');
    type = Integer.parseInt((String) parts.elementAt(0));
    for (int i = 1; i < parts.size(); i++) {
      String part = (String) parts.elementAt(i);
      int eq = part.indexOf('=');
      if (eq > 0) {
        values.put(part.substring(0, eq), part.substring(eq + 1));
      }
    }
  }

  public final int getType() {
    return type;
  }

  /**
   * The value under key, or null when the line has no such key.
   */
  public final String get(String key) {
    return (String) values.get(key);
  }

  public final int getInt(String key) {
    return Integer.parseInt(get(key));
  }
}
