/*
 * Converts image rows into bit rows by error diffusion. addError adds the gamma-mapped colour of
 * one row, taken from a 2048-pixel window centred on the image, into per-channel error arrays.
 * dither then thresholds one such array into packed bits and carries each residual to unvisited
 * neighbours.
 */
package info.relm;

import java.awt.image.BufferedImage;

public class Dither {

	BufferedImage image;
	public int width, height;
	/**
	 * Shared by all instances and refilled by each constructor; entry i is (i/255)^2.2, so 128
	 * maps to about 0.22.
	 */
	static final double gamma[] = new double[256];

	public Dither(BufferedImage image) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
		for (int i = 0; i < 256; i++) {
			gamma[i] = Math.pow(i / 255.0, 2.2);
		}
	}

	boolean addError(int y, double rerr[], double gerr[], double berr[]) {
		// Centres a 2048-row window on the image: with height 1000, y=0 becomes -524 and the row
		// is skipped with false.
		y += (height >> 1) - 1024;
		if (y < 0 || y >= height)
			return false;
		int off = (width >> 1) - 1024;
		int rgb;
		for (int x = 0; x < 2048; x++) {
			int ix = x + off;
			if (ix < 0)
				continue;
			if (ix >= width)
				return true;
			rgb = image.getRGB(ix, y);
			rerr[x] += gamma[(rgb >> 16) & 0xff];
			gerr[x] += gamma[(rgb >> 8) & 0xff];
			berr[x] += gamma[rgb & 0xff];
		}
		return true;
	}

	void dither(int bits[][], double err[], int base) {

		// Error diffusion along the row: pixels are visited in order of
		// smallest error, and each residual is spread with random weights
		// to the neighbours not yet visited.

		boolean flag[] = new boolean[2048];
		for (;;) {
			int xmin = -1;
			double emin = Double.POSITIVE_INFINITY;
			for (int x = 0; x < 2048; x++) {
				if (!flag[x]) {
					double e = err[x];
					if (!(e >= emin)) {
						xmin = x;
						emin = e;
					}
				}
			}
			if (xmin < 0)
				break;
			flag[xmin] = true;
			double e = err[xmin];
			if (e >= 0.5) {
				e--;
				// Bits are packed eight per byte from base downward; with base 0x80, column 10
				// sets mask 0x20 in byte 1.
				bits[0][xmin >> 3] |= base >> (xmin & 7);
			}
			boolean left = xmin > 0 && !flag[xmin - 1];
			boolean right = xmin < 2047 && !flag[xmin + 1];
			double e1, e2, e3;
			if (left) {
				if (right) {
					e1 = Math.random() * 0.5;
					e2 = Math.random();
					e3 = Math.random();
					e /= e1 + e2 + e3;
					err[xmin] = e * e1;
					err[xmin - 1] += e * e2;
					err[xmin + 1] += e * e3;
				} else {
					e1 = e * Math.random();
					err[xmin - 1] += e1;
					err[xmin] = e - e1;
				}
			} else if (right) {
				e1 = e * Math.random();
				err[xmin + 1] += e1;
				err[xmin] = e - e1;
			} else {
				err[xmin] = e;
			}
		}
	}
}
