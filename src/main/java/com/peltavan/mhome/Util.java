/*
 * Holds log-level flags computed once from LOGLEVEL at class load (4 enables all four), plus
 * helpers that join two bytes into 16 bits, e.g. 0x12 and 0xFF give 0x12FF, and split them again.
 */
package com.peltavan.mhome;

public class Util {
    public static int LOGLEVEL=4;
    public static boolean ERROR=LOGLEVEL>0;
    public static boolean WARN=LOGLEVEL>1;
    public static boolean INFO=LOGLEVEL>2;
    public static boolean DEBUG=LOGLEVEL>3;

    public static short buildUint16(byte msb, byte lsb) {
        return (short) ((((int) msb) << 8) + (lsb & 0xFF));
    }

    public static byte hiUint16(short v) {
        return (byte) (v >> 8);
    }

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }
}
