/**
 * The tile map and the screen size. A tile is a byte: its type in bits 0..5, bit 6 makes it solid
 * (a platform that locks its box), bit 7 mirrors a slope. Outside the map it is solid,
 * but above it, where it is open.
 */
public final class Screen {
	public static final int width = 240, height = 320;
	public static byte[] tiles;
	public static int columns, rows, mapWidth, mapHeight;
	public static int lastTile;

	public static int tileAt(int tx, int ty) {
		if (ty < 0)
			return lastTile = 0;
		if (tx < 0 || tx >= columns || ty >= rows)
			return lastTile = 10;
		lastTile = tiles[ty * columns + tx];
		return (lastTile & 64) != 0 ? 10 : lastTile & 63;
	}

	// the index of the solid tile under a fixed-point position, -1 where there is none
	public static int tileIndexAt(int x, int y) {
		int tx = (x >> 8) / 16, ty = ((y >> 8) + 1) / 16;
		if (tx < 0 || tx >= columns || ty >= rows || tileAt(tx, ty) < 10)
			return -1;
		return ty * columns + tx;
	}

	// makes the tiles under a box solid, or open again
	public static void lockBox(short[] box, boolean on) {
		for (int ty = box[1] / 16; ty <= box[3] / 16; ty++)
			for (int tx = box[0] / 16; tx <= box[2] / 16; tx++)
				if (tx >= 0 && ty >= 0 && tx < columns && ty < rows)
					tiles[ty * columns + tx] = (byte) (on ? tiles[ty * columns + tx] | 64
							: tiles[ty * columns + tx] & ~64);
	}
}
