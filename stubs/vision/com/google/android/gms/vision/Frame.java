/*
 * Stands in for Play services' com.google.android.gms.vision.Frame (play-services-vision-common) under
 * Robolectric, where Google Play services can't run: an image for a detector, as BarcodeScannerFragment
 * builds it (NV21 bytes, their size, and the quarter turns that make the image upright).
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    final ByteBuffer imageData;
    final int width;
    final int height;
    final int format;
    final int rotation;

    private Frame(ByteBuffer imageData, int width, int height, int format, int rotation) {
        this.imageData = imageData;
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
    }

    /** The image's bytes; the first width x height are its luminance (NV21 and YV12 alike). */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return new Metadata(this);
    }

    /** The frame's size, format and rotation (0-3 quarter turns). */
    public static class Metadata {
        private final Frame frame;

        Metadata(Frame frame) {
            this.frame = frame;
        }

        public int getWidth() {
            return frame.width;
        }

        public int getHeight() {
            return frame.height;
        }

        public int getFormat() {
            return frame.format;
        }

        public int getRotation() {
            return frame.rotation;
        }
    }

    public static class Builder {
        private ByteBuffer imageData;
        private int width;
        private int height;
        private int format;
        private int rotation;

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            this.imageData = data;
            this.width = width;
            this.height = height;
            this.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (imageData == null) {
                throw new IllegalStateException("Missing image data.");
            }
            return new Frame(imageData, width, height, format, rotation);
        }
    }
}
