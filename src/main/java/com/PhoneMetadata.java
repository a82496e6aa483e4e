/*
 * Decodes a protobuf nano message made of sixteen DetailMessage submessages, string, int and
 * boolean scalars, and two repeated Item lists. reset puts every field at its default, and
 * mergeFrom reads tags in a loop and stores each known field. mergeFrom returns on tag 0 or on an
 * unknown field that cannot be skipped. A static flag, read through isInitialized and
 * isUninitialized, is shared by every instance: reset checks it before the Tracker.mark call, and
 * mergeFrom captures it at entry to choose how each case ends. getCachedInstances hands out one
 * shared empty array.
 */
package com;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import unnamed.Tracker;

/**
 * Mutable message read from the wire format. Each tag is the field number times 8 plus the wire
 * type, so 10 is field 1 length-delimited and 80 is field 10 varint. Field names do not follow
 * field numbers: sixteenth is field 24 (194).
 */
public final class PhoneMetadata extends MessageNano {

  public DetailMessage first;
  public DetailMessage second;
  public DetailMessage third;
  public DetailMessage fourth;
  public DetailMessage fifth;
  public DetailMessage sixth;
  public DetailMessage seventh;
  public DetailMessage eighth;
  public DetailMessage ninth;
  public DetailMessage tenth;
  public DetailMessage eleventh;
  public DetailMessage twelfth;
  public DetailMessage thirteenth;
  public DetailMessage fourteenth;
  public DetailMessage fifteenth;
  public DetailMessage sixteenth;
  /**
   * After reset the string fields hold "" and never null, so readers need no null check until a
   * caller assigns null to these public fields.
   */
  public String label;
  public int count;
  public String title;
  public String author;
  public String summary;
  public String note;
  public String tag;
  public String name;
  public boolean active;
  public Item items[];
  public Item extras[];
  public boolean enabled;
  public String description;
  public boolean flagged;
  public boolean hidden;

  /**
   * Runs reset, so a new instance starts with empty strings, non-null arrays and cachedSize -1.
   */
  public PhoneMetadata() {
    reset();
  }
  /**
   * Returns every field to its default and returns this for chaining. Strings become empty and
   * both arrays non-null, so a merge starts from a known state.
   */
  public PhoneMetadata reset() {
    first = null;
    second = null;
    third = null;
    // The static flag is read once here and only decides whether Tracker.mark runs after the
    // fields are cleared.
    boolean flagSet = isInitialized();
    fourth = null;
    fifth = null;
    sixth = null;
    seventh = null;
    eighth = null;
    ninth = null;
    tenth = null;
    eleventh = null;
    twelfth = null;
    thirteenth = null;
    fourteenth = null;
    fifteenth = null;
    sixteenth = null;
    label = "";
    count = 0;
    title = "";
    author = "";
    summary = "";
    note = "";
    tag = "";
    name = "";
    active = false;
    // Both arrays share the single zero-length array from Item.emptyArray. reset allocates nothing
    // for them, and the first merge sees length 0 and copies nothing.
    items = Item.emptyArray();
    extras = Item.emptyArray();
    enabled = false;
    description = "";
    flagged = false;
    hidden = false;
    // cachedSize is set to -1 along with the fields, since any earlier value no longer matches
    // them.
    cachedSize = -1;
    if (flagSet) {
      Tracker.mark(new Tracker[1]);
    }
    
    return this;
  }
  
  /**
   * Builds the zero-length array lazily under InternalNano.LAZY_INIT_LOCK. The second null check stops two threads
   * from both assigning it, and the volatile field makes the write visible. Every call after the
   * first returns the same array.
   */
  public static PhoneMetadata[] getCachedInstances() {
    if (cachedInstances == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (cachedInstances == null) {
          cachedInstances = new PhoneMetadata[0];
        }
      }
    }
    
