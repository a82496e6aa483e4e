/*
 * Declares one method that maps a string value, together with a section number, field name and
 * copy flag, to a string.
 */
package com.dordadex.vcard;

public interface ValueFormatter {
	
	String format(String value, int section, String field, boolean copy);

}
