/*
 * Caps an item name at this many UTF-8 bytes, checked by Item's setName and read.
 */
package com.syrafen.spboard.fs;

public class Limits {

    public static final int NAME_LENGTH_BYTES_MAX = 128;
}
