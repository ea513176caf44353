/*
 * Turns a byte array received from the click pad into a String, one char per byte. A static lookup
 * table supplies a replacement char for bytes 0x7F through 0xE9, and every other byte is widened
 * straight to a char. The table is filled lazily on the first conversion. convertResponse is the
 * only entry point and fills the table itself, so callers need no setup step.
 */
package com.quatatec.responsecardsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class for converting bytes into text based on the character map prescribed by the
 * ResponseCard click pad.
 */
public class ResponseCharacterMapConverter {

  /** The special character map. */
  private static Map<Byte, Character> specialCharacterMap = new LinkedHashMap<Byte, Character>();

  /**
   * Converts provided bytes into a proper string.
   * 
   * @param responseBytes Bytes retrieved from click pad.
   * @return String based on click pads character map
   */
  public static String convertResponse(byte[] responseBytes) {
    // The table is filled only while it is empty, so the first call pays for the fill and later
    // calls reuse the same static map. initializeCharacterMap is private and is reached only
    // through this check.
    if (specialCharacterMap.isEmpty()) {
      initializeCharacterMap();
    }

    // Each input byte yields exactly one char, so the result length equals responseBytes.length.
    // An empty array gives an empty string, and a null array throws NullPointerException when the
    // loop starts.
    StringBuilder builder = new StringBuilder();
    for (byte character : responseBytes) {
      // The byte is autoboxed to Byte here, which matches the map's key type. Table keys of 0x80
      // and above are stored as negative byte values, for example (byte)0x80 == -128, so they
      // match the signed bytes taken from the array.
      if (specialCharacterMap.containsKey(character)) {
        builder.append(specialCharacterMap.get(character));
      } else {
        // A byte with no entry is widened with sign extension. For example, 0x41 becomes char
        // 0x0041, while an unmapped high byte such as 0xF0 (-16 as a byte) becomes char 0xFFF0.
        builder.append((char) character);
      }
    }

    return builder.toString();
  }

