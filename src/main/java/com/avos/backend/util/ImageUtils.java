/*
 * Fits image sizes inside a bounding box while keeping the aspect ratio, resamples images to an
 * exact size, and encodes images as JPEG into a BlockMemoryStream. The width and height that
 * scaleImageDimensions writes back into its Ref arguments have the form rescaleImage takes. The
 * encoding methods share one rule: on failure the exception is printed and the caller gets false
 * or null rather than an exception.
 */
package com.avos.backend.util;

import com.mortennobel.imagescaling.ResampleOp;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Purpose: Utility methods for images
 * 
 */
public class ImageUtils {

    /**
     * The two Refs are in-out: on entry they hold the box, on exit the fitted size. The box is
     * first turned to match the image's orientation, then the image is shrunk by one factor so it
     * fits. Returns false, with the original size written back, when the image already fits.
     * Example: a 4000x3000 image with a box of 800x1200 turns the box into 1200x800; the current
     * ratio 1.333 is not above 1.5, so the height is pinned to 800, the factor is 800/3000, and
     * the width is 4000*0.2667 = 1066.
     */
    public static boolean scaleImageDimensions(int w, int h, Ref<Integer> desiredWidthRef, Ref<Integer> desiredHeightRef) {
        // If the original image is larger in one dimension than the other, the desired
        // dimensions are flipped to match the image's orientation.
        if (w > h) {
            // Landscape image: the box is made at least as wide as it is tall.
            if (desiredHeightRef.get() > desiredWidthRef.get()) {
                Integer temp = desiredWidthRef.get();
                desiredWidthRef.set(desiredHeightRef.get());
                desiredHeightRef.set(temp);
            }
        } else {
            // Square or portrait images land here, and the box is made no wider than it is tall.
            if (desiredWidthRef.get() > desiredHeightRef.get()) {
                Integer temp = desiredWidthRef.get();
                desiredWidthRef.set(desiredHeightRef.get());
                desiredHeightRef.set(temp);
            }
        }
        boolean didntScale = false;
        int desiredWidth = desiredWidthRef.get().intValue();
        int desiredHeight = desiredHeightRef.get().intValue();
        if (w > desiredWidth) {
            if (h > desiredHeight) {
                double currentRatio = (double) w / (double) h;
                double desiredRatio = (double) desiredWidth / (double) desiredHeight;

                // When the image is relatively wider than the box, width is the limiting side and
                // height is scaled by the same factor; otherwise height limits.
                if (currentRatio > desiredRatio) {
                    desiredRatio = (double) desiredWidth / (double) w;
                    double desiredTemp = (double) h * desiredRatio;
                    desiredHeight = (int) (desiredTemp);
                } else {
                    desiredRatio = (double) desiredHeight / (double) h;
                    double desiredTemp = (double) w * desiredRatio;
                    desiredWidth = (int) (desiredTemp);
                }
            } else {
                // Only the width exceeds the box, so width is pinned and height follows by the
                // same factor.
                double desiredRatio = (double) desiredWidth / (double) w;
                double desiredTemp = (double) h * desiredRatio;
                desiredHeight = (int) (desiredTemp);
            }
        } else {
            // Only the height exceeds the box.
            if (h > desiredHeight) {
                double desiredRatio = (double) desiredHeight / (double) h;
                double desiredTemp = (double) w * desiredRatio;
                desiredWidth = (int) (desiredTemp);
            } else {
                // Image fits inside the box: keep its size and report that no scaling was needed.
                desiredWidth = w;
                desiredHeight = h;
                didntScale = true;
            }
        }
        // Truncating to int can give zero for extreme shapes: a 10000x1 image fitted to width 100
        // yields height 0.01, which becomes 0 and is raised to 1 here.
        if (desiredHeight == 0) {
            desiredHeight = 1;
        }
        if (desiredWidth == 0) {
            desiredWidth = 1;
        }
        desiredWidthRef.set(desiredWidth);
        desiredHeightRef.set(desiredHeight);
        return !didntScale;
    }

    /**
     * ResampleOp produces exactly newWidth x newHeight and does not keep the aspect ratio itself;
     * passing null as the destination makes filter return a new image.
     */
    public static BufferedImage rescaleImage(BufferedImage img, int newWidth, int newHeight) {
        // create an instance of the resample operation with the requested size
        ResampleOp resampleOp = new ResampleOp(newWidth, newHeight);

        // resample & return the image
        return resampleOp.filter(img, null);
    }

    /**
     * Uses "JPG" as the format argument.
     */
    public static BlockMemoryStream imageToBlockMemoryStream(BufferedImage image) {
        return imageToBlockMemoryStream(image, "JPG");
    }

    /**
     * Returns a new stream holding the encoded image, or null on any failure; a stream that failed
     * is disposed here, so the caller only ever owns a successful result.
     */
    public static BlockMemoryStream imageToBlockMemoryStream(BufferedImage image,
            String imageExtensionType) {
        BlockMemoryStream cms = null;
        try {
            cms = new BlockMemoryStream();
            if (!imageToBlockMemoryStream(image, cms, imageExtensionType)) {
                BlockMemoryStream.safeDispose(cms);
                cms = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BlockMemoryStream.safeDispose(cms);
            cms = null;
        }
        return cms;
    }

    /**
     * Writes into the caller's stream: the OutputBlockMemoryStream constructor first truncates cms
     * to length zero, so any previous content is replaced. The image is always encoded with the
     * first registered JPEG writer at quality 0.5.
     */
    public static boolean imageToBlockMemoryStream(BufferedImage image, BlockMemoryStream cms,
            String imageExtensionType) {
        boolean result = false;
        OutputBlockMemoryStream outputCms = null;
        ImageWriter writer = null;
        ImageOutputStream ios = null;
        try {
            outputCms = new OutputBlockMemoryStream(cms);
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
            if (iter.hasNext()) {
                writer = iter.next();
            }

            ios = ImageIO.createImageOutputStream(outputCms);
            writer.setOutput(ios);

            // Create the default JPEG write parameter
            JPEGImageWriteParam param = new JPEGImageWriteParam(null);
            // JPEGImageWriteParam only accepts setCompressionQuality once the mode is
            // MODE_EXPLICIT, so this call must come first.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.5f);
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);

            // Write the image
            writer.write(null, new IIOImage(image, null, null), param);

            // The adapter is flushed before the stream it wraps.
            outputCms.flush();
            cms.flush();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The writer and the ImageIO stream are released even after a failure; the adapter is
            // not closed, because its close would dispose cms.
            if (writer != null) {
                writer.dispose();
            }
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Inner, non-static class, so creating one requires an enclosing ImageUtils instance.
     */
    public class MyImageWriteParam extends JPEGImageWriteParam {
        public MyImageWriteParam() {
            super(Locale.getDefault());
        }

        // This method accepts quality levels between 0 (highest compression) and 1 (best quality).
        @Override
        public void setCompressionQuality(float quality) {
            // Bounds are inclusive; the value is stored straight into the protected field, so
            // unlike the inherited setter it does not require MODE_EXPLICIT first.
            if (quality < 0.0F || quality > 1.0F) {
                throw new IllegalArgumentException("Quality out-of-bounds!");
            }
            this.compressionQuality = quality;
        }
    }
}
