package com;

import java.io.IOException;

public
final class ItemListMessage
extends Message2 {
  public Settings2[] items;



  public ItemListMessage() {
    reset();
  }


  public ItemListMessage reset() {
    items = Settings2.getCachedInstances();
    cachedSize = -1;
    return this;
  }

  @Override
  public ItemListMessage mergeFrom(final InputReader input) throws IOException {
    final boolean check = Settings2.isCheckEnabled();
    for (;;) {
      final int tag = input.readTag();
      switch (tag) {
        case 0: 
          return this;
        case 10: {
          final int repeated = FieldUtil.countRepeated(input, 10);
          Settings2[] tmp = items;
          int i = tmp == null ? 0 : tmp.length;

          tmp = new Settings2[i + repeated];
          if (i != 0) {
            System.arraycopy(items, 0, tmp, 0, i);
          }
          while (i < tmp.length - 1) {
            tmp[i] = new Settings2();
            input.readMessage(tmp[i]);
            input.readTag();
            i++;
            if (!check) {
              break;
            }
          }
          tmp[i] = new Settings2();
          input.readMessage(tmp[i]);
          items = tmp;
          break;
        }
        default: {
          if (FieldUtil.skipField(input, tag)) {
            break;
          }
          return this;
        }
      }
    }
  }
}
