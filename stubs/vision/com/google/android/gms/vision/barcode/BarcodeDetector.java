/*
 * Stands in for Play services' com.google.android.gms.vision.barcode.BarcodeDetector under Robolectric,
 * where Google Play services (which runs the real detector) can't: it reads the frame's luminance with
 * ZXing (com.google.zxing:core) and reports what it finds as Play services would.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {

    /** Play services' format bits and the ZXing format each one is. */
    private static final Object[][] FORMATS = {
            {Barcode.CODE_128, BarcodeFormat.CODE_128}, {Barcode.CODE_39, BarcodeFormat.CODE_39},
            {Barcode.CODE_93, BarcodeFormat.CODE_93}, {Barcode.CODABAR, BarcodeFormat.CODABAR},
            {Barcode.DATA_MATRIX, BarcodeFormat.DATA_MATRIX}, {Barcode.EAN_13, BarcodeFormat.EAN_13},
            {Barcode.EAN_8, BarcodeFormat.EAN_8}, {Barcode.ITF, BarcodeFormat.ITF},
            {Barcode.QR_CODE, BarcodeFormat.QR_CODE}, {Barcode.UPC_A, BarcodeFormat.UPC_A},
            {Barcode.UPC_E, BarcodeFormat.UPC_E}, {Barcode.PDF417, BarcodeFormat.PDF_417},
            {Barcode.AZTEC, BarcodeFormat.AZTEC}};

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (Object[] format : FORMATS) {
            if (formats == 0 || (formats & (Integer) format[0]) != 0) {
                possible.add((BarcodeFormat) format[1]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** ZXing is always there, unlike the Play services module the real detector downloads. */
    public boolean isOperational() {
        return true;
    }

    /** Frees the reader's state; the detector is not used after this. */
    public void release() {
        reader.reset();
    }

    /** The barcode in the frame (ZXing reads one), keyed by 0; empty when there is none. */
    public SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] luminance = upright(frame.getGrayscaleImageData(), width, height, metadata.getRotation());
        if (metadata.getRotation() % 2 == 1) {
            int swap = width;
            width = height;
            height = swap;
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            barcodes.append(0, toBarcode(result));
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return barcodes;
    }

    /** The luminance bytes turned by rotation quarter turns clockwise, as the frame says to make it upright. */
    private static byte[] upright(ByteBuffer data, int width, int height, int rotation) {
        byte[] source = new byte[width * height];
        ByteBuffer buffer = data.duplicate();
        buffer.rewind();
        buffer.get(source);
        byte[] turned = source;
        for (int turn = 0; turn < rotation % 4; turn++) {
            byte[] next = new byte[turned.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    next[x * height + (height - 1 - y)] = turned[y * width + x];
                }
            }
            turned = next;
            int swap = width;
            width = height;
            height = swap;
        }
        return turned;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        for (Object[] format : FORMATS) {
            if (format[1] == result.getBarcodeFormat()) {
                barcode.format = (Integer) format[0];
            }
        }
        String text = result.getText();
        switch (result.getBarcodeFormat()) {
            case EAN_13:
                barcode.valueFormat = text.startsWith("978") || text.startsWith("979") ? Barcode.ISBN : Barcode.PRODUCT;
                break;
            case UPC_A:
            case UPC_E:
            case EAN_8:
                barcode.valueFormat = Barcode.PRODUCT;
                break;
            default:
                barcode.valueFormat = Barcode.TEXT;
        }
        barcode.rawValue = text;
        barcode.displayValue = text;
        return barcode;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
