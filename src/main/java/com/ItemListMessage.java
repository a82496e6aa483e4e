/*
 * Reads a protobuf nano message whose only parsed field, tag 10, is a repeated PhoneMetadata
 * submessage, and skips the other fields. Each run of back-to-back tag-10 entries is appended to
 * items, with the array grown once by a run length counted ahead of time.
 */
package com;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public
final class ItemListMessage
extends MessageNano {
  public PhoneMetadata[] items;



  public ItemListMessage() {
    reset();
  }


  /**
   * Seeds items from PhoneMetadata's cached instances instead of an empty array, so later tag-10
   * entries are appended after them.
   */
  public ItemListMessage reset() {
    items = PhoneMetadata.getCachedInstances();
    cachedSize = -1;
    return this;
  }

  @Override
  public ItemListMessage mergeFrom(final CodedInputByteBufferNano input) throws IOException {
    final boolean check = PhoneMetadata.isUninitialized();
    for (;;) {
      final int tag = input.readTag();
      switch (tag) {
        case 0: 
          return this;
        case 10: {
          // Counts how many tag-10 fields follow back to back, starting with this one, then
          // returns the stream to its current position.
          final int repeated = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          PhoneMetadata[] tmp = items;
          int i = tmp == null ? 0 : tmp.length;

          tmp = new PhoneMetadata[i + repeated];
          if (i != 0) {
            System.arraycopy(items, 0, tmp, 0, i);
          }
          // Each element but the last reads its message and then the next entry's tag. With 2
          // existing items and a run of 3, tmp has length 5 and this loop fills indices 2 and 3.
          while (i < tmp.length - 1) {
            tmp[i] = new PhoneMetadata();
            input.readMessage(tmp[i]);
            input.readTag();
            i++;
            if (!check) {
              break;
            }
          }
          // The last entry is read without consuming a following tag, so the outer loop reads that
          // tag.
          tmp[i] = new PhoneMetadata();
          input.readMessage(tmp[i]);
          items = tmp;
          break;
        }
        default: {
          if (input.skipField(tag)) {
            break;
          }
          return this;
        }
      }
    }
  }
}
