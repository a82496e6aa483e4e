/*
 * Reads a protobuf nano message of three string fields from a coded input stream, looping over
 * tags until the input ends or a tag cannot be skipped. A flag taken once per merge from
 * PhoneMetadata decides whether each string case returns to the tag loop or drops into the next
 * case.
 */
package com;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public
final class DetailMessage
extends MessageNano {
  public String primary;
  public String secondary;
  public String tertiary;


  public DetailMessage() {
    reset();
  }


  /**
   * Restores the defaults and marks the serialized size as not yet computed (-1); the constructor
   * relies on this to set every field.
   */
  public DetailMessage reset() {
    primary = "";
    secondary = "";
    tertiary = "";
    cachedSize = -1;
    return this;
  }

  @Override
  public DetailMessage mergeFrom(final CodedInputByteBufferNano input)
  throws IOException {
    final boolean check = PhoneMetadata.isUninitialized();
    for (;;) {
      final int tag = input.readTag();
      switch (tag) {
        case 0: 
          return this;
        // Tag 18 is field 2 with wire type 2 (2 << 3 | 2), a length-delimited string; 26 and 50
        // follow the same rule for fields 3 and 6.
        case 18: {
          try {
            primary = input.readString();
          } catch (IOException e) {
            throw rethrow(e);
          }
          // With check false, control drops into the next case and reads another string without
          // reading a tag first.
          if (check) {
            continue;
          }
        }
        // falls through to read the following fields as well
        case 26: {
          try {
            secondary = input.readString();
          } catch (IOException e) {
            throw rethrow(e);
          }
          if (check) {
            continue;
          }
        }
        // falls through to read the following field as well
        case 50: {
          try {
            tertiary = input.readString();
          } catch (IOException e) {
            throw rethrow(e);
          }
          break;
        }
        default: {
          try {
            // skipField returns false for an end-group tag, which ends this message.
            if (input.skipField(tag)) {
              break;
            }
          } catch (IOException e) {
            throw rethrow(e);
          }
          return this;
        }
      }
    }
  }

  /**
   * Hands back the same exception, so callers write throw rethrow(e).
   */
  private static IOException rethrow(final IOException arg) {
    return arg;
  }
}
