package com;

import java.util.HashSet;
import java.util.Set;

public class StringPool {
	
	private static final String[] values;

	static Set<String> collectNames() {
		final String[] values = StringPool.values;
		final Set<String> result = new HashSet<>( 317 );
		result.add( values[86] );
		result.add( values[39] );
    result.add( values[146] );
    result.add( values[196] );
    result.add( values[44] );
    result.add( values[40] );
    result.add( values[218] );
    result.add( values[168] );
    result.add( values[214] );
    result.add( values[223] );
    result.add( values[79] );
    result.add( values[101] );
    result.add( values[163] );
    result.add( values[84] );
    result.add( values[233] );
    result.add( values[169] );
    result.add( values[52] );
    result.add( values[152] );
    result.add( values[71] );
    result.add( values[94] );
    result.add( values[188] );
    result.add( values[195] );
    result.add( values[224] );
    result.add( values[88] );
    result.add( values[23] );
    result.add( values[201] );
    result.add( values[197] );
    result.add( values[35] );
    result.add( values[5] );
    result.add( values[178] );
    result.add( values[8] );
    result.add( values[48] );
    result.add( values[203] );
    result.add( values[160] );
    result.add( values[17] );
    result.add( values[28] );
    result.add( values[75] );
    result.add( values[80] );
    result.add( values[77] );
    result.add( values[116] );
    result.add( values[65] );
    result.add( values[183] );
    result.add( values[15] );
    result.add( values[6] );
    result.add( values[30] );
    result.add( values[215] );
    result.add( values[191] );
    result.add( values[106] );
    result.add( values[175] );
    result.add( values[22] );
    result.add( values[165] );
    result.add( values[26] );
    result.add( values[87] );
    result.add( values[47] );
    result.add( values[10] );
    result.add( values[229] );
    result.add( values[230] );
    result.add( values[38] );
    result.add( values[16] );
    result.add( values[117] );
    result.add( values[130] );
    result.add( values[189] );
    result.add( values[20] );
    result.add( values[105] );
    result.add( values[140] );
    result.add( values[21] );
    result.add( values[24] );
    result.add( values[93] );
    result.add( values[19] );
    result.add( values[216] );
    result.add( values[155] );
    result.add( values[135] );
    result.add( values[110] );
    result.add( values[184] );
    result.add( values[64] );
    result.add( values[102] );
    result.add( values[91] );
    result.add( values[55] );
    result.add( values[92] );
    result.add( values[89] );
    result.add( values[141] );
    result.add( values[143] );
    result.add( values[74] );
    result.add( values[217] );
    result.add( values[78] );
    result.add( values[97] );
    result.add( values[162] );
    result.add( values[58] );
    result.add( values[118] );
    result.add( values[210] );
    result.add( values[131] );
    result.add( values[211] );
    result.add( values[192] );
    result.add( values[127] );
    result.add( values[12] );
    result.add( values[206] );
    result.add( values[41] );
    result.add( values[129] );
    result.add( values[103] );
    result.add( values[7] );
    result.add( values[204] );
    result.add( values[114] );
    result.add( values[54] );
    result.add( values[208] );
    result.add( values[112] );
    result.add( values[153] );
    result.add( values[179] );
    result.add( values[209] );
    result.add( values[81] );
    result.add( values[237] );
    result.add( values[193] );
    result.add( values[128] );
    result.add( values[171] );
    result.add( values[181] );
    result.add( values[66] );
    result.add( values[67] );
    result.add( values[186] );
    result.add( values[172] );
    result.add( values[13] );
    result.add( values[31] );
    result.add( values[205] );
    result.add( values[234] );
    result.add( values[9] );
    result.add( values[96] );
    result.add( values[221] );
    result.add( values[126] );
    result.add( values[98] );
    result.add( values[170] );
    result.add( values[62] );
    result.add( values[120] );
    result.add( values[34] );
    result.add( values[177] );
    result.add( values[198] );
    result.add( values[50] );
    result.add( values[2] );
    result.add( values[134] );
    result.add( values[49] );
    result.add( values[85] );
    result.add( values[61] );
    result.add( values[185] );
    result.add( values[14] );
    result.add( values[158] );
    result.add( values[159] );
    result.add( values[222] );
    result.add( values[72] );
    result.add( values[202] );
    result.add( values[235] );
    result.add( values[76] );
    result.add( values[70] );
    result.add( values[123] );
    result.add( values[109] );
    result.add( values[113] );
    result.add( values[231] );
    result.add( values[33] );
    result.add( values[100] );
    result.add( values[4] );
    result.add( values[60] );
    result.add( values[190] );
    result.add( values[69] );
    result.add( values[18] );
    result.add( values[53] );
    result.add( values[45] );
    result.add( values[174] );
    result.add( values[133] );
    result.add( values[212] );
    result.add( values[125] );
    result.add( values[32] );
    result.add( values[111] );
    result.add( values[161] );
    result.add( values[187] );
    result.add( values[56] );
    result.add( values[144] );
    result.add( values[154] );
    result.add( values[145] );
    result.add( values[182] );
    result.add( values[63] );
    result.add( values[232] );
    result.add( values[83] );
    result.add( values[25] );
    result.add( values[107] );
    result.add( values[99] );
    result.add( values[90] );
    result.add( values[132] );
    result.add( values[164] );
    result.add( values[148] );
    result.add( values[227] );
    result.add( values[36] );
    result.add( values[176] );
    result.add( values[29] );
    result.add( values[68] );
    result.add( values[180] );
    result.add( values[139] );
    result.add( values[156] );
    result.add( values[166] );
    result.add( values[136] );
    result.add( values[27] );
    result.add( values[37] );
    result.add( values[167] );
    result.add( values[57] );
    result.add( values[119] );
    result.add( values[46] );
    result.add( values[51] );
    result.add( values[122] );
    result.add( values[43] );
    result.add( values[121] );
    result.add( values[150] );
    result.add( values[213] );
    result.add( values[199] );
    result.add( values[228] );
    result.add( values[82] );
    result.add( values[226] );
    result.add( values[137] );
    result.add( values[151] );
    result.add( values[236] );
    result.add( values[104] );
    result.add( values[3] );
    result.add( values[142] );
    result.add( values[73] );
    result.add( values[149] );
    result.add( values[157] );
    result.add( values[194] );
    result.add( values[124] );
    result.add( values[108] );
    result.add( values[1] );
    result.add( values[207] );
    result.add( values[138] );
    result.add( values[200] );
    result.add( values[11] );
    result.add( values[0] );
    result.add( values[173] );
    result.add( values[220] );
    result.add( values[115] );
    result.add( values[147] );
    result.add( values[42] );
    result.add( values[225] );
    result.add( values[219] );
    result.add( values[95] );
    result.add( values[59] );
		return result;
	}

