/*
 * Stands in for Play services' com.google.android.gms.vision.barcode.Barcode under Robolectric, where
 * Google Play services can't run: one barcode that BarcodeDetector found, with the fields the app reads.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    /** valueFormat of a book's EAN-13 (978/979). */
    public static final int ISBN = 3;
    /** valueFormat of a product code (UPC-A, UPC-E, EAN-13, EAN-8). */
    public static final int PRODUCT = 5;
    /** valueFormat of any other barcode's text. */
    public static final int TEXT = 7;

    /** One of the format constants above. */
    public int format;
    /** What the value is: ISBN, PRODUCT or TEXT here. */
    public int valueFormat;
    public String rawValue;
    public String displayValue;
}
