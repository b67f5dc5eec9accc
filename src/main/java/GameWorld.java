import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The world: the level and its actors, the loop that runs them, the camera, the cutscenes.
 * A level is the resource /level{n}.txt (see level10.txt for its form).
 */
public final class GameWorld {
	public static final int FIRST_SCENE = 10;
	public static int state; // 4 while a level is played

	// the actor pool: slot 0 is the hero, the active ones are linked from firstSlot
	public static Player player = new Player();
	public static ActorSprite[] actors = new ActorSprite[32];
	public static int[] nextSlot = new int[32];
	public static int firstSlot = -1, currentSlot = -1;

	// the level: a record of shorts per actor, its props 0 class, 2 flags, 7 action,
	// 8/9 x/y, 10..13 activation box, 14.. class parameters
	public static short[] actorRecords;
	private static short[] storedRecords;
	public static int[] actorBase;
	public static int[] childSlots;
	public static int[] childBoxes;
	public static int[] classAnimations, classFlags, classKinds;
	public static Sprite[] sprites = new Sprite[32];
	public static int sceneId;
	private static int heroId;

	// the camera
	public static int cameraX, cameraY, cameraCenterX;
	public static short[] viewRect = new short[4];
	public static boolean cameraLocked;

	// cutscenes: scripts[group][index] are 9-byte records, run by the actor scriptActors[group][index]
	public static byte[][][] scripts;
	private static int[][] scriptActors;
	public static int scriptGroup = -1, scriptTime, scriptTicks, focusActorId = -1, eventState;
	public static ActorSprite focusActor;
	public static boolean scriptToggle;
	public static String[] dialogue, dialogText;
	private static String[] shownText;
	private static int textX, textY, textW, textH;
	static int textTime; // the ticks the text is still shown

	// level flow and effects
	public static boolean portalHit, rewardPending, effectActive;
	public static int rewardA, rewardB, effectLevel, effectKind, effectTime, speedMode = 1;
	public static int[] killCounts = new int[4];
	private static int switches, splashX, splashY, splashTime;
	private static boolean paused;

	static {
		actors[0] = player;
		for (int i = 0; i < actors.length; i++) {
			if (i > 0)
				actors[i] = new Enemy();
			actors[i].slot = -1;
		}
	}

	public static short readShort(byte hi, byte lo) {
		return (short) ((hi << 8) | (lo & 0xff));
	}

