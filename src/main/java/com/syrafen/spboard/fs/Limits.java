package com.syrafen.spboard.fs;

public class Limits {

    public static final int NAME_LENGHT_BYTES_MAX = 128;
}