  /**
   * Adds special characters for decoding essay responses from the device.
   */
  private static void initializeCharacterMap() {
    // Keys run from 0x7F to 0xE9 with no gaps, one entry per byte value, 107 entries in all. The
    // (byte) casts are required because literals of 0x80 and above are int values outside the byte
    // range.
    specialCharacterMap.put((byte)0x7F, '\u221A');
    specialCharacterMap.put((byte)0x80, '\u00A1');
    specialCharacterMap.put((byte)0x81, '\u20AC');
    specialCharacterMap.put((byte)0x82, '\u00A3');
    specialCharacterMap.put((byte)0x83, '\u00AB');
    specialCharacterMap.put((byte)0x84, '\u00BB');
    specialCharacterMap.put((byte)0x85, '\u00BF');
    specialCharacterMap.put((byte)0x86, '\u00C0');
    specialCharacterMap.put((byte)0x87, '\u00C1');
    specialCharacterMap.put((byte)0x88, '\u00C2');
    specialCharacterMap.put((byte)0x89, '\u00C3');
    specialCharacterMap.put((byte)0x8A, '\u00C4');
    specialCharacterMap.put((byte)0x8B, '\u00C5');
    specialCharacterMap.put((byte)0x8C, '\u00C6');
    specialCharacterMap.put((byte)0x8D, '\u00C7');
    specialCharacterMap.put((byte)0x8E, '\u00C8');
    specialCharacterMap.put((byte)0x8F, '\u00C9');
    specialCharacterMap.put((byte)0x90, '\u00CA');
    specialCharacterMap.put((byte)0x91, '\u00CB');
    specialCharacterMap.put((byte)0x92, '\u00CC');
    specialCharacterMap.put((byte)0x93, '\u00CD');
    specialCharacterMap.put((byte)0x94, '\u00CE');
    specialCharacterMap.put((byte)0x95, '\u00CF');
    specialCharacterMap.put((byte)0x96, '\u00D1');
    specialCharacterMap.put((byte)0x97, '\u00D2');
    specialCharacterMap.put((byte)0x98, '\u00D3');
    specialCharacterMap.put((byte)0x99, '\u00D4');
    specialCharacterMap.put((byte)0x9A, '\u00D5');
    specialCharacterMap.put((byte)0x9B, '\u00D6');
    specialCharacterMap.put((byte)0x9C, '\u00D8');
    specialCharacterMap.put((byte)0x9D, '\u00D9');
    specialCharacterMap.put((byte)0x9E, '\u00DA');
    specialCharacterMap.put((byte)0x9F, '\u00DB');
    specialCharacterMap.put((byte)0xA0, '\u00DC');
    specialCharacterMap.put((byte)0xA1, '\u00DD');
    specialCharacterMap.put((byte)0xA2, '\u00DF');
    specialCharacterMap.put((byte)0xA3, '\u00E0');
    specialCharacterMap.put((byte)0xA4, '\u00E1');
    specialCharacterMap.put((byte)0xA5, '\u00E2');
    specialCharacterMap.put((byte)0xA6, '\u00E3');
    specialCharacterMap.put((byte)0xA7, '\u00E4');
    specialCharacterMap.put((byte)0xA8, '\u00E5');
    specialCharacterMap.put((byte)0xA9, '\u00E6');
    specialCharacterMap.put((byte)0xAA, '\u00E7');
    specialCharacterMap.put((byte)0xAB, '\u00E8');
    specialCharacterMap.put((byte)0xAC, '\u00E9');
    specialCharacterMap.put((byte)0xAD, '\u00EA');
    specialCharacterMap.put((byte)0xAE, '\u00EB');
    specialCharacterMap.put((byte)0xAF, '\u00EC');
    specialCharacterMap.put((byte)0xB0, '\u00ED');
    specialCharacterMap.put((byte)0xB1, '\u00EE');
    specialCharacterMap.put((byte)0xB2, '\u00EF');
    specialCharacterMap.put((byte)0xB3, '\u00F1');
    specialCharacterMap.put((byte)0xB4, '\u00F2');
    specialCharacterMap.put((byte)0xB5, '\u00F3');
    specialCharacterMap.put((byte)0xB6, '\u00F4');
    specialCharacterMap.put((byte)0xB7, '\u00F5');
    specialCharacterMap.put((byte)0xB8, '\u00F6');
    specialCharacterMap.put((byte)0xB9, '\u00F8');
    specialCharacterMap.put((byte)0xBA, '\u00F9');
    specialCharacterMap.put((byte)0xBB, '\u00FA');
    specialCharacterMap.put((byte)0xBC, '\u00FB');
    specialCharacterMap.put((byte)0xBD, '\u00FC');
    specialCharacterMap.put((byte)0xBE, '\u00FD');
    specialCharacterMap.put((byte)0xBF, '\u00FF');
    specialCharacterMap.put((byte)0xC0, '\u0104');
    specialCharacterMap.put((byte)0xC1, '\u0105');
    specialCharacterMap.put((byte)0xC2, '\u0106');
    specialCharacterMap.put((byte)0xC3, '\u0107');
    specialCharacterMap.put((byte)0xC4, '\u010C');
    specialCharacterMap.put((byte)0xC5, '\u010D');
    specialCharacterMap.put((byte)0xC6, '\u010E');
    specialCharacterMap.put((byte)0xC7, '\u010F');
    specialCharacterMap.put((byte)0xC8, '\u0118');
    specialCharacterMap.put((byte)0xC9, '\u0119');
    specialCharacterMap.put((byte)0xCA, '\u011A');
    specialCharacterMap.put((byte)0xCB, '\u011B');
    specialCharacterMap.put((byte)0xCC, '\u0141');
    specialCharacterMap.put((byte)0xCD, '\u0142');
    specialCharacterMap.put((byte)0xCE, '\u0143');
    specialCharacterMap.put((byte)0xCF, '\u0144');
    specialCharacterMap.put((byte)0xD0, '\u0147');
    specialCharacterMap.put((byte)0xD1, '\u0148');
    specialCharacterMap.put((byte)0xD2, '\u0150');
    specialCharacterMap.put((byte)0xD3, '\u0151');
    specialCharacterMap.put((byte)0xD4, '\u0152');
    specialCharacterMap.put((byte)0xD5, '\u0153');
    specialCharacterMap.put((byte)0xD6, '\u0158');
    specialCharacterMap.put((byte)0xD7, '\u0159');
    specialCharacterMap.put((byte)0xD8, '\u015A');
    specialCharacterMap.put((byte)0xD9, '\u015B');
    specialCharacterMap.put((byte)0xDA, '\u0160');
    specialCharacterMap.put((byte)0xDB, '\u0161');
    specialCharacterMap.put((byte)0xDC, '\u0164');
    specialCharacterMap.put((byte)0xDD, '\u0165');
    specialCharacterMap.put((byte)0xDE, '\u016E');
    specialCharacterMap.put((byte)0xDF, '\u016F');
    specialCharacterMap.put((byte)0xE0, '\u0170');
    specialCharacterMap.put((byte)0xE1, '\u0171');
    specialCharacterMap.put((byte)0xE2, '\u0178');
    specialCharacterMap.put((byte)0xE3, '\u0179');
    specialCharacterMap.put((byte)0xE4, '\u017A');
    specialCharacterMap.put((byte)0xE5, '\u017B');
    specialCharacterMap.put((byte)0xE6, '\u017C');
    specialCharacterMap.put((byte)0xE7, '\u017D');
    specialCharacterMap.put((byte)0xE8, '\u017E');
    // This is the last key, so bytes 0xEA through 0xFF have no entry and take the widening path in
    // convertResponse.
    specialCharacterMap.put((byte)0xE9, 'E');
  }
}
