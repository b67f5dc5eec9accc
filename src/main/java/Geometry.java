/**
 * Box and angle maths. Boxes are short[4] {left, top, right, bottom} in pixels;
 * angles are in 1/256 of a turn, 64 pointing straight down.
 */
public final class Geometry {
	// sine of 0..64 (a quarter turn), scaled by 256
	private static final short[] SINE = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104,
			109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206,
			209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
			255, 255, 256, 256, 256 };

	public static boolean intersects(short[] a, short[] b) {
		return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
	}

	public static void translate(short[] box, int dx, int dy) {
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
	}

	// length of (dx, dy), by integer square root
	public static int distance(int dx, int dy) {
		long n = (long) dx * dx + (long) dy * dy;
		long r = 0, bit = 1L << 62;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else
				r >>= 1;
			bit >>= 2;
		}
		return (int) r;
	}

	private static int sin(int angle) {
		angle &= 255;
		int s = angle & 127;
		s = SINE[s > 64 ? 128 - s : s];
		return angle >= 128 ? -s : s;
	}

	public static int rotateX(int r, int angle) {
		return r * sin(angle + 64) >> 8;
	}

	public static int rotateY(int r, int angle) {
		return r * sin(angle) >> 8;
	}
}
