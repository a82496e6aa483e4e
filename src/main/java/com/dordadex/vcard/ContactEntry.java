/*
 * Mutable record of one contact's id and display name, filled by ContactLoader.
 */
package com.dordadex.vcard;

public class ContactEntry {
    public long    id;
    public String  displayName;
}