	static {
		final String[] strings = new String[238];
		int stringIndex = 0;
		String s = "";
		// exclusive max = s.length()
		int endIndex = s.length();
		// index of the length character that precedes the next chunk
		int position = -1;
		char chunkLength = '\u0002';
		outer_block:
		while (true) {
			final int startIndex = position + 1;
			final char[] chars = s.substring(startIndex, startIndex + chunkLength).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (keyFor(i) ^ 127 ^ chars[i]);
				i++;
			} while (i < chars.length);
			final String t = new String(chars).intern();
			strings[stringIndex++] = t;
			position = startIndex + chunkLength;
			if (position >= endIndex) {
				// end of string reached
				break outer_block;
			}
			chunkLength = s.charAt(position);
		}
		s = "";
		// exclusive max = s.length()
		endIndex = s.length();
		position = -1;
		chunkLength = '\u0002';
		outer_block:
		while (true) {
			final int startIndex = position + 1;
			final char[] chars = s.substring(startIndex, startIndex + chunkLength).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (keyFor(i) ^ 92 ^ chars[i]);
				i++;
			} while (i < chars.length);
			final String t = new String(chars).intern();
			strings[stringIndex++] = t;
			position = startIndex + chunkLength;
			if (position >= endIndex) {
				// end of string reached
				break outer_block;
			}
			chunkLength = s.charAt(position);
		}
		values = strings;
	}

	/**
	* Returns the key component for the given character position.
	* It is used to deobfuscate the strings contained in this class.
	* @param i the character position within a chunk
	* @return the key value for that position
	*/
	private static int keyFor(final int i) {
		switch (i % 7) {
		case 0: return 81;
		case 1: return 55;
		case 2: return 83;
		case 3: return 103;
		case 4: return 125;
		case 5: return 114;
		default: return 73;
		}
	}
  
}
