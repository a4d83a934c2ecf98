/*
 * Checks ImageUtils' dimension fitting, rescaling and in-memory JPEG encoding, and
 * OutputBlockMemoryStream writing into a BlockMemoryStream. fit passes the desired size in Ref
 * holders, since scaleImageDimensions returns whether it scaled and writes the fitted size back
 * through them.
 */
package com.avos.backend.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

public class ImageUtilsTest {

    private static int[] fit(int w, int h, int desiredW, int desiredH, boolean scaled) {
        Ref<Integer> dw = new Ref<Integer>(desiredW);
        Ref<Integer> dh = new Ref<Integer>(desiredH);
        Assert.assertEquals(scaled, ImageUtils.scaleImageDimensions(w, h, dw, dh));
        return new int[] { dw.get(), dh.get() };
    }

    @Test
    public void scaleImageDimensionsBranches() {
        // landscape image, portrait wish: the wish is turned to landscape; both sides too large
        Assert.assertArrayEquals(new int[] { 200, 100 }, fit(1000, 500, 100, 200, true));
        // portrait image: a landscape wish is turned
        Assert.assertArrayEquals(new int[] { 100, 200 }, fit(500, 1000, 200, 100, true));
        // relatively wider than the wish: the width fits
        Assert.assertArrayEquals(new int[] { 200, 50 }, fit(1000, 250, 200, 100, true));
        // only the width too large
        Assert.assertArrayEquals(new int[] { 200, 10 }, fit(1000, 50, 200, 100, true));
        // only the height too large
        Assert.assertArrayEquals(new int[] { 10, 200 }, fit(50, 1000, 200, 100, true));
        // small enough: kept
        Assert.assertArrayEquals(new int[] { 50, 40 }, fit(50, 40, 200, 100, false));
        // never 0
        Assert.assertArrayEquals(new int[] { 100, 1 }, fit(10000, 1, 100, 100, true));
    }

    @Test
    public void rescaledImageIsEncodedAsJpegInMemory() throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, 200, 150);
        BufferedImage small = ImageUtils.rescaleImage(img, 80, 60);
        Assert.assertEquals(80, small.getWidth());

        File cache = Files.createTempDirectory("imageio").toFile();
        // An empty cache directory makes any leftover encoder cache file show up in the count
        // below; the default is restored afterwards.
        ImageIO.setCacheDirectory(cache);
        BlockMemoryStream bms;
        try {
            bms = ImageUtils.imageToBlockMemoryStream(small);
        } finally {
            ImageIO.setCacheDirectory(null);
        }
        Assert.assertEquals("the image stream is closed", 0, cache.list().length);
        byte[] jpeg = bms.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        Assert.assertEquals((byte) 0xFF, jpeg[0]);
        Assert.assertEquals((byte) 0xD8, jpeg[1]);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
        Assert.assertEquals(80, back.getWidth());
        Assert.assertEquals(60, back.getHeight());
    }

    @Test
    public void outputStreamWritesIntoTheBlockStream() throws Exception {
        BlockMemoryStream bms = new BlockMemoryStream();
        // These two bytes are missing from the result below, so what the stream held before being
        // wrapped does not survive the writes.
        bms.write(new byte[] { 9, 9 }, 0, 2);
        OutputBlockMemoryStream out = new OutputBlockMemoryStream(bms);
        out.write(1);
        out.write(new byte[] { 2, 3 });
        // Offset 1 and length 2 take only 4 and 5.
        out.write(new byte[] { 0, 4, 5, 0 }, 1, 2);
        out.flush();
        Assert.assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, bms.toByteArray());
    }
}
