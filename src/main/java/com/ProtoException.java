/*
 * Defines an IOException subclass for parse errors. Its package-private factories each build an
 * exception from one fixed slot of a seven-entry message table. The static initializer fills that
 * table once: it splits two encoded strings into length-prefixed chunks and turns each chunk into
 * text through decode.
 */
package com;

import java.io.IOException;

public
class ProtoException
extends IOException {

  private static final long serialVersionUID = -1616151763072450476L;

  static ProtoException createError3() {
    return new ProtoException(messages[3]);
  }

  public ProtoException(final String message) {
    super(message);
  }

  static ProtoException createError1() {
    // Uses slot 2, while createError2 uses slot 1; the digit in a factory's name is not always its
    // slot.
    return new ProtoException(messages[2]);
  }

  static ProtoException createError2() {
    return new ProtoException(messages[1]);
  }

  static ProtoException createError4() {
    return new ProtoException(messages[4]);
  }

  static ProtoException createError5() {
    return new ProtoException(messages[5]);
  }

  static ProtoException createError6() {
    return new ProtoException(messages[6]);
  }

  static ProtoException createError0() {
    return new ProtoException(messages[0]);
  }

  private static final String[] messages;
  // The messages are stored encoded in two blocks; every chunk after the first
  // is preceded by a character holding its length.
  static {
    // Seven slots, matching the indices 0 to 6 that the factories use.
    final String[] decoded = new String[7];
    int count = 0;
    final String first = "";
    final int firstLength = first.length();
    int end = -1;
    // The first chunk's length is set here. Each later length is read from the character at end,
    // and begin then steps past that character.
    int chunkLength = 0x8a;
    while (true) {
      final int begin = end + 1;
      decoded[count++] = decode(first.substring(begin, begin + chunkLength), 0x69);
      end = chunkLength + begin;
      // Stops once a chunk's end reaches the string's length, so no length character is read
      // beyond it.
      if (end >= firstLength) {
        break;
      }
      chunkLength = first.charAt(end);
    }
    final String second = "";
    final int secondLength = second.length();
    end = -1;
    // Same scheme for the second block, with its own first length and mask.
    chunkLength = ':';
    while (true) {
      final int begin = end + 1;
      decoded[count++] = decode(second.substring(begin, begin + chunkLength), 0x35);
      end = chunkLength + begin;
      if (end >= secondLength) {
        break;
      }
      chunkLength = second.charAt(end);
    }
    messages = decoded;
  }

  /**
   * XORs each character with the block's mask and with a key picked by its position modulo 7, so
   * position 8 uses the same key as position 1. The result is interned, so equal messages share
   * one instance.
   */
  private static String decode(final String chunk, final int mask) {
    final char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 7) {
        case 0: 
          key = 1;
          break;
        case 1: 
          key = 62;
          break;
        case 2: 
          key = 37;
          break;
        case 3: 
          key = 40;
          break;
        case 4: 
          key = 12;
          break;
        case 5: 
          key = 33;
          break;
        default: 
          key = 40;
          break;
      }
      chars[index] = (char) (key ^ mask ^ chars[index]);
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}