    return cachedInstances;
  }
  
  // While the static flag is set, each handled field falls through to the next case.
  @Override
  public PhoneMetadata mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Captured once, so flipping the static flag during a parse does not affect this call. The
    // flag is static and shared by every instance.
    boolean uninitialized = isUninitialized();
    // hasn only holds the field's old value for the null check; the submessage is always read into
    // the field itself.
    DetailMessage hasn;
    
    while (true) {
      // This local shadows the field, which is why case 122 writes this.tag.
      int tag = 0;
      try {
        tag = input.readTag();
      } catch (IOException err) {
        // unwrap returns the same object, so the caller gets the original IOException from
        // readTag.
        throw unwrap(err);
      }
      switch (tag) {
        // Tag 0 marks the end of input.
        case 0:
          return this;
        // Declared before the numbered cases, but it always ends in return or break, so it never
        // runs into case 10. An unknown field that cannot be skipped ends the merge.
        default: {
          boolean res = false;
          try {
            // parseUnknownField passes the tag to skipField, which skips the field's bytes and
            // returns false for a tag it cannot skip.
            res = WireFormatNano.parseUnknownField(input, tag);
          } catch (IOException err) {
            throw unwrap(err);
          }
          if (!res) {
            return this;
          } else {
            break;
          }
        }
        
        case 10: {
          // An existing submessage is reused, so readMessage merges into it instead of replacing
          // it.
          hasn = first;
          if (hasn == null) {
            first = new DetailMessage();
          }
          input.readMessage(first);
          if (uninitialized) {
            continue;
          }
        }
        case 18: {
          hasn = second;
          if (hasn == null) {
            second = new DetailMessage();
          }
          input.readMessage(second);
          if (uninitialized) {
            continue;
          }
        }
        case 26: {
          hasn = third;
          if (hasn == null) {
            third = new DetailMessage();
          }
          input.readMessage(third);
          if (uninitialized) {
            continue;
          }
        }
        case 34: {
          hasn = fourth;
          if (hasn == null) {
            fourth = new DetailMessage();
          }
          input.readMessage(fourth);
          if (uninitialized) {
            continue;
          }
      }
      case 42: {
          hasn = fifth;
          if (hasn == null) {
            fifth = new DetailMessage();
          }
          input.readMessage(fifth);
          if (uninitialized) {
            continue;
          }
      }
      case 50: {
          hasn = sixth;
          if (hasn == null) {
            sixth = new DetailMessage();
          }
          input.readMessage(sixth);
          if (uninitialized) {
            continue;
          }
      }
      case 58: {
          hasn = seventh;
          if (hasn == null) {
            seventh = new DetailMessage();
          }
          input.readMessage(seventh);
          if (uninitialized) {
            continue;
          }
      }
      case 66: {
          hasn = eighth;
          if (hasn == null) {
            eighth = new DetailMessage();
          }
          input.readMessage(eighth);
          if (uninitialized) {
            continue;
          }
      }
      case 74: {
            // 74 is 9*8+2, so field 9 is read as a length-delimited string.
            label = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 80: {
            count = input.readInt32();
          if (uninitialized) {
            continue;
          }
      }
      case 90: {
            title = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      // 98 is field 12 and 106 is field 13. Field 14 (tag 114) has no case, so it goes to default
      // and is skipped.
      case 98: {
            summary = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 106: {
            note = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 122: {
            // 122 is 15*8+2, so this is field 15, a string.
            this.tag = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 130: {
            name = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 138: {
            author = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 144: {
            // 144 is 18*8+0: field 18 is a varint, read as a boolean.
            active = input.readBool();
          if (uninitialized) {
            continue;
          }
      }
      case 154: {
            // Counts this entry plus the entries with tag 154 directly after it, so a run of them
            // is read in one pass. Existing items are kept and the new ones are appended.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 154);
            Item arr[];
            arr = items;
            // A null array counts as empty, which matters because the field is public.
            int i = (arr == null) ? 0 : items.length;
            // getRepeatedFieldArrayLength counts the current tag too, so arrayLength is at least 1
            // and newArray always has the slot that the read after the loop fills.
            Item newArray[] = new Item[arrayLength + i];
            if (i != 0) {
              System.arraycopy(items, 0, newArray, 0, i);
            }
            // Each element except the last consumes the repeated tag that follows it. The last one
            // is read after the loop, so the outer readTag sees the next field's tag. With 2
            // existing items and a run of 3, newArray has 5 slots: 0-1 are copied, 2-3 are filled
            // in the loop, and 4 after it.
            while (i < newArray.length - 1) {
              newArray[i] = new Item();
              input.readMessage(newArray[i]);
              input.readTag();
              i++;
              if (!uninitialized) {
                break;
              }
            }
            newArray[i] = new Item();
            input.readMessage(newArray[i]);
            // The field is replaced only after every element is read, so an IOException partway
            // through leaves items as it was.
            items = newArray;
          if (uninitialized) {
            continue;
          }
      }
      case 162: {
            // 162 is field 20, the extras list. It is read like items but counts its own run of
            // tag 162, and it also assigns extras only after all reads.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 162);
            Item arr[];
            arr = extras;
            int i = (arr == null) ? 0 : extras.length;
            Item newArray[] = new Item[arrayLength + i];
            if (i != 0) {
              System.arraycopy(extras, 0, newArray, 0, i);
            }
            while (i < newArray.length - 1) {
              newArray[i] = new Item();
              input.readMessage(newArray[i]);
              input.readTag();
              i++;
              if (!uninitialized) {
                break;
              }
            }
            newArray[i] = new Item();
            input.readMessage(newArray[i]);
            extras = newArray;
          if (uninitialized) {
            continue;
          }
      }
      case 170: {
          // 170 is 21*8+2: field 21 is a submessage read into ninth.
          hasn = ninth;
          if (hasn == null) {
            ninth = new DetailMessage();
          }
          input.readMessage(ninth);
          if (uninitialized) {
            continue;
          }
      }
      case 176: {
            // 176 is 22*8+0 (field 22, a varint read as a boolean), and 186 below is field 23, a
            // string.
            enabled = input.readBool();
          if (uninitialized) {
            continue;
          }
      }
      case 186: {
            description = input.readString();
          if (uninitialized) {
            continue;
          }
      }
      case 194: {
          hasn = sixteenth;
          if (hasn == null) {
            sixteenth = new DetailMessage();
          }
          input.readMessage(sixteenth);
          if (uninitialized) {
            continue;
          }
      }
      case 202: {
          hasn = tenth;
          if (hasn == null) {
            tenth = new DetailMessage();
          }
          input.readMessage(tenth);
          if (uninitialized) {
            continue;
          }
      }
      case 208: {
            // 208 is 26*8+0: field 26, a boolean. Tags 218, 226, 234, 242 and 250 are fields 27 to
            // 31, submessages read into eleventh through fifteenth.
            flagged = input.readBool();
          if (uninitialized) {
            continue;
          }
      }
      case 218: {
          hasn = eleventh;
          if (hasn == null) {
            eleventh = new DetailMessage();
          }
          input.readMessage(eleventh);
          if (uninitialized) {
            continue;
          }
      }
      case 226: {
          hasn = twelfth;
          if (hasn == null) {
            twelfth = new DetailMessage();
          }
          input.readMessage(twelfth);
          if (uninitialized) {
            continue;
          }
      }
      case 234: {
          hasn = thirteenth;
          if (hasn == null) {
            thirteenth = new DetailMessage();
          }
          input.readMessage(thirteenth);
          if (uninitialized) {
            continue;
          }
      }
      case 242: {
          hasn = fourteenth;
          if (hasn == null) {
            fourteenth = new DetailMessage();
          }
          input.readMessage(fourteenth);
          if (uninitialized) {
            continue;
          }
      }
      case 250: {
          hasn = fifteenth;
          if (hasn == null) {
            fifteenth = new DetailMessage();
          }
          input.readMessage(fifteenth);
          if (uninitialized) {
            continue;
          }
      }
      // This is the last case, so it always continues: there is nothing to fall into.
      case 256: {
            // 256 is 32*8+0, so field 32 is a varint read as a boolean.
            hidden = input.readBool();
          continue;
      }
    }
    
   }
  }
  
  /**
   * Returns the exception unchanged.
   */
  private static IOException unwrap(IOException e) {
      return e;
  }
  
  /**
   * Stays null until the first getCachedInstances call, then holds the same empty array for good.
   */
  private static volatile PhoneMetadata[] cachedInstances;
  /**
   * Static, so one value governs reset and mergeFrom in every instance. It defaults to false,
   * which makes isUninitialized true and makes every mergeFrom case continue to the next tag.
   */
  private static boolean initialized;
  
  static {
    if (isInitialized()) {
      setInitialized(true);
    }
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Affects only the reset and mergeFrom calls that start after it, in every instance at once.
   */
  public static void setInitialized(boolean b) {
    initialized = b;
  }

  /**
   * The negation of isInitialized. mergeFrom captures it as the condition for continuing after
   * each field and for not breaking out of the repeated-field loops.
   */
  public static boolean isUninitialized() {
    return !isInitialized();
  }
}
