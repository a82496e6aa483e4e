/*
 * Converts between tagged binary records and the fields of a Packet. The top two bits of each tag
 * byte pick the record form: a two-byte length followed by a payload, one value byte, or four
 * value bytes. decodeRecords walks the bytes and stores each value through p.set or the packet's
 * authChallenge, authResponse and connectionId fields. encodeRecords reads those back in a fixed
 * order and writes them in the same forms. The remaining methods convert strings, longs and
 * lengths, and INTERN supplies the charset names, time zone IDs, exception messages and digest
 * algorithm name that the methods use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TagCodec {
	/**
	 * Searches a different layout, where each record is a tag, a one-byte length and the value,
	 * and returns a copy of the first value whose tag matches. For example, code 7 in
	 * {3,1,9,7,2,5,6} skips the record at 0 (next index 0+2+1=3) and returns {5,6}.
	 */
	public static byte[] getRecordValue(byte code, byte[] data) {
		int index = indexOfTag(code, data), length;
		byte[] buffer;
		switch (index) {
		case -1:
			buffer = null;
			break;
		default:
			// Returns null when the length byte or the declared value runs past the end of data,
			// instead of letting arraycopy throw.
			if (index + 1 >= data.length || index + 2 + (data[index + 1] & 0xFF) > data.length) {
				buffer = null;
				break;
			}
			buffer = new byte[length = data[++index] & 0xFF];
			System.arraycopy(data, index + 1, buffer, 0, length);
		}
		return buffer;
	}
	
	/**
	 * Reads records until data is used up, storing each one on p; returns the last 0x48 or 0x49
	 * record as its tag byte followed by its value, or null if neither appears.
	 */
	public static byte[] decodeRecords(Packet p, byte[] data) throws IOException {
		byte[] body = null;
		byte[] value;
		int length;
		int i = 0;
		try {
			while (i < data.length) {
				int type = data[i] & 0xFF;
				// Bits 00 and 01 mean a two-byte length, 10 means one value byte, and 11 means
				// four value bytes, so the default branch is never reached.
				switch (type & 0xC0) {
				case 0:
				case 64:
					i++;
					if (i + 1 >= data.length) {
						throw new IOException(INTERN[2]);
					}
					length = (data[i] & 0xFF) << 8;
					// The stored length counts the tag and both length bytes, so bytes 0x00 0x09
					// give 6 value bytes; a stored length below 3 or past the end is rejected.
					int valueLength = length + (data[i + 1] & 0xFF) - 3;
					if (valueLength < 0 || valueLength > data.length - i - 2) {
						throw new IOException(INTERN[2]);
					}
					value = new byte[valueLength];
					System.arraycopy(data, i + 2, value, 0, valueLength);
					// True only for a non-empty value whose last byte is zero; the 0x42 case uses
					// it to drop the terminator that encodeRecords appends.
					boolean nullTerminated = valueLength != 0 && ((valueLength > 0) ? value[valueLength - 1] == 0 : true);
					switch (type) {
					case 0x48:
					case 0x49:
						body = new byte[1 + valueLength];
						body[0] = (byte) type;
						System.arraycopy(data, i + 2, body, 1, valueLength);
						break;
						
					case 0x4D:
						p.authChallenge = new byte[valueLength];
						System.arraycopy(data, i + 2, p.authChallenge, 0, valueLength);
						break;
					case 0x4E:
						p.authResponse = new byte[valueLength];
						System.arraycopy(data, i + 2, p.authResponse, 0, valueLength);
						break;
					case 0x44:
						String str = new String(value, INTERN[6]);
						Calendar calendar = Calendar.getInstance();
						// The value is read as yyyyMMdd, a separator, then HHmmss; a 16th
						// character 'Z' switches to the zone named by INTERN[4], otherwise the
						// default zone is kept.
						if (str.length() == 16 && str.charAt(15) == 90) {
							calendar.setTimeZone(TimeZone.getTimeZone(INTERN[4]));
						}
						calendar.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
						calendar.set(Calendar.MONTH, Integer.parseInt(str.substring(4, 6)) - 1);
						calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str.substring(6, 8)));
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(9, 11)));
						calendar.set(Calendar.MINUTE, Integer.parseInt(str.substring(11, 13)));
						calendar.set(Calendar.SECOND, Integer.parseInt(str.substring(13, 15)));
						p.set(68, calendar);
						break;
						
					case 0x42:
						if (!nullTerminated) {
							p.set(type, new String(value, 0, value.length, INTERN[6]));
						} else {
							p.set(type, new String(value, 0, value.length - 1, INTERN[6]));
						}
						break;
						
					// Tags 0x00 to 0x3F are UTF-16 strings ending in a null char, and other tags
					// in 0x40 to 0x7F stay raw bytes; an odd byte count throws
					// IllegalArgumentException, which passes the catch below.
					default:
						p.set(type, ((type & 0xC0) == 0x00) ? bytesToString(value, true) : value);
					}
					i += (valueLength + 2);
					continue;
				case 128:
					// Needs the tag plus one value byte; exceptions from p.set are ignored and the
					// byte is skipped.
					if (i + 2 > data.length) {
						throw new IOException(INTERN[2]);
					}
					i++;
					try {
						p.set(type, Byte.valueOf(data[i]));
					} catch (Exception e) {
						;
					}
					i++;
					continue;
				case 192:
					if (i + 5 > data.length) {
						throw new IOException(INTERN[2]);
					}
					value = new byte[4];
					System.arraycopy(data, i + 1, value, 0, 4);
					try {
						// Tag 196 holds seconds since the epoch and becomes a Calendar, tag 203
						// fills connectionId, and other tags are stored as unsigned Long values.
						if (type == 196) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(new Date(bytesToLong(value) * 1000L));
							p.set(196, calendar);
						} else {
							if (type == 203) {
								p.connectionId = new byte[4];
								System.arraycopy(value, 0, p.connectionId, 0, 4);
							} else {
								p.set(type, Long.valueOf(bytesToLong(value)));
							}
						}
					} catch (Exception e) {
						throw new IOException(INTERN[0]);
					}
					i += 5;
					continue;
				default:
					break;
				}
			}
			return body;
		} catch (IOException e) {
			throw new IOException(INTERN[2]);
		}
	}
	
	/**
	 * Writes each field p holds in a fixed order; with clearSent, each written entry is set to
	 * null on p so it is absent from the next call.
	 */
	public static byte[] encodeRecords(Packet p, boolean clearSent) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[2];
		try {
			// connectionId is written only while no 0x46 value is set.
			if (p.connectionId != null && p.get(70) == null) {
				outputStream.write((byte) 203);
				outputStream.write(p.connectionId);
			}
			Long count = (Long) p.get(192);
			if (count != null) {
				outputStream.write(192);
				byte[] bytes = encodeLong(count.longValue());
				outputStream.write(bytes);
				if (clearSent) p.set(192, null);
			}
			String name = (String) p.get(0x01);
			if (name != null) {
				outputStream.write(1);
				byte[] bytes = stringToBytes(name);
				// Length is payload plus 3 header bytes, split high byte then low byte; only the
				// low 16 bits are kept, so payloads must stay under 65533 bytes to read back.
				int length = bytes.length + 3;
				buffer[0] = (byte) (length >> 8 & 0xFF);
				buffer[1] = (byte) (length & 0xFF);
				outputStream.write(buffer);
				outputStream.write(bytes);
				if (clearSent) p.set(0x01, null);
			}
			String type = (String) p.get(0x42);
			if (type != null) {
				outputStream.write(66);
				byte[] bytes = type.getBytes(INTERN[5]);
				// Plus 4 because a zero byte follows the string, which decodeRecords strips again
				// for tag 0x42.
				int length = bytes.length + 4;
				buffer[0] = (byte) (length >> 8 & 0xFF);
				buffer[1] = (byte) (length & 0xFF);
				outputStream.write(buffer);
				outputStream.write(bytes);
				outputStream.write(0x00);
				if (clearSent) p.set(0x42, null);
			}
			Long objectLength = (Long) p.get(195);
			if (objectLength != null) {
				// write keeps only the low 8 bits, so -61 writes tag 195.
				outputStream.write(-61);
				byte[] bytes = encodeLong(objectLength.longValue());
				outputStream.write(bytes);
				if (clearSent) p.set(195, null);
			}
			Calendar date = (Calendar) p.get(0x44);
			if (date != null) {
				StringBuffer strBuffer = new StringBuffer();
				int buf;
				int year = date.get(Calendar.YEAR);
				// Pads the year to four digits: 987 gets one zero (987, then 9870), and 5 gets
				// three.
				for (buf = year; buf < 1000; buf *= 10) {
					strBuffer.append("0");
				}
				strBuffer.append(year);
				strBuffer.append((buf = date.get(Calendar.MONTH) + 1) < 10 ? "0" + buf : String.valueOf(buf));
				strBuffer.append((buf = date.get(Calendar.DAY_OF_MONTH)) < 10 ? "0" + buf : String.valueOf(buf));
				strBuffer.append("T");
				strBuffer.append((buf = date.get(Calendar.HOUR_OF_DAY)) < 10 ? "0" + buf : String.valueOf(buf));
				strBuffer.append((buf = date.get(Calendar.MINUTE)) < 10 ? "0" + buf : String.valueOf(buf));
				strBuffer.append((buf = date.get(Calendar.SECOND)) < 10 ? "0" + buf : String.valueOf(buf));
				// 'Z' is added only for the zone INTERN[1], which decodeRecords uses to pick the
				// zone on read.
				if (date.getTimeZone().getID().equals(INTERN[1])) strBuffer.append("Z");
				byte[] bytes = strBuffer.toString().getBytes(INTERN[6]);
				int length = bytes.length + 3;
				buffer[0] = (byte) (length >> 8 & 0xFF);
				buffer[1] = (byte) (length & 0xFF);
				outputStream.write(68);
				outputStream.write(buffer);
				outputStream.write(bytes);
				if (clearSent) p.set(0x44, null);
			}
			Calendar calendar = (Calendar) p.get(196);
			if (calendar != null) {
				outputStream.write(196);
				byte[] data = encodeLong(calendar.getTime().getTime() / 1000L);
				outputStream.write(data);
				if (clearSent) p.set(196, null);
			}
			String description = (String) p.get(5);
			if (description != null) {
				outputStream.write(5);
				byte[] bytes = stringToBytes(description);
				int length = bytes.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(bytes);
				if (clearSent) p.set(5, null);
			}
			byte[] value = (byte[]) p.get(0x46);
			if (value != null) {
				outputStream.write(70);
				int length = value.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(value);
				if (clearSent) p.set(70, null);
			}
			value = (byte[]) p.get(0x47);
			if (value != null) {
				outputStream.write(71);
				int length = value.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(value);
				if (clearSent) p.set(71, null);
			}
			value = (byte[]) p.get(0x4A);
			if (value != null) {
				outputStream.write(74);
				int length = value.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(value);
				if (clearSent) p.set(74, null);
			}
			value = (byte[]) p.get(0x4C);
			if (value != null) {
				outputStream.write(76);
				int length = value.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(value);
				if (clearSent) p.set(76, null);
			}
			value = (byte[]) p.get(0x4F);
			if (value != null) {
				outputStream.write(79);
				int length = value.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(value);
				if (clearSent) p.set(79, null);
			}
			// Writes the four tag ranges 48-63 (strings), 112-127 (bytes), 176-191 (one byte) and
			// 240-255 (four bytes), interleaved by offset i.
			for (int i = 0; i < 16; i++) {
				String text = (String) p.get(48 + i);
				if (text != null) {
					outputStream.write((byte) (48 + i));
					byte[] bytes = stringToBytes(text);
					int length = bytes.length + 3;
					buffer[0] = (byte) (length >> 8 & 255);
					buffer[1] = (byte) (length & 255);
					outputStream.write(buffer);
					outputStream.write(bytes);
					if (clearSent) p.set(48 + i, null);
				}
				value = (byte[]) p.get(112 + i);
				if (value != null) {
					outputStream.write((byte) (112 + i));
					int length = value.length + 3;
					buffer[0] = (byte) (length >> 8 & 255);
					buffer[1] = (byte) (length & 255);
					outputStream.write(buffer);
					outputStream.write(value);
					if (clearSent) p.set(112 + i, null);
				}
				Byte oneByte = (Byte) p.get(176 + i);
				if (oneByte != null) {
					outputStream.write((byte) (176 + i));
					outputStream.write(oneByte.byteValue());
					if (clearSent) p.set(176 + i, null);
				}
				Long fourBytes = (Long) p.get(240 + i);
				if (fourBytes != null) {
					outputStream.write((byte) (240 + i));
					byte[] data = encodeLong(fourBytes.longValue());
					outputStream.write(data);
					if (clearSent) p.set(240 + i, null);
				}
			}
			if (p.authChallenge != null) {
				outputStream.write(77);
				int length = p.authChallenge.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(p.authChallenge);
				if (clearSent) p.authChallenge = null;
			}
			if (p.authResponse != null) {
				outputStream.write(78);
				int length = p.authResponse.length + 3;
				buffer[0] = (byte) (length >> 8 & 255);
				buffer[1] = (byte) (length & 255);
				outputStream.write(buffer);
				outputStream.write(p.authResponse);
				if (clearSent) p.authResponse = null;
			}
			byte[] encoded = outputStream.toByteArray();
			try {
				outputStream.close();
			} catch (Exception e) {
				;
			}
			return encoded;
		} catch (IOException e) {
			byte[] encoded = outputStream.toByteArray();
			try {
				outputStream.close();
			} catch (Exception e2) {
				;
			}
			return encoded;
		}
	}
	
	/**
	 * Keeps the low 32 bits, high byte first: 300 gives {0,0,1,0x2C}.
	 */
	public static byte[] encodeLong(long l) {
		return new byte[] { (byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8), (byte) l };
	}
	
	/**
	 * Jumps from tag to tag by 2 plus the length byte, so a matching byte inside a value is never
	 * taken as a tag; returns -1 for null data, a missing tag or a length byte past the end.
	 */
	public static int indexOfTag(byte code, byte[] data) {
		if (data == null) return -1;
		int i = 0;
		while ((i < data.length) && (data[i] != code)) {
			if (i + 1 >= data.length) return -1;
			i += 2 + (data[i + 1] & 0xFF);
		}
		if (i >= data.length) return -1;
		return i;
	}
	
	/**
	 * Writes each char as two bytes, high byte first, then two zero bytes: "Hi" gives 00 48 00 69
	 * 00 00.
	 */
	public static byte[] stringToBytes(String string) {
		if (string == null) return null;
		char[] chars = string.toCharArray();
		byte[] bytes = new byte[2 + 2 * chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[(2 * i)] = (byte) (chars[i] >> 8);
			bytes[(2 * i + 1)] = (byte) chars[i];
		}
		bytes[(bytes.length - 2)] = 0;
		bytes[(bytes.length - 1)] = 0;
		return bytes;
	}
	
	/**
	 * Returns null for null or empty input and rejects an odd byte count; with nullTerminated, the
	 * last char is never read.
	 */
	public static String bytesToString(byte[] bytes, boolean nullTerminated) {
		if ((bytes == null) || (bytes.length == 0)) return null;
		if (bytes.length % 2 != 0) throw new IllegalArgumentException(INTERN[3]);
		int charCount = bytes.length >> 1;
		if (nullTerminated) charCount--;
		char[] chars = new char[charCount];
		for (int i = 0; i < charCount; i++) {
			int high = bytes[(2 * i)];
			int low = bytes[(2 * i + 1)];
			if (high < 0) high += 256;
			if (low < 0) low += 256;
			// Stops at the first zero pair, so "Hi" then 00 00 then more chars yields "Hi".
			if ((high == 0) && (low == 0)) {
				return new String(chars, 0, i);
			} else {
				chars[i] = (char) ((high << 8) | low);
			}
		}
		return new String(chars);
	}
	
	/**
	 * Reads big-endian unsigned bytes, last byte lowest: {0x01,0x2C} gives 300; more than 8 bytes
	 * would shift past the long.
	 */
	public static long bytesToLong(byte[] bytes) {
		long shift = 0L;
		long result = 0L;
		for (int i = bytes.length - 1; i >= 0; i--) {
			long octet = bytes[i];
			if (octet < 0L) octet += 256L;
			result |= octet << (int) shift;
			shift += 8L;
		}
		return result;
	}
	
	/**
	 * Walks records from offset, summing their sizes until the sum reaches maxLength, and returns
	 * the offset where the last record it visited starts. With records of 10 and 8 bytes and
	 * maxLength 15, it returns offset+10.
	 */
	public static int findRecordEnd(byte[] data, int offset, int maxLength) {
		int position = offset;
		int lastLength = -1;
		int length = 0;
		while ((length < maxLength) && (position < data.length)) {
			// remembers the length covered before this record
			lastLength = length;
			switch(data[position] & 0xC0) {
				case 64:
				case 0:
					// A truncated header or a stored length below 3 ends the walk without adding
					// to length.
					if (position + 2 >= data.length) {
						position = data.length;
						break;
					}
					int recordLength = ((data[position + 1] & 0xFF) << 8) + (data[position + 2] & 0xFF);
					if (recordLength < 3) {
						position = data.length;
						break;
					}
					position += recordLength;
					length += recordLength;
					break;
				
				case 128:
					position += 2;
					length += 2;
					break;
				case 192:
					position += 5;
					length += 5;
					break;
				default:
					break;
			}
		}
		// When only one record was visited, it returns data.length if that record fits under
		// maxLength, and -1 if it alone reaches the limit.
		return (lastLength == 0) ? ((length < maxLength) ? data.length : -1) : lastLength + offset;
	}
	
	/**
	 * Digests data with the algorithm named by INTERN[7]; if the runtime lacks it, throws an
	 * unchecked RuntimeException.
	 */
	public static byte[] hash(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance(INTERN[7]);
			return md.digest(data);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		}
	}
	
	private static final String[] INTERN;
	
	// Decodes the string table: length-prefixed segments, each char XOR-ed with a key and a 7-step mask
	static {
		// The array holds the segments from both strings, so its size must match their total
		// count.
		final String[] decoded = new String[8];
		int count = 0;
		String encoded = "08'\016\001[f\0022r\024IX{\023%r\nMUj\023w'\022^\\~\02260\020I\003#\003\021\030>23\030IK?\0226&\035\014PlV:3\020JVm\03326\035\"2*\010\014[f\0022!\\ALl\002w1\023A\\?\0379r\014MPm\005\003#\003\021";
		int encodedLength = "08'\016\001[f\0022r\024IX{\023%r\nMUj\023w'\022^\\~\02260\020I\003#\003\021\030>23\030IK?\0226&\035\014PlV:3\020JVm\03326\035\"2*\010\014[f\0022!\\ALl\002w1\023A\\?\0379r\014MPm\005\003#\003\021".length();
		char segmentLength = '!';
		int position = -1;
		int key = 34;
		boolean second = false;
		while (true) {
			int start = position + 1;
			char[] chars = encoded.substring(start, start + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = 94;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 27;
					break;
				default:
					mask = 61;
					break;
				}
				chars[index] = (char) (key ^ mask ^ chars[index]);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position = start + segmentLength;
			// After each segment, the next char of the string gives the next segment's length;
			// when the first string runs out, the loop starts the second one with its own key and
			// stops after that.
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (second) {
				break;
			}
			second = true;
			encoded = "wLU\014\\Dna.\twLU\014\\Dna.\003s[/";
			encodedLength = "wLU\014\\Dna.\twLU\014\\Dna.\003s[/".length();
			segmentLength = '\t';
			position = -1;
			key = 106;
		}
		INTERN = decoded;
	}
}
