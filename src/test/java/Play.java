/*
 * Boots the MicroEmulator device once, then loads level 10 and steps the game one update per tick,
 * polling Input before each GameWorld.update. Keys go through Input as bit masks with press,
 * release and tap, each costing ticks. Positions are passed and returned in pixels and converted
 * to and from the fixed point of posX and posY, which carries 8 fractional bits.
 */
import org.microemu.EmulatorContext;
import org.microemu.DisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Drives the game as its canvas does: keys into Input, then ticks of GameWorld. */
public final class Play {
	static {
		// The static block runs once, the first time a test touches Play, so the device exists
		// before any game code asks the emulator for display, fonts or resources. The context has
		// no display component, refuses platform requests and reads resources from the test class
		// path.
		try {
			EmulatorContext context = new EmulatorContext() {
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				private final InputMethod input = new J2SEInputMethod();

				public DisplayComponent getDisplayComponent() {
					return null;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return display;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public java.io.InputStream getResourceAsStream(String name) {
					return Play.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			DeviceFactory.setDevice(DeviceImpl.create(context, Play.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	static Player hero;

	static void level() {
		GameWorld.loadLevel(10);
		hero = GameWorld.player;
		// Releasing -1, with every bit set, and then polling is meant to leave no key from an
		// earlier test held at the first tick.
		Input.release(-1);
		Input.poll();
	}

	// puts the hero, standing, with his feet at (x, y) in pixels
	static void place(int x, int y) {
		// Pixels to fixed point: x 600 becomes 153600.
		hero.posX = x << 8;
		hero.posY = y << 8;
		// Resetting him to action 0 and its first table entry stands him up whatever he was doing.
		// The camera then follows, so actors near the new spot activate on the next tick.
		hero.startAction(0);
		hero.selectAction(ActionTable.actions[0][0]);
		hero.updateCamera();
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			Input.poll();
			GameWorld.update();
		}
	}

	static void press(int keys) {
		Input.press(keys);
		// Press and release each spend one tick, so a tap costs two ticks. Right after press, one
		// update has already seen the key down.
		tick(1);
	}

	static void release(int keys) {
		Input.release(keys);
		tick(1);
	}

	static void tap(int keys) {
		press(keys);
		release(keys);
	}

	static int x() {
		return GameWorld.player.posX >> 8;
	}

	static int y() {
		return GameWorld.player.posY >> 8;
	}

	static ActorSprite actorOf(int id) {
		// childSlots maps a level actor id to its slot in actors, negative when that actor is not
		// active.
		return GameWorld.childSlots[id] < 0 ? null : GameWorld.actors[GameWorld.childSlots[id]];
	}
}
