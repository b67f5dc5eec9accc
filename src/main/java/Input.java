import javax.microedition.lcdui.Canvas;

/**
 * The keys as bits: 1 up, 2 down, 4 left, 8 right, 16 special, 32 / 64 up-left / up-right,
 * 256 / 512 down-left / down-right, 16384 fire. Key events are gathered as they come and
 * seen by the game once a frame, after poll().
 */
public final class Input {
	private static int held, pressed, released, comingPress, comingRelease;

	// the bit of a phone key
	public static int bitOf(int keyCode, int gameAction) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			return 32;
		case Canvas.KEY_NUM3:
			return 64;
		case Canvas.KEY_NUM7:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_NUM0:
		case Canvas.KEY_STAR:
			return 16;
		}
		switch (gameAction) {
		case Canvas.UP:
			return 1;
		case Canvas.DOWN:
			return 2;
		case Canvas.LEFT:
			return 4;
		case Canvas.RIGHT:
			return 8;
		case Canvas.FIRE:
			return 16384;
		}
		return 0;
	}

	public static synchronized void press(int bits) {
		comingPress |= bits;
	}

	public static synchronized void release(int bits) {
		comingRelease |= bits;
	}

	// takes the keys that came since the last frame
	public static synchronized void poll() {
		pressed = comingPress;
		released = comingRelease;
		held = (held | pressed) & ~released;
		comingPress = comingRelease = 0;
	}

	public static boolean wasPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean wasReleased(int mask) {
		return (released & mask) != 0;
	}

	public static boolean anyKeyReleased() {
		return released != 0;
	}

	public static void consumeInput() {
		pressed = 0;
	}
}
