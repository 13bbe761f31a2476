package info.relm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class DitherTest {

    // A 16x16 image of one colour covers columns 1016 to 1031 (bytes 127 and 128 of a row)
    // and rows 1016 to 1031; returns how many bits of each byte are set over those rows
    static int[] dither(int rgb) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                image.setRGB(x, y, rgb);
        Dither dither = new Dither(image);
        double r[] = new double[2048], g[] = new double[2048], b[] = new double[2048];
        // A row outside the image makes addError return false; here it is the row just above the
        // image.
        assertFalse(dither.addError(1015, r, g, b));
        int count[] = new int[256];
        for (int y = 1016; y < 1032; y++) {
            assertTrue(dither.addError(y, r, g, b));
            int bits[][] = new int[1][256];
            dither.dither(bits, r, 0x80);
            for (int i = 0; i < 256; i++)
                count[i] += Integer.bitCount(bits[0][i]);
        }
        assertFalse(dither.addError(1032, r, g, b));
        return count;
    }

    @Test
    public void setsBitsByBrightnessOnlyWhereTheImageIs() {
        int white[] = new int[256];
        // White sets all 8 bits of both bytes in each of the 16 rows, so 8 * 16 = 128 per byte.
        white[127] = white[128] = 8 * 16;
        assertArrayEquals(white, dither(0xffffff));
        assertArrayEquals(new int[256], dither(0x000000));
        int grey[] = dither(0x808080);
        // These are the bits set over all 256 pixels, so set / 256 is the fraction of white.
        int set = grey[127] + grey[128];
        grey[127] = grey[128] = 0;
        assertArrayEquals(new int[256], grey);
        // gamma 2.2 makes 0x80 about 22% of white
        assertEquals(0.22 * 256, set, 0.05 * 256);
    }
}
