/*
 * Maps a phonebook number to its short folder name for logs and labels.
 */
package com.dordadex.pbap;

/**
 * Names of the phonebooks (PBAP folders) by their number.
 */
public class ModeNames {
    private static final String[] NAMES = {"", "pb", "ich", "och", "mch", "cch", "fav"};

    public static String nameOf(int phonebook) {
        // Numbers 1 to 6 give their names; anything else, including 0, gives the number itself,
        // e.g. nameOf(2) is "ich" and nameOf(9) is "9".
        return phonebook > 0 && phonebook < NAMES.length ? NAMES[phonebook] : String.valueOf(phonebook);
    }
}