	public static void loadLevel(int scene) {
		String[] lines = GameData.readLines("/level" + scene + ".txt");
		sceneId = scene;
		Vector records = new Vector(), scriptLines = new Vector();
		int row = 0, words = 0;
		classAnimations = new int[21];
		classFlags = new int[21];
		classKinds = new int[21];
		for (int i = 0; i < 21; i++)
			classAnimations[i] = -1;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("map")) {
				int[] n = GameData.numbers(line.substring(3));
				Screen.columns = n[0];
				Screen.rows = n[1];
				Screen.mapWidth = n[0] * 16;
				Screen.mapHeight = n[1] * 16;
				Screen.tiles = new byte[n[0] * n[1]];
			} else if (line.startsWith("class")) {
				int[] n = GameData.numbers(line.substring(5));
				classAnimations[n[0]] = n[1];
				classFlags[n[0]] = n[2];
				classKinds[n[0]] = n[3];
				if (n[1] >= 0 && sprites[n[1]] == null)
					sprites[n[1]] = new Sprite(GameData.readLines("/anim" + n[1] + ".txt"));
			} else if (line.startsWith("actor")) {
				int[] n = GameData.numbers(line.substring(5));
				records.addElement(n);
				words += n.length;
			} else if (line.startsWith("script")) {
				scriptLines.addElement(GameData.numbers(line.substring(6)));
			} else {
				for (int k = 0; k < line.length() && k < Screen.columns; k++) {
					char c = line.charAt(k);
					int type = ".123456789ABCDEFG".indexOf(c);
					Screen.tiles[row * Screen.columns + k] = (byte) (type >= 0 ? type : 0x80 | "rstuvw".indexOf(c) + 4);
				}
				row++;
			}
		}
		storedRecords = new short[words];
		actorBase = new int[records.size()];
		childSlots = new int[records.size()];
		childBoxes = new int[records.size()];
		for (int id = 0, at = 0; id < actorBase.length; id++) {
			int[] n = (int[]) records.elementAt(id);
			actorBase[id] = at;
			for (int k = 0; k < n.length; k++)
				storedRecords[at++] = (short) n[k];
			if (n[0] == 0)
				heroId = id;
		}
		// script lines: group actor, then records of time action voice x y bits
		int groups = 0;
		for (int i = 0; i < scriptLines.size(); i++)
			groups = Math.max(groups, ((int[]) scriptLines.elementAt(i))[0] + 1);
		scripts = new byte[groups][][];
		scriptActors = new int[groups][];
		for (int g = 0; g < groups; g++) {
			Vector group = new Vector();
			for (int i = 0; i < scriptLines.size(); i++)
				if (((int[]) scriptLines.elementAt(i))[0] == g)
					group.addElement(scriptLines.elementAt(i));
			scripts[g] = new byte[group.size()][];
			scriptActors[g] = new int[group.size()];
			for (int k = 0; k < group.size(); k++) {
				int[] n = (int[]) group.elementAt(k);
				scriptActors[g][k] = n[1];
				byte[] s = scripts[g][k] = new byte[(n.length - 2) / 6 * 9];
				for (int r = 0, b = 2; r < s.length; r += 9, b += 6) {
					s[r] = (byte) (n[b] >> 8);
					s[r + 1] = (byte) n[b];
					s[r + 2] = (byte) n[b + 1];
					s[r + 3] = (byte) n[b + 2];
					s[r + 4] = (byte) (n[b + 3] >> 8);
					s[r + 5] = (byte) n[b + 3];
					s[r + 6] = (byte) (n[b + 4] >> 8);
					s[r + 7] = (byte) n[b + 4];
					s[r + 8] = (byte) n[b + 5];
				}
			}
		}
		restartLevel();
		state = 4;
	}

	// starts the level again from what the records held at the last checkpoint
	public static void restartLevel() {
		actorRecords = new short[storedRecords.length];
		System.arraycopy(storedRecords, 0, actorRecords, 0, storedRecords.length);
		for (int i = 0; i < actors.length; i++) {
			actors[i].slot = -1;
			actors[i].scriptIndex = -1;
		}
		for (int id = 0; id < childSlots.length; id++)
			childSlots[id] = -1;
		firstSlot = currentSlot = -1;
		scriptGroup = -1;
		focusActor = ActorSprite.anchor = null;
		dialogue = dialogText = null;
		effectLevel = effectTime = splashTime = textTime = 0;
		effectActive = portalHit = paused = Player.heldBySign = Player.pendingAttack = false;
		player.clearClip();
		player.activate(0, heroId, true);
		nextSlot[0] = -1;
		firstSlot = 0;
		childSlots[heroId] = 0;
		player.reset();
		player.actionFlags = 0;
		player.updateCamera();
		activateInView();
	}

	// keeps the records as they are now for the next restart
	public static void flushEvents() {
		System.arraycopy(actorRecords, 0, storedRecords, 0, storedRecords.length);
	}

	// a free slot of the pool, activated for the level actor id (-1: a spawned one) and linked last
	public static ActorSprite allocActor(int id, boolean force) {
		for (int i = 1; i < actors.length; i++) {
			ActorSprite a = actors[i];
			if (a.slot < 0) {
				if (!a.activate(i, id, force))
					return null;
				if (firstSlot < 0 || a.classId == 2) { // a crate sees the frame's keys before the hero
					nextSlot[i] = firstSlot;
					firstSlot = i;
				} else {
					nextSlot[i] = -1;
					int last = firstSlot;
					while (nextSlot[last] >= 0)
						last = nextSlot[last];
					nextSlot[last] = i;
				}
				if (id >= 0)
					childSlots[id] = i;
				return a;
			}
		}
		return null;
	}

	// takes the slot off the active list and frees it
	public static ActorSprite actorInSlot(int slot) {
		int prev = -1;
		for (int i = firstSlot; i >= 0 && i != slot; i = nextSlot[i])
			prev = i;
		if (prev < 0 && firstSlot != slot)
			return null;
		if (prev < 0)
			firstSlot = nextSlot[slot];
		else
			nextSlot[prev] = nextSlot[slot];
		ActorSprite a = actors[slot];
		if (a.actorId >= 0)
			childSlots[a.actorId] = -1;
		a.slot = -1;
		return a;
	}

	private static void activateInView() {
		for (int id = 0; id < childSlots.length; id++) {
			if (childSlots[id] < 0 && Geometry.intersects(ActorSprite.readSlotBox(id, ActorSprite.scratchBoxA), viewRect)) {
				ActorSprite a = allocActor(id, false);
				if (a != null)
					a.reset();
			}
		}
	}

	// one tick of the game
	public static void update() {
		if (state != 4)
			return;
		if (effectLevel > 0) {
			restartLevel();
			return;
		}
		if (portalHit) {
			loadLevel(GameData.readLines("/level" + (sceneId + 1) + ".txt") != null ? sceneId + 1 : FIRST_SCENE);
			return;
		}
		activateInView();
		if (scriptGroup >= 0)
			runScene();
		for (currentSlot = firstSlot; currentSlot >= 0;) {
			ActorSprite a = actors[currentSlot];
			currentSlot = nextSlot[currentSlot];
			if (scriptGroup >= 0 && a.scriptIndex >= 0)
				a.runScript();
			else
				a.update();
			if (a.slot < 0)
				continue;
			a.advanceFrame();
			// released when it and its record's box are out of view (the focus when its scene ends); a spent
			// hit spark at once
			a.copyBoxTo(1, ActorSprite.scratchBoxB);
			if (a.actorId < 0 ? a.classId == 4 && a.hasFlag(1140850688) || !a.inBounds(64)
					: a != player && a != focusActor && !Geometry.intersects(ActorSprite.readSlotBox(a.actorId, ActorSprite.scratchBoxA), viewRect)
							&& !Geometry.intersects(ActorSprite.scratchBoxB, viewRect)) {
				int slot = a.slot;
				if (a.release())
					actorInSlot(slot);
			}
		}
		if (rewardPending) { // rewardA: the meter (0 health, 1 energy), rewardB: how much
			player.timers[rewardA] = Math.min(100, player.timers[rewardA] + rewardB);
			rewardPending = false;
			drawText(new String[] { "Reward +" + rewardB }, 70, 140, 100, 20);
		}
		if (textTime > 0 && !Player.heldBySign) // a sign's label stays while the sign holds the hero
			textTime--;
		if (effectTime > 0 && --effectTime == 0)
			effectActive = false;
		if (splashTime > 0)
			splashTime--;
	}

	// the cutscene of scriptGroup: its actors take their scripts, then play resumes
	private static void runScene() {
		int last = 0;
		for (int k = 0; k < scripts[scriptGroup].length; k++) {
			byte[] s = scripts[scriptGroup][k];
			last = Math.max(last, readShort(s[s.length - 9], s[s.length - 8]));
			if (scriptTime >= 0)
				continue;
			int id = scriptActors[scriptGroup][k];
			ActorSprite a;
			if (childSlots[id] >= 0)
				a = actors[childSlots[id]];
			else if ((a = allocActor(id, true)) != null)
				a.reset();
			else
				continue;
			a.scriptIndex = k;
			a.scriptStep = 0;
		}
		scriptTicks = scriptTime < 0 ? 0 : scriptTicks + 1;
		scriptTime = scriptTicks / 3;
		boolean running = false;
		for (int i = firstSlot; i >= 0; i = nextSlot[i])
			running |= actors[i].scriptIndex >= 0;
		if (!running || scriptTime > last) {
			for (int i = firstSlot; i >= 0; i = nextSlot[i])
				actors[i].scriptIndex = -1;
			focusActor.deactivate(false);
			scriptGroup = -1;
			focusActor = null;
			dialogue = null;
		}
	}

	public static int scriptGroupOf(int id) {
		return actorRecords[actorBase[id] + 15];
	}

	// who 1: the hero turns to dir
	public static void setLook(int who, int dir) {
		if (who == 1) {
			player.setFacing(dir);
			player.updateBoxes();
		}
	}

	public static void onSceneAction() {
		playCue(6);
	}

	// the camera centres on (x, y), kept inside the map
	public static void setCamera(int x, int y) {
		cameraCenterX = Math.max(Screen.width / 2, Math.min(x, Screen.mapWidth - Screen.width / 2));
		cameraX = cameraCenterX - Screen.width / 2;
		cameraY = Math.max(0, Math.min(y - Screen.height / 2, Screen.mapHeight - Screen.height));
		refreshView();
	}

	public static void refreshView() {
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + Screen.width);
		viewRect[3] = (short) (cameraY + Screen.height);
	}

	public static void combineBoxes(short[] a, short[] b) {
		a[0] = (short) Math.min(a[0], b[0]);
		a[1] = (short) Math.min(a[1], b[1]);
		a[2] = (short) Math.max(a[2], b[2]);
		a[3] = (short) Math.max(a[3], b[3]);
	}

	// the box packed as one number, its corners in tiles
	public static int boxIndex(short[] box) {
		return (box[0] / 16 & 0xff) << 24 | (box[1] / 16 & 0xff) << 16 | (box[2] / 16 & 0xff) << 8 | box[3] / 16 & 0xff;
	}

	// switches id on (1) or off (0)
	public static void setSwitch(int on, int id) {
		if (on != 0)
			switches |= 1 << id;
		else
			switches &= ~(1 << id);
	}

	public static void setPaused(boolean on) {
		paused = on;
	}

	public static boolean shouldUpdate(byte layer) {
		return !paused;
	}

	public static void playCue(int n) {
		try {
			Manager.playTone(60 + n, 120, 80);
		} catch (Exception e) {
			// no sound on this phone
		}
	}

	// a splash at x, y that lasts ticks
	public static void spawnEffect(boolean front, int x, int y, int a, int b, int ticks, int c, int d, int e, int f,
			int g, int h, int k) {
		splashX = x;
		splashY = y;
		splashTime = ticks;
	}

	public static boolean isFinished() {
		return splashTime == 0;
	}

	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		String line = "";
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();
			String word = text.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
				lines.addElement(line);
				line = word;
			} else
				line = line.length() > 0 ? line + " " + word : word;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// shows the text for the next 40 ticks
	public static void drawText(String[] text, int x, int y, int w, int h) {
		shownText = text;
		textTime = 40;
		textX = x;
		textY = y;
		textW = w;
		textH = h;
	}

	private static void paintText(Graphics g, String[] text, int x, int y, int w, int h) {
		int boxH = Math.max(h, text.length * GameData.font.getHeight()) + 4;
		g.setColor(0x000000);
		g.fillRect(x - 2, y - 2, w + 4, boxH);
		g.setColor(0xffffff);
		g.drawRect(x - 2, y - 2, w + 4, boxH);
		g.setFont(GameData.font);
		for (int i = 0; i < text.length; i++)
			g.drawString(text[i], x, y + i * GameData.font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	private static final int[] TILE_COLORS = { 0, 0x806040, 0x40a040, 0x8040c0, 0x907050, 0x907050, 0x907050,
			0x907050, 0x907050, 0x907050, 0x907050, 0xb09060, 0x707070, 0x3060d0, 0xe02020, 0x609060, 0xa08070 };

	public static void paint(Graphics g) {
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(0x182838);
		g.fillRect(0, 0, Screen.width, Screen.height);
		for (int ty = cameraY / 16; ty <= (cameraY + Screen.height) / 16 && ty < Screen.rows; ty++) {
			for (int tx = cameraX / 16; tx <= (cameraX + Screen.width) / 16 && tx < Screen.columns; tx++) {
				int t = Screen.tileAt(tx, ty), x = tx * 16 - cameraX, y = ty * 16 - cameraY;
				if (t == 0)
					continue;
				g.setColor(TILE_COLORS[Math.min(t, 16)]);
				if (t >= 4 && t <= 9 && t != 7) {
					// a slope: its surface from the height at the left edge to the one at the right
					int left = slopeHeight(t, (Screen.lastTile & 0x80) == 0 ? 16 : 0);
					int right = slopeHeight(t, (Screen.lastTile & 0x80) == 0 ? 0 : 16);
					g.fillTriangle(x, y + 16, x + 16, y + 16, x, y + 16 - left);
					g.fillTriangle(x + 16, y + 16, x, y + 16 - left, x + 16, y + 16 - right);
				} else
					g.fillRect(x, y, 16, 16);
			}
		}
		// the actors, in the order of their kind
		for (int kind = -1, next; kind < Integer.MAX_VALUE; kind = next) {
			next = Integer.MAX_VALUE;
			for (int i = firstSlot; i >= 0; i = nextSlot[i]) {
				ActorSprite a = actors[i];
				if (a.kindIndex == kind && a.hasFlag(-2147483640))
					a.paint(g);
				if (a.kindIndex > kind && a.kindIndex < next)
					next = a.kindIndex;
			}
		}
		if (splashTime > 0) {
			g.setColor(0xa0d0ff);
			g.drawArc(splashX - cameraX, splashY - cameraY - 10, 60, 20, 0, 180);
		}
		if (effectActive) {
			g.setColor(0xffffff);
			g.drawRect(2, 2, Screen.width - 5, Screen.height - 5);
			g.drawRect(4, 4, Screen.width - 9, Screen.height - 9);
		}
		if (scriptToggle) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, 24);
			g.fillRect(0, Screen.height - 24, Screen.width, 24);
		}
		// health and energy
		g.setColor(0xd02020);
		g.fillRect(4, 4, player.timers[0], 4);
		g.setColor(0xe0c020);
		g.fillRect(4, 10, player.timers[1], 4);
		if (textTime > 0)
			paintText(g, shownText, textX, textY, textW, textH);
		if (dialogue != null)
			paintText(g, dialogue, 20, Screen.height - 70, 200, 40);
	}

	private static int slopeHeight(int t, int x1) {
		return t <= 6 ? ((6 - t << 4) + x1) / 3 : ((9 - t << 4) + x1) / 2;
	}
}
