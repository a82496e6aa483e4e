/*
 * Holds two strings, pattern and format, read from the protobuf nano wire format. reset empties
 * both and sets cachedSize to -1. mergeFrom reads tags until tag 0 and fills pattern from tag 10
 * (field 1) and format from tag 18 (field 2).
 */
package com;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Number format entry of the phone metadata: the pattern a number must match and the format it
 * is written in.
 */
public
final class Item
extends MessageNano {
  public String pattern;
  public String format;

  private static volatile Item[] emptyArray;

  /**
   * Returns one shared zero-length array, built lazily with double-checked locking.
   * PhoneMetadata.reset uses it as the default for both of its Item lists.
   */
  public static Item[] emptyArray() {
    if (emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (emptyArray == null) {
          emptyArray = new Item[0];
        }
      }
    }
    return emptyArray;
  }

  public Item() {
    reset();
  }

  public Item reset() {
    pattern = "";
    format = "";
    cachedSize = -1;
    return this;
  }

  @Override
  public Item mergeFrom(final CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        case 10:
          pattern = input.readString();
          break;
        case 18:
          format = input.readString();
          break;
        default:
          // Other tags are skipped. A tag that skipField cannot skip ends the merge and keeps what
          // was read so far.
          if (!input.skipField(tag)) {
            return this;
          }
          break;
      }
    }
  }
}
