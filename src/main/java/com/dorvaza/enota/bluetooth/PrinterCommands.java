package com.dorvaza.enota.bluetooth;

/** ESC/POS command bytes. */
public class PrinterCommands {
    public static final byte[] FEED_LINE = {10};
    public static final byte[] ESC_ALIGN_CENTER = {0x1b, 'a', 0x01};
    public static final byte[] ESC_ALIGN_LEFT = {0x1b, 'a', 0x00};
    public static final byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 66, 0x00};
}
