/*
 * Holds the shared machinery for scene actors: a fixed-point position, velocity and acceleration,
 * a flags word, animation state, cached hit boxes, and helpers for movement, tile collision,
 * scripted playback and actor lookup. Subclasses supply update and paint. An actor is bound to a
 * world slot by activate or spawn, prepared by reset, and given up through deactivate and release,
 * while its level record in GameWorld.actorRecords is read and written through getProp and
 * setProp. selectAction and advanceFrame walk the frames of the actor's Sprite and refresh the
 * bounds array through updateBoxes, which copyBoxTo turns into world rectangles. The static
 * scratch boxes and static hit flags are shared by all actors, so a result must be read before the
 * next actor's call overwrites it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ActorSprite {
	/**
	 * Actor this one is pushed out of on each physics tick by checkContact; unlink clears it.
	 */
	public ActorSprite contact;
	public static ActorSprite anchor;
	/**
	 * World slot index while bound; negative means free, which activate requires and release
	 * restores.
	 */
	public int slot;

	/**
	 * Index into GameWorld.actorBase for a level actor; negative for actors made at run time, for
	 * which getProp returns 0 and setProp does nothing.
	 */
	public int actorId;
	public int classId;
	public int posX;// *256
	public int posY;// *256
	/**
	 * Position captured by reset, in the same fixed-point units as posX and posY.
	 */
	public int homeX;
	public int homeY;
	public int velX;// *256
	public int velY;// *256
	public int accelX;// *256
	public int accelY;// *256
	public int kindIndex;
	public int stepTimer;
	/**
	 * Action queued by startAction; the one it replaced moves to previousAction.
	 */
	public int pendingAction;
	public int animationId;
	public int actionId;
	/**
	 * Current frame within the action; frameCounter counts ticks spent on it.
	 */
	public int sequenceIndex;
	public int frameCounter;
	/**
	 * Offsets relative to the position: 0-3 the primary box (left, top, right, bottom), 4-7 the
	 * second box, 8 the x edge on the facing side, 9 the other x edge, 10 the horizontal middle
	 * and 11 the vertical middle, all filled by updateBoxes.
	 */
	public short[] bounds = new short[12];
	/**
	 * Shared temporary boxes for overlap tests; their contents hold only until the next call that
	 * uses them.
	 */
	public static short[] scratchBoxA = new short[4];
	public static short[] scratchBoxB = new short[4];
	/**
	 * Cleared to zero by reset.
	 */
	public int[] stateData = new int[23];
	/**
	 * timers[0] must be positive for claimFocus to react to the player and for knockBack to affect
	 * a target.
	 */
	public int[] timers = new int[18];
	public int cycleCounter;
	public int previousAction;
	/**
	 * Bits are tested and changed only through hasFlag, setFlag and clearFlag, which drop the top
	 * two bits of each constant; deactivate saves the bits kept by 0x300000ff to record field 2,
	 * and activate loads them back.
	 */
	public int flags;
	/**
	 * -1 means no script runs; otherwise runScript reads
	 * GameWorld.scripts[scriptGroup][scriptIndex], and release refuses to free the slot while a
	 * script group is active.
	 */
	public int scriptIndex;
	/**
	 * Current 9-byte entry of the running script, moved back and forth by runScript to match
	 * scriptTime.
	 */
	public int scriptStep = 0;

	/**
	 * Fixed-point displacement for the next tick, computed by stepPhysics or moveWithCollision and
	 * added to the position.
	 */
	public int stepX;
	public int stepY;
	/**
	 * World-pixel box saved by saveBox before each collision move; moveWithCollision reads it as
	 * the starting box.
	 */
	public short[] boundsPrev = new short[4];
	// 超出这个范围即为出界，停止移动
	public short[] clipRect = new short[4];

	/**
	 * Set by setClip; when false, clipRect is left at plus or minus 32767 and resolveSlide ignores
	 * it.
	 */
	public boolean clipEnabled;

	/**
	 * Bit 0x1000000 turns on tile-collision movement in stepPhysics, 0x40 stops position and
	 * velocity integration, and 0x1, 0x4, 0x8 and 0x10 pick options inside moveWithCollision.
	 */
	public int moveFlags;
	public int extraVelX;
	public int extraVelY;
	public boolean facingLeft;
	/**
	 * Result bits of moveWithCollision: 0x4 for a horizontal block, 0x8 for a vertical block or
	 * ground snap, 0x1 and 0x2 for the downward probe, and 0x40, 0x80 and 0x100 from the sloped
	 * tiles seen by groundY.
	 */
	public int collisionFlags;

	/**
	 * Integer copies of the clipped and starting boxes, used to measure how far the leading edges
	 * really moved.
	 */
	private int[] savedBox = new int[4];
	private int[] startBox = new int[4]; // 记录碰撞检测的临时数据

	/**
	 * Candidate box after the move; resolveSlide clips its leading edges in place.
	 */
	private short[] trialBox = new short[4];

	/**
	 * Turn a blocking tile index into the pixel edge next to it: for left or top edges the result
	 * is (tile + 1) * 16, the first pixel past the tile, and for right or bottom edges tile * 16 -
	 * 1. Moving right into tile 5 gives a right edge of 79.
	 */
	private static final short[] edgeAdd = { 1, 1, 0, 0 }, edgeSub = { 0, 0, -1, -1 };

	/**
	 * Masks indexed by 1 << tile type in terrainFlags: solidMaskA marks types that block vertical
	 * movement and solidMaskB types that block horizontal movement.
	 */
	public static int solidMaskA = 0x1AC80;
	public static int solidMaskB = 0x18C00;
	/**
	 * Results of scanTerrain, all cleared at the start of each scan; checkContact can also set
	 * hitCeiling and hitGround afterwards.
	 */
	public static boolean hitBarrier, hitSolid, hitBehind, hitCeiling, hitGround;
	public static boolean hitCenter, hitGroundAhead, hitGroundBehind, hitGroundEdge;

	public static boolean hitLedge;
	/**
	 * Fixed-point coordinates filled by scanTerrain; each one is only meaningful while its
	 * matching hit flag is set.
	 */
	public static int ledgeX, ledgeY, vaultX, vaultY;
	public static boolean hitLedgeBelow, hitClimbWall, hitClimbWallBelow;
	public static int ledgeBelowX, ledgeBelowY, ledgeBelowDir;

	public static boolean hitPortal;
	public static int portalX;
	public static boolean hitSlide, hitWater, hitHidingPlace;
	public static int hidingX;
	public static boolean hitWallEdge;
	public static int wallEdgeX;

	/**
	 * Set by resolveCollision to -1, then to 10 for the side on which contact was found.
	 */
	public byte blockRight, blockBottom, blockLeft, blockTop;

	/**
	 * Counter for everyNTicks; -1 marks it as freshly reset, which startAction does.
	 */
	public int tickCounter = -1;
	/**
	 * Frame on which knockBack last applied its rewind and reaction; selectAction sets it to -1 so
	 * the first hit of a new action counts.
	 */
	public int lastSequence;
	public short[] collisionData;

	/**
	 * Restarts an actor that has already been placed. Motion, counters and all stateData are
	 * cleared, the current position becomes home, any script is dropped, and the current action is
	 * selected again.
	 */
	public void reset() {
		velX = velY = 0;
		accelY = accelX = 0;
		cycleCounter = 0;
		// Read from the class table, so classId must be set before reset runs.
		kindIndex = GameWorld.classKinds[classId];
		stepTimer = 0;
		// With this bit set before selectAction, that call also zeroes the step and loads the
		// action's motion.
		setFlag(1090519040);
		homeX = posX;
		homeY = posY;
		for (int i = 0; i < stateData.length; i++)
			stateData[i] = 0;
		scriptIndex = -1;
		selectAction(actionId);
		setFlag(1074266112);
	}

	/**
	 * Binds this actor object to a world slot and fails if it is already bound. A level actor
	 * loads its flags, class, position and start action from record fields 2, 0, 8, 9 and 7;
	 * unless force is set it is refused while its stored flags carry the bit that deactivate and
	 * claimFocus set, so a deactivated level actor is not brought back. A negative actorId gets a
	 * fixed flags value instead.
	 */
	public final boolean activate(int slot, int actorId, boolean force) {
		if (this.slot >= 0)
			return false;
		this.actorId = actorId;
		if (this.actorId >= 0) {
			flags = getProp((short) 2);
			if (!force && hasFlag(-2147483646)) {
				return false;
			}
			classId = getProp((short) 0);
			// Record coordinates are whole pixels, shifted here to the fixed-point scale.
			posX = getProp((short) 8) << 8;
			posY = getProp((short) 9) << 8;
			animationId = GameWorld.classAnimations[classId];
			// Only prints a diagnostic when debug logging is on and the class's Sprite has not
			// been loaded.
			if (DebugLog.enabled && hasFlag(-2147483640) && animationId > 0
					&& GameWorld.sprites[animationId] == null) {

				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
			}
			actionId = getProp((short) 7);
		} else
			flags = -2147483636;
		// The slot is assigned last, so each rejected call leaves the actor free.
		this.slot = slot;
		return true;
	}

	/**
	 * Drops every reference from the player to this actor, and this actor's own contact, so
	 * nothing keeps pointing at it once it is freed.
	 */
	public final void unlink() {
		if (GameWorld.player.grabTarget == this)
			GameWorld.player.grabTarget = null;
		if (GameWorld.player.secondaryTarget == this)
			GameWorld.player.secondaryTarget = null;
		contact = null;
	}

	/**
	 * Flips the actor horizontally while its primary box keeps its place in the world. Example: a
	 * box from -4 to 10 at x 100 spans 96..110; posX grows by 6 to 106 and the box becomes -10..4,
	 * which still spans 96..110.
	 */
	public final void mirror() {
		// mirror the rectangle
		short x2 = bounds[0], x1 = bounds[2];
		posX += (x2 + x1) << 8;
		setBound(0, -x1);
		setBound(2, -x2);

		// mirror the side points
		int i = bounds[8];
		int k = bounds[9];
		// The two side edges are only negated, not swapped; the second box is mirrored around the
		// old position without its own shift.
		setBound(8, -i);
		setBound(9, -k);

		// mirror the second rectangle
		i = bounds[4];
		k = bounds[6];
		setBound(4, -k);
		setBound(6, -i);

		// flip the direction
		setFacing(-facingSign());

		// flip the speed
		velX = -velX;
		accelX = -accelX;
	}

	/**
	 * Base version accepts every hit and returns true.
	 */
	public boolean takeHit(int damage) {
		return true;
	}

	/**
	 * Tests this actor's second box against the other actor's primary box in world pixels, and on
	 * overlap returns whatever the target's takeHit returns; a null target or no overlap gives
	 * false.
	 */
	public final boolean strike(ActorSprite other, int damage) {
		if (other != null) {
			copyBoxTo(2, scratchBoxA);
			other.copyBoxTo(1, scratchBoxB);
			if (Geometry.intersects(scratchBoxA, scratchBoxB))
				return other.takeHit(damage);
		}
		return false;
	}

	/**
	 * Queues an action and resets the step timer and the everyNTicks counter; -1 is rejected
	 * without changing anything.
	 */
	public boolean startAction(int actionID) {
		if (actionID == -1)
			return false;
		tickCounter = -1;
		previousAction = pendingAction;
		pendingAction = actionID;
		stepTimer = 0;
		return true;
	}

	/**
	 * Switches to an action of the actor's Sprite, starting on the first frame, or on the last
	 * frame when the flag that advanceFrame treats as playing backwards is set. Negative animation
	 * or action ids do nothing and return false. The end flag is cleared, the boxes are rebuilt,
	 * and motion is reloaded only if the motion bit was already set; the bit is then set, so later
	 * calls reload motion as well.
	 */
	public final boolean selectAction(int actionID) {
		if (animationId >= 0 && actionID >= 0) {
			lastSequence = -1;
			Sprite ln = GameWorld.sprites[animationId];
			actionId = actionID;
			if (hasFlag(1207959552)) {
				sequenceIndex = ln.frameCounts[actionId] - 1;
			} else {
				sequenceIndex = 0;
			}
			if (hasFlag(1342177280)) {
				// With this flag the counter starts at -1 and advanceFrame never increments it, so
				// the frame stays put.
				frameCounter = -1;
			} else {
				frameCounter = 0;
			}
			clearFlag(1140850688);
			updateBoxes();
			if (hasFlag(1090519040)) {
				stepY = 0;
				stepX = 0;
				loadMotion();
			}
			setFlag(1090519040);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds speedScale to the frame clock and moves one frame forward, or backward when playing
	 * backwards, once the counter reaches the frame's duration. The duration sits in bits 10-14 of
	 * the frame's first frameData entry, and frames lie two entries apart. A duration of 3 with a
	 * step of 1 needs three calls: the counter reads 1 and 2, then 3 moves on. Past the last frame
	 * the end flag is set and the animation either holds there, when 1107296256 is set, or wraps
	 * around.
	 */
	public final void advanceFrame() {
		if (animationId >= 0 && actionId >= 0) {
			Sprite ln = GameWorld.sprites[animationId];
			if (!hasFlag(1207959552)) {
				// playing forwards
				if (!hasFlag(1342177280)) {
					frameCounter += speedScale();
				} else
					setFlag(1140850688);

				short offset = ln.actionOffsets[actionId];
				// If this lookup throws, diagnostics are printed and the frame still advances as
				// though its duration had passed.
				try {
					if (frameCounter < ((ln.frameData[offset + (sequenceIndex << 1)] >> 10) & 0x1F))
						return;
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("classID===" + classId + "&&&m_animationID=" + animationId + "***m_actionID="
							+ actionId + "$$$m_actorID==" + actorId);
					System.out.println("m_actionSequenceID =" + sequenceIndex);
					System.out.println("offset =" + offset);
					System.out.println("count=" + ln.frameCounts[actionId]);
				}
				frameCounter = 0;
				sequenceIndex++;
				if (sequenceIndex < ln.frameCounts[actionId]) {
					updateBoxes();
					return;
				}
				setFlag(1140850688); // set end-of-animation flag
				if (hasFlag(1107296256)) {
					// Steps back so the last frame stays showing.
					sequenceIndex--;
					return;
				}
				sequenceIndex = 0; // roll over to frame zero, continue...
				updateBoxes();
				return;
			}
			// playing backwards
			if (!hasFlag(1342177280)) {
				frameCounter += speedScale();
			} else {
				setFlag(1140850688);
			}

			short offset = ln.actionOffsets[actionId];
			try {
				if (frameCounter < ((ln.frameData[offset + (sequenceIndex << 1)] >> 10) & 0x1F))
					return;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("classID===" + classId + "&&&m_animationID=" + animationId + "***m_actionID="
						+ actionId + "$$$m_actorID==" + actorId);
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + ln.frameCounts[actionId]);
			}
			frameCounter = 0;
			sequenceIndex--;
			if (sequenceIndex >= 0) {
				updateBoxes();
				return;
			}
			setFlag(1140850688); // set end-of-animation flag
			if (hasFlag(1107296256)) {
				sequenceIndex++; // just stay at the last frame
				return;
			}
			sequenceIndex = ln.frameCounts[actionId] - 1;
			updateBoxes();
		}
	}

	/**
	 * Frees the slot unless the actor is not bound, is running a script while a script group is
	 * active, or carries the bit that deactivate clears. It only marks the slot as free.
	 */
	public final boolean release() {
		if (slot < 0) {
			return false;
		}
		if (GameWorld.scriptGroup >= 0 && scriptIndex >= 0) {
			return false;
		}
		if (hasFlag(-2147483392)) {
			return false;
		}
		slot = -1;
		return true;
	}

	public abstract void update();

	/**
	 * A zero direction leaves the facing unchanged.
	 */
	public final void setFacing(int dir) {
		if (dir < 0) {
			setFlag(-2147483647);
		} else if (dir > 0) {
			clearFlag(-2147483647);
		}
	}

	public final void faceTowards(ActorSprite other) {
		setFacing(other.posX - posX);
	}

	/**
	 * The same bit that setFacing sets and loadMotion and runScript use for facing left.
	 */
	public final int facingSign() {
		if (hasFlag(-2147483647))
			return -1;
		return 1;
	}

	public final boolean isBehind(ActorSprite other) {
		// The exclusive-or with 1 keeps the sign of the difference, and with -1 inverts it. Facing
		// right, the result is true when this actor is to the left of the other; facing left, it
		// is true when this actor is at or to the right of it.
		if (((posX - other.posX) ^ facingSign()) < 0)
			return true;
		return false;
	}

	/**
	 * True only when every masked bit is set. Masking drops the top two bits, so -2147483647 tests
	 * bit 0x1.
	 */
	public final boolean hasFlag(int f) {
		f = f & 0x3fffffff;
		if ((flags & f) == f)
			return true;
		return false;
	}

	public final void setFlag(int f) {
		f = f & 0x3fffffff;
		flags = flags | f;
	}

	public final void clearFlag(int f) {
		f = f & 0x3fffffff;
		flags = (flags) & (~f);
	}

	/**
	 * Tests whether any of the given bits is set in the flag table for this actor's class, not in
	 * the actor's own flags.
	 */
	public final boolean hasTerrainFlag(int bit) {
		if ((GameWorld.classFlags[classId] & bit) != 0) {
			return true;
		}
		return false;

	}

	public final void setProp(short n, int v) {
		if (actorId < 0) {
			return;
		}
		if (actorId >= 0) {
			// Record fields are shorts, so only the low 16 bits of v are stored; only the low 8
			// bits of n pick the field.
			GameWorld.actorRecords[GameWorld.actorBase[actorId] + (n & 0xFF)] = (short) v;
		}
	}

	public final short getProp(int n) {
		if (actorId < 0)
			return 0;
		return GameWorld.actorRecords[GameWorld.actorBase[actorId] + (n & 0xFF)];
	}

	/**
	 * Acts when the player's live box meets this actor's record box (fields 10-13) while the
	 * player's timers[0] is positive. Any other focused actor loses its script and is deactivated,
	 * then this actor sets the bit that activate checks, becomes the focus, selects its script
	 * group, and restarts scriptTime at -1.
	 */
	public final void claimFocus() {
		if (overlapsActor(GameWorld.player) && GameWorld.player.timers[0] > 0) {
			if (GameWorld.focusActor != null && GameWorld.focusActor != this) {
				GameWorld.focusActor.scriptIndex = -1;
				GameWorld.focusActor.deactivate(false);
			}

			setFlag(-2147483646);
			GameWorld.scriptGroup = GameWorld.scriptGroupOf(actorId);
			GameWorld.focusActorId = actorId;
			GameWorld.focusActor = this;
			GameWorld.scriptTime = -1;
		}

	}

	public final void runScript() {
		byte[] script;
		// Each script entry is 9 bytes: time in bytes 0-1, action in 2, dialogue line in 3, x in
		// 4-5, y in 6-7 and option bits in 8.
		int count = (script = GameWorld.scripts[GameWorld.scriptGroup][scriptIndex]).length / 9;

		int offset;
		for (;;) {
			offset = scriptStep * 9;
			int bits = script[offset + 8] & 0xFF;

			// An entry matching scriptTime exactly is applied only on ticks where scriptTicks is a
			// multiple of 3, the same factor used by the interpolation below; either way the
			// search stops here.
			if (GameWorld.scriptTime == GameWorld.readShort(script[offset + 0], script[offset + 0 + 1])) {
				if (GameWorld.scriptTicks % 3 == 0) {
					// Bit 0x2 clears this flag bit and its absence sets it, so every applied entry
					// decides the bit again.
					if ((bits & 0x2) == 0x2) {
						clearFlag(-2147483640);
					} else {
						setFlag(-2147483640);
					}
					// bit 0x1: face left
					if ((bits & 0x1) == 0x1) {
						setFlag(-2147483647);
					} else {
						clearFlag(-2147483647);
					}
					// bit 0x8: the script ends here
					if ((bits & 0x8) == 0x8) {
						scriptIndex = -1;
						return;
					}

					// bit 0x4: deactivate unless this is the focused actor
					if ((bits & 0x4) == 0x4 && actorId != GameWorld.focusActorId) {
						scriptIndex = -1;
						deactivate(false);
						return;
					}
					// The action byte is read unsigned, giving 0-255.
					int action = script[offset + 2] & 0xFF;
					posX = GameWorld.readShort(script[offset + 4], script[offset + 4 + 1]) << 8;
					posY = GameWorld.readShort(script[offset + 6], script[offset + 6 + 1]) << 8;
					int voiceID;
					// The voice byte is signed, so values from 128 up read as negative and mean no
					// dialogue.
					boolean voicePresent = (voiceID = script[offset + 3]) >= 0;

					// For class 1, several action codes also drive world state: 3 resets
					// eventState, 7 clears dialogue, 9 and 10 set the look direction, 12 and 13
					// set the toggle, and other codes call onSceneAction when the animation id is
					// 3; the action is still selected afterwards.
					if (classId == 1) {
						if (action == 3) {
							GameWorld.eventState = 0;
						} else if (action == 7) {
							GameWorld.dialogue = null;
						}

						if (action == 9) {
							GameWorld.setLook(1, 1);
						} else if (action == 10) {
							GameWorld.setLook(1, -1);
						} else if (action != 11) {
							if (action == 12) {
								GameWorld.scriptToggle = false;
							} else if (action == 13) {
								GameWorld.scriptToggle = true;
							} else if (animationId == 3) {
								GameWorld.onSceneAction();
							}
						}
					}

					// any dialogue to say?
					if (voicePresent)
						GameWorld.dialogue = GameWorld.wrapText(GameData.dialogueLines[voiceID], GameData.font,
								200);
					selectAction(action);
				}
				break;

			}
			// Stops searching once scriptTime is past the last entry's time, read unsigned, or
			// lies strictly between this entry and the next.
			if (GameWorld.scriptTime > (GameWorld.readShort(script[script.length - 9 + 0],
					script[script.length - 9 + 0 + 1]) & 0xffff)
					|| GameWorld.scriptTime > GameWorld.readShort(script[offset + 0], script[offset + 0 + 1])
							&& GameWorld.scriptTime < GameWorld.readShort(script[offset + 0 + 9],
									script[offset + 0 + 1 + 9])) {
				break;
			}
			// Before the first entry the flag bit is cleared, the search is reset to entry 0, and
			// the method returns without moving the actor.
			if (GameWorld.scriptTime < GameWorld.readShort(script[offset + 0], script[offset + 0 + 1])) {
				scriptStep--;
				if (scriptStep < 0) {
					clearFlag(-2147483640);
					scriptStep = 0;
					return;
				}
				continue;
			}
			// At or past the next entry's time the search moves forward and the loop runs again.
			if (GameWorld.scriptTime >= GameWorld.readShort(script[offset + 0 + 9], script[offset + 0 + 1 + 9])) {
				scriptStep++;
			}
		}
		// A nonzero velocity or acceleration takes precedence, and the actor moves by them instead
		// of being placed by the script.
		if (velX != 0 || velY != 0 || accelX != 0 || accelY != 0) {
			velX += accelX;
			velY += accelY;
			posX += velX;
			posY += velY;
		}
		// interpolate the position between this entry and the next one
		else if (scriptStep < count - 1) {
			// Example: entries at times 10 and 12 with x 100 and 160, and scriptTicks 33, give
			// frames 6 and elapsed 33 - 30 = 3, so x = 100 + 60 * 3 / 6 = 130.
			short x0 = GameWorld.readShort(script[offset + 4], script[offset + 4 + 1]),
					y0 = GameWorld.readShort(script[offset + 6], script[offset + 6 + 1]);
			int x1 = GameWorld.readShort(script[offset + 4 + 9], script[offset + 4 + 9 + 1]),
					y1 = GameWorld.readShort(script[offset + 6 + 9], script[offset + 6 + 9 + 1]);
			int frames = (GameWorld.readShort(script[offset + 9], script[offset + 1 + 9])
					- GameWorld.readShort(script[offset], script[offset + 1])) * 3;
			posX = (x0 + (x1 - x0) * (GameWorld.scriptTicks - GameWorld.readShort(script[offset], script[offset + 1]) * 3)
					/ frames) << 8;
			posY = (y0 + (y1 - y0) * (GameWorld.scriptTicks - GameWorld.readShort(script[offset], script[offset + 1]) * 3)
					/ frames) << 8;
		}
	}

	/**
	 * Both primary boxes, in world pixels.
	 */
	public final boolean overlaps(ActorSprite other) {
		copyBoxTo(1, scratchBoxA);
		other.copyBoxTo(1, scratchBoxB);
		return Geometry.intersects(scratchBoxA, scratchBoxB);
	}

	/**
	 * Compares the other actor's live primary box with this actor's box stored in its level record
	 * (fields 10-13), not with its live bounds.
	 */
	public final boolean overlapsActor(ActorSprite other) {
		other.copyBoxTo(1, scratchBoxA);
		readSlotBox(actorId, scratchBoxB);
		return Geometry.intersects(scratchBoxA, scratchBoxB);
	}

	/**
	 * Reads frame rectangles 1 and 2 from the Sprite for the current action and frame. The y
	 * values are copied as they are; when facing left the x values are negated and swapped, so the
	 * boxes mirror around posX. Example: rect1 x from -4 to 10 facing left gives bounds 0 = -10, 2
	 * = 4, 8 = -10, 9 = 4 and 10 = -3.
	 */
	public final void updateBoxes() {
		Sprite ln = GameWorld.sprites[animationId];
		short[] rect1 = ln.getRect((byte) 1, actionId, sequenceIndex);
		short[] rect2 = ln.getRect((byte) 2, actionId, sequenceIndex);

		setBound(1, rect1[1]);
		setBound(3, rect1[3]);
		setBound(5, rect2[1]);
		setBound(7, rect2[3]);
		setBound(11, (rect1[1] + rect1[3]) >> 1);
		if (facingSign() == -1) {
			setBound(0, -rect1[2]);
			setBound(2, -rect1[0]);
			setBound(4, -rect2[2]);
			setBound(6, -rect2[0]);
			setBound(8, -rect1[2]);
			setBound(9, -rect1[0]);
			setBound(10, -((rect1[2] + rect1[0]) >> 1));
		} else {
			setBound(0, rect1[0]);
			setBound(2, rect1[2]);
			setBound(4, rect2[0]);
			setBound(6, rect2[2]);
			setBound(8, rect1[2]);
			setBound(9, rect1[0]);
			setBound(10, rect1[2] + rect1[0] >> 1);
		}
	}

	public final void setBound(int b, int v) {
		bounds[b] = (short) v;
	}

	/**
	 * id 1 selects the primary box and any other id the second box; the copy is shifted by the
	 * whole-pixel position.
	 */
	public final void copyBoxTo(int id, short[] r) {
		int i = id == 1 ? 0 : 4;
		System.arraycopy(bounds, i, r, 0, 4);
		Geometry.translate(r, posX >> 8, posY >> 8);
	}

	public final void readBox(int id, short[] r) {
		int i = id == 1 ? 0 : 4;
		System.arraycopy(bounds, i, r, 0, 4);
	}

	/**
	 * The action's motion record is five bytes in motionData, found through motionIndex; the first
	 * four bytes are signed whole units for velocity and acceleration, shifted to fixed point. The
	 * x parts are negated when facing left.
	 */
	public final void loadMotion() {
		Sprite ln = GameWorld.sprites[animationId];
		byte[] motion = ln.motionData;
		int index = ln.motionIndex[actionId] * 5;
		velX = motion[index + 0] << 8;
		velY = motion[index + 1] << 8;
		accelX = motion[index + 2] << 8;
		accelY = motion[index + 3] << 8;
		if (hasFlag(-2147483647)) {
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * Copies record fields 10-13 of the given level actor and returns r.
	 */
	public static short[] readSlotBox(int actor, short[] r) {
		System.arraycopy(GameWorld.actorRecords, GameWorld.actorBase[actor] + 0xa, r, 0, 4);
		return r;
	}

	/**
	 * Writes only when the field id has bit 0x4000 set; the low 8 bits choose the field.
	 */
	public static void writeSlot(int actor, short p, int v) {
		if ((p & 0x4000) == 0x4000)
			GameWorld.actorRecords[GameWorld.actorBase[actor] + (p & 0xFF)] = (short) v;
	}

	/**
	 * Marks the actor as gone. It sets the bit that activate refuses on, clears the bit that
	 * blocks release, optionally sets a further bit for immediate removal, and saves the kept flag
	 * bits to the record.
	 */
	public final void deactivate(boolean immediate) {
		if (slot < 0)
			return;
		setFlag(-2147483616);
		clearFlag(-2147483392);
		setFlag(-2147483646);
		if (immediate)
			setFlag(-2147483632);
		velX = 0;
		if (actorId >= 0) {
			setProp((short) 2, flags & 0x300000ff);
		}
		int theSlot = slot;
		// Read before unlinking, so the world's slot iteration can skip past this slot.
		int nextSlot = GameWorld.nextSlot[slot];
		if (GameWorld.actorInSlot(slot) != null) {
			unlink();
			// was the sprite next in the iteration?
			if (GameWorld.currentSlot == theSlot) {
				GameWorld.currentSlot = nextSlot;
			}
		}

		setProp((short) 2, flags & 0x300000ff);
	}

	public abstract void paint(Graphics g);

	/**
	 * Clears every movement modifier and result bit and opens the clip rectangle.
	 */
	public final void clearClip() {
		moveFlags = 0;
		extraVelX = 0;
		extraVelY = 0;
		collisionFlags = 0;
		setClip((short[]) null);

	}

	public final void setClip(short[] rect) {
		if (rect == null) {
			// Null sets limits wide enough for any short coordinate and turns clipping off.
			clipRect[0] = clipRect[1] = -32767;
			clipRect[2] = clipRect[3] = 32767;
			clipEnabled = false;
		} else {
			System.arraycopy(rect, 0, clipRect, 0, 4);
			clipEnabled = true;
		}
	}

	private void saveBox() {
		copyBoxTo(1, boundsPrev);
	}

	public final void clearMove(int f) {
		if ((moveFlags & f) != 0) {
			moveFlags &= ~f;
		}
	}

	public final void stepPhysics() {
		// With tile collision on, saveBox must run first, because moveWithCollision starts from
		// boundsPrev. The box is then shifted by the resulting step and passed to scanTerrain in
		// the facing direction, refreshing the static hit flags.
		if ((moveFlags & 0x1000000) != 0) {
			saveBox();
			moveWithCollision();
			copyBoxTo(1, scratchBoxA);

			if (stepX != 0) {
				scratchBoxA[0] += scaleFixed(stepX) >> 8;
				scratchBoxA[2] += scaleFixed(stepX) >> 8;
			}

			if (stepY != 0) {
				scratchBoxA[1] += scaleFixed(stepY) >> 8;
				scratchBoxA[3] += scaleFixed(stepY) >> 8;
			}

			scanTerrain(scratchBoxA, facingSign());

		} else {
			collisionFlags = 0;
			// Without tile collision the step is simply the velocity.
			stepX = scaleFixed(velX);
			stepY = scaleFixed(velY);
		}

		// On a world tick, contact push-out runs first; then, unless 0x40 is set, the position
		// moves by the step before the velocity takes up the acceleration.
		if (GameWorld.shouldUpdate((byte) 1)) {
			checkContact();
			if ((moveFlags & 0x40) == 0) {
				posX = posX + scaleFixed(stepX);
				posY = posY + scaleFixed(stepY);
				velX = velX + scaleFixed(accelX);
				velY = velY + scaleFixed(accelY);
			}
		}
	}

	/**
	 * Turns velocity plus the one-shot extra velocity into a step that stops at blocking tiles.
	 * Only the leading edges of the saved box move, left or right and top or bottom by the signs
	 * of dx and dy, and resolveSlide clips them. A zero-width or zero-height saved box returns at
	 * once, leaving the step and the extra velocity unchanged.
	 */
	public final void moveWithCollision() {
		collisionFlags = 0;
		if (boundsPrev[0] == boundsPrev[2] || boundsPrev[1] == boundsPrev[3]) {
			return;
		}
		int dx = velX + extraVelX;
		int dy = velY + extraVelY;
		// When standing still with option 0x1, a 20-pixel vertical probe replaces dy; its sign
		// follows the facingLeft field.
		if (velY == 0 && (moveFlags & 0x1) != 0) {
			collisionFlags |= 0x1;
			dy = facingLeft ? -0x1400 : 0x1400;
		}

		int sx = dx >= 0 ? 2 : 0;
		int sy = dy >= 0 ? 3 : 1;

		System.arraycopy(boundsPrev, 0, trialBox, 0, 4);
		trialBox[sx] += dx >> 8;
		trialBox[sy] += dy >> 8;

		int flag = resolveSlide(boundsPrev, trialBox, sx, sy);
		collisionFlags |= flag;

		savedBox[0] = trialBox[0];
		savedBox[1] = trialBox[1];
		savedBox[2] = trialBox[2];
		savedBox[3] = trialBox[3];

		if ((moveFlags & 0x4) != 0) {
			flag = zeroCollision();
			collisionFlags |= flag;
		}

		startBox[0] = boundsPrev[0];
		startBox[1] = boundsPrev[1];
		startBox[2] = boundsPrev[2];
		startBox[3] = boundsPrev[3];

		savedBox[0] = trialBox[0];
		savedBox[1] = trialBox[1];
		savedBox[2] = trialBox[2];
		savedBox[3] = trialBox[3];

		// Whole-pixel distance the leading edges actually moved after clipping.
		int d2 = savedBox[sx] - startBox[sx];
		int d3 = savedBox[sy] - startBox[sy];

		// With option 0x10, a blocked move keeps its direction. If one axis did not move, both
		// stop; otherwise tx and ty are the wanted/allowed ratios (256 = fully allowed) and the
		// less shortened axis is cut to match. Example: dx = dy = 2560, d2 = 5, d3 = 2 gives tx =
		// 512, ty = 1280, so d2 = 2560 / 1280 = 2. If either ratio is 256 or less, both stop.
		if ((moveFlags & 0x10) != 0 && (collisionFlags & 0x3c) != 0) {
			if (d2 == 0) {
				d3 = 0;
			} else if (d3 == 0) {
				d2 = 0;
			} else {
				int tx = dx / d2;
				int ty = dy / d3;
				if (tx > 256 && ty > 256) {
					if (tx < ty) {
						d2 = dx / ty;
					} else if (tx > ty) {
						d3 = dy / tx;
					}
				} else {
					d2 = 0;
					d3 = 0;
				}
			}
		}
		boolean hasSlope;
		if (hasSlope = (collisionFlags & 0x1) != 0) {
			// A probe that ran its full length found no ground; with option 0x8 the move is
			// cancelled and the result becomes 0x2. When ground was found within the probe, 0x1 is
			// dropped and the shortened d3 is kept.
			if (d3 == dy >> 8) {
				if ((moveFlags & 0x8) != 0) {
					d2 = 0;
					d3 = 0;
					collisionFlags &= (~0x1);
					collisionFlags |= 0x2;
				}
			} else {
				collisionFlags &= (~0x1);
			}
		}

		// When not rising, a surface found by groundY at the new point sets d3 so that the new y
		// is one pixel above the surface.
		if (velY >= 0) {
			int tx2 = (posX >> 8) + d2, ty3 = (posY >> 8) + d3;
			int ty2 = groundY(tx2, ty3);
			if (ty2 >= 0) {
				d3 += ty2 - ty3 - 1;
				collisionFlags |= 0x8;
			}
		}
		// The fixed-point value is kept when the pixel count was not changed, so sub-pixel motion
		// survives; otherwise the clipped pixel count is used.
		if (dx >> 8 == d2) {
			stepX = dx;
		} else {
			stepX = d2 << 8;
		}
		if (dy >> 8 == d3) {
			stepY = dy;
		} else {
			stepY = d3 << 8;
		}
		// Extra velocity from setVelocity is consumed by each move.
		extraVelX = 0;
		extraVelY = 0;

	}

	public static int zeroCollision() {
		return 0;
	}

	/**
	 * Returns the surface y under pixel (x0, y0), or -1. It first checks the tile holding the
	 * pixel just above, in 16-pixel tiles, against ground types 4-9 (mask 0x3f0). If that tile is
	 * not ground, the tile at y0 is tried only when y0 lies exactly on a tile boundary. Type 7
	 * first looks one tile up.
	 */
	public final int groundY(int x0, int y0) {
		int tx = x0 >> 4;
		int ty = (y0 - 1) >> 4;
		int i = Screen.tileAt(tx, ty);

		int t;
		if (((t = 1 << i) & 0x3f0) == 0) {
			if ((y0 & 0xf) != 0) {
				return -1;
			}
			ty = y0 >> 4;
			i = Screen.tileAt(tx, ty);
			if (((t = 1 << i) & 0x3f0) == 0) {
				return -1;
			}
		} else if ((t & 0x80) != 0) {
			ty--;
			i = Screen.tileAt(tx, ty);
			if (((t = 1 << i) & 0x3f0) == 0) {
				ty++;
				i = Screen.tileAt(tx, ty);
				t = 1 << i;
			}
		}

		int h;

		// Types 4-6 climb 16 pixels across three tiles, a third of a pixel per pixel, and types
		// 8-9 climb across two tiles at half a pixel per pixel. Bit 0x80 of Screen.lastTile sets
		// the direction, recorded as 0x40 or 0x80. Example: type 5 at offset 8 gives (16 + 8) / 3
		// = 8 pixels above the tile's bottom.
		if ((t & 0x370) != 0) {
			int x1 = x0 & 0xf;
			if ((Screen.lastTile & 0x80) == 0) {
				x1 = 16 - x1; // flip offset
				collisionFlags |= 0x40;
			} else
				collisionFlags |= 0x80;

			if ((t & 0x70) != 0)
				h = ((ty + 1) << 4) - ((6 - i << 4) + x1) / 3;
			else {
				h = ((ty + 1) << 4) - (((9 - i << 4) + x1) / 2);
				collisionFlags |= 0x100;
			}
		} else
			h = ty << 4;
		return h;
	}

	// walks the tiles between the old and the new box edges and clips the new box at the first blocking tile
	public final int resolveSlide(short[] r1, short[] r2, int sx, int sy) {
		// Returns 0x4 when the leading x edge was stopped and 0x8 when the leading y edge was; an
		// unchanged box returns 0 at once.
		int ret = 0;
		if (r2[sx] == r1[sx] && r2[sy] == r1[sy])
			return 0;
		if (clipEnabled) {
			if (r2[sx] < clipRect[0] || r2[sx] > clipRect[2]) {
				// Clamps to the clip side matching the leading edge index.
				r2[sx] = clipRect[sx];
				ret = 0x4;
			}
			if (r2[sy] < clipRect[1] || r2[sy] > clipRect[3]) {
				r2[sy] = clipRect[sy];
				ret |= 0x8;
			}
		}
		short x0 = r1[sx], y0 = r1[sy];
		short xBack = r1[2 - sx], yBack = r1[4 - sy];
		short x1 = r2[sx], y1 = r2[sy];
		int tx0 = x0 >> 4;
		int txBack = xBack >> 4;
		int tx1 = x1 >> 4;
		int ty0 = y0 >> 4;
		int tyBack = yBack >> 4;
		int ty1 = y1 >> 4;
		// Tile steps of +1 or -1: sx 2 gives 1 and sx 0 gives -1, and likewise sy 3 and 1.
		int ez = sx - 1, et = sy - 2;

		// If the leading row does not change, only columns beyond the old edge are scanned;
		// otherwise the scan starts at the trailing column so the whole width is checked for
		// vertical hits.
		boolean goHorizontal = ty0 == ty1;
		int tileX = goHorizontal ? tx0 + ez : txBack;
		int txEnd = tx1 + ez;
		int tyEnd = ty1 + et;
		while (tileX != txEnd) {
			if (!goHorizontal)
				goHorizontal = tileX == tx0 + ez;
			boolean goVertical = !goHorizontal;
			int tileY = goHorizontal ? tyBack : ty0 + et;
			while (tileY != tyEnd) {
				if (!goVertical)
					goVertical = tileY == ty0 + et;
				int i = terrainFlags(tileX, tileY);
				// Vertical hits count only in rows beyond the original leading row; they shorten
				// the row range for later columns.
				if (goVertical && (i & 0x8) != 0) {
					ret |= 0x8;
					r2[sy] = (short) ((tileY + edgeAdd[sy] << 4) + edgeSub[sy]);
					tyEnd = tileY + et;
					break;
				}
				// A horizontal hit clips the x edge and ends the walk. Example: a right edge
				// moving from x 30 to 50 scans columns 2 and 3, and a block in column 2 gives 31.
				if (goHorizontal && (i & 0x4) != 0) {
					r2[sx] = (short) ((tileX + edgeAdd[sx] << 4) + edgeSub[sx]);
					return ret | 0x4;
				}
				tileY += et;
			}
			tileX += ez;
		}
		return ret;
	}

	public final int terrainFlags(int tx, int ty) {
		int i = Screen.tileAt(tx, ty);
		int t = 1 << i, ret = 0;
		// Class 2 turns bit 0x2 of the shared horizontal mask on and every other class turns it
		// off, so the mask follows the most recent caller.
		if (classId == 2) {
			solidMaskB |= 0x2;
		} else
			solidMaskB &= (~0x2);
		if ((t & solidMaskB) != 0)
			ret = 0x4;
		if ((t & solidMaskA) != 0)
			ret |= 0x8;
		return ret;
	}

	public final void dropToGround() {
		// One physics step with a velocity of 100 pixels per tick, then the vertical speed is
		// cleared; with tile collision on, the step stops at the first blocking tile.
		velY = 0x6400;
		stepPhysics();
		velY = 0;
	}

	/**
	 * Only the booleans are reset; the coordinate outputs keep old values and are read only behind
	 * their flags.
	 */
	public static void clearTerrainFlags() {
		hitBarrier = hitSolid = hitBehind = hitCeiling = hitGround = hitCenter = hitGroundAhead = hitGroundBehind
				= hitGroundEdge = hitLedgeBelow = hitLedge = hitPortal = hitSlide = hitClimbWall = hitClimbWallBelow
				= hitWater = hitHidingPlace = false;
		hitWallEdge = false;
	}

	/**
	 * Classifies the tiles around the world-pixel box r2 for movement in direction vx, which is
	 * used as a tile offset and so is expected to be 1 or -1. Results go only to the static hit
	 * flags and coordinates, all in fixed point. Tile codes are read from Screen.tiles, with low 7
	 * bits of at least 10 counting as solid. The top of r2 may be clamped to 1.
	 */
	public static void scanTerrain(short[] r2, int vx) {
		clearTerrainFlags();
		// A bottom edge at or past the map's last row, or above row 1, reports only a barrier.
		if (r2[3] >= Screen.mapHeight - 1 || r2[3] < 1) {
			hitBarrier = true;
			return;
		}
		if (r2[1] < 1) {
			r2[1] = 1;
		}
		if (r2[0] <= 1) { // left edge off the map
			if (vx > 0) {
				hitBehind = true;
			} else {
				hitSolid = true;
			}
		}
		if (r2[2] >= Screen.mapWidth - 1) { // right edge off the map
			if (vx < 0) {
				hitBehind = true;
			} else {
				hitSolid = true;
			}
		}
		// Tile rows and columns of the edges, plus the tiles one pixel outside each edge.
		int leftColumn = r2[0] / 16, rightColumn = r2[2] / 16;
		int topRow = r2[1] / 16, bottomRow = r2[3] / 16;

		int midCol = (r2[0] + r2[2]) / 32;
		int midRow = (r2[1] + r2[3]) / 32;
		int leftAdj = (r2[0] - 1) / 16;
		int rightAdj = (r2[2] + 1) / 16;
		int topAdj = (r2[1] - 1) / 16;
		int bottomAdj = (r2[3] + 1) / 16;

		int movingEdgeCol;
		int movingEdgePre;
		int movingEdgeCur;
		int followingEdgeCur;
		int bound;
		int tile2;
		if (vx > 0) { // right direction
			movingEdgeCol = rightColumn;
			movingEdgePre = leftColumn;
			movingEdgeCur = rightAdj;
			followingEdgeCur = leftAdj;
			// Pixel offset inside the leading column used for the reported x: 15 on the right
			// side, 0 on the left.
			bound = 15;
		} else { // left direction
			movingEdgeCol = leftColumn;
			movingEdgePre = rightColumn;
			movingEdgeCur = leftAdj;
			followingEdgeCur = rightAdj;
			bound = 0;
		}

		int topOffset = topRow * Screen.columns;
		int bottomOffset = bottomRow * Screen.columns;
		if ((Screen.tiles[bottomOffset + midCol] & 63) == 1) { // a hiding place
			hitHidingPlace = true;
			hidingX = (midCol * 16 + 8) << 8;
		}
		if ((Screen.tiles[bottomOffset + midCol] & 63) == 14) { // is on a barrier
			hitBarrier = true;
			return;
		}
		int r1f = bottomOffset + movingEdgeCol;
		// A portal needs code 3 under the leading column and a solid tile next to it in the
		// movement direction.
		if ((Screen.tiles[r1f] & 63) == 3 && (Screen.tiles[r1f + vx] & 127) >= 10) {
			hitPortal = true;
			portalX = (movingEdgeCol * 16 + bound) << 8;
		}

		// column ahead of the moving edge
		int r1c = topOffset + movingEdgeCur;
		// Runs over each row from topRow to bottomRow inclusive, since cc starts one row above and
		// is incremented first.
		for (int cc = topRow - 1; cc != bottomRow;) {
			cc++;
			tile2 = Screen.tiles[r1c];
			if ((tile2 & 127) >= 10) {
				hitSolid = true;
				if (cc == bottomRow)
					hitGroundEdge = true;
			}
			if ((tile2 & 127) == 13)
				hitWater = true;
			if ((tile2 & 63) == 15) // a wall to run up
				hitSlide = true;
			r1c += Screen.columns;
		}

		// upper half of that column: ledges and steps
		r1c = topOffset + movingEdgeCur;
		for (int cc = topRow - 1; cc != midRow;) {
			cc++;
			tile2 = Screen.tiles[r1c];
			// A ledge counts only when the tile above it is not solid; its y is one pixel above
			// the tile's top.
			if ((tile2 & 63) == 11) {
				if ((Screen.tiles[r1c - Screen.columns] & 127) < 10) {
					hitLedge = true;
					ledgeX = (movingEdgeCol * 16 + bound) << 8;
					ledgeY = (cc * 16 - 1) << 8;
				}
			} else if ((tile2 & 63) == 16 && (Screen.tiles[r1c - Screen.columns] & 127) < 10) {
				ledgeX = (movingEdgeCol * 16 + bound) << 8;
				ledgeY = (cc * 16 - 1) << 8;
				hitWallEdge = true;
				wallEdgeX = ledgeX;
			}
			r1c += Screen.columns;
		}

		// row below the box, from the moving edge back to the trailing edge
		int r2rr = bottomOffset + movingEdgeCol;
		// If the pixel below the box falls into the next row, that row is scanned; otherwise the
		// box's own bottom row is.
		if (bottomAdj > bottomRow)
			r2rr += Screen.columns;
		// Columns from the leading edge back to the trailing edge, both inclusive.
		for (int cc = movingEdgeCol + vx; cc != movingEdgePre;) {
			cc -= vx;
			tile2 = Screen.tiles[r2rr];
			if ((tile2 & 63) == 11) {
				hitLedgeBelow = true;
				// Points away from the movement direction when the next tile that way is open,
				// otherwise along it; the x is set at the near side of the column.
				ledgeBelowDir = (Screen.tiles[r2rr + vx] & 63) < 10 ? -vx : vx;
				ledgeBelowY = (bottomAdj * 16 - 1) << 8;
				ledgeBelowX = (cc * 16 + (ledgeBelowDir > 0 ? -1 : 16)) << 8;
			}
			if ((tile2 & 63) == 2) {
				hitClimbWallBelow = true;
				ledgeX = (cc * 16 + 8) << 8;
				ledgeY = (bottomRow * 16 + 16 - 1) << 8;
			}
			if ((tile2 & 127) >= 10 || isSolidTile(tile2)) {
				hitGround = true;
				if (cc == movingEdgeCol)
					hitGroundAhead = true;
				if (cc == movingEdgePre)
					hitGroundBehind = true;
				if (cc == midCol)
					hitCenter = true;
				if ((tile2 & 63) == 14)
					hitBarrier = true;
			}
			r2rr -= vx;
		}

		// column behind the trailing edge
		int r2f = topOffset + followingEdgeCur;
		for (int cc = topRow - 1; cc != bottomRow;) {
			cc++;
			if ((Screen.tiles[r2f] & 127) >= 10) {
				hitBehind = true;
			}
			r2f += Screen.columns;
		}

		// row above the box and the top row of the box
		int above = topOffset + movingEdgeCol;
		int inside = topOffset + movingEdgeCol;
		if (topAdj < topRow)
			above -= Screen.columns;
		for (int cc = movingEdgeCol + vx; cc != movingEdgePre;) {
			cc -= vx;
			tile2 = Screen.tiles[above];
			if ((Screen.tiles[inside] & 63) == 2) {
				hitClimbWall = true;
				ledgeX = (cc * 16 + 8) << 8;
				ledgeY = ((bottomRow + 1) * 16 - 1) << 8;
			}
			if ((tile2 & 127) >= 10) {
				hitCeiling = true;
			}
			above -= vx;
			inside -= vx;
		}

		// A ledge is dropped when there is a ceiling and the tile above the trailing column is
		// solid as well.
		if (hitCeiling && hitLedge && (Screen.tiles[above + vx] & 127) >= 10) {
			hitLedge = false;
		}
	}

	private static boolean isSolidTile(int tile) {
		// Codes 4-9 in the low 6 bits, the same range groundY treats as ground.
		if ((tile & 63) >= 4 && (tile & 63) <= 9) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the posX at which this actor's ownEdge would line up with the other actor's
	 * otherEdge, in fixed point.
	 */
	public final int edgeDistance(short ownEdge, ActorSprite other, short otherEdge) {
		return other.posX + ((other.bounds[otherEdge] - bounds[ownEdge]) << 8);
	}

	public int distanceTo(ActorSprite other) {
		// Edge 8 or 9 of each actor is chosen by isBehind; the result is a position, not a length.
		return edgeDistance((isBehind(other) ? (short) 8 : (short) 9), other,
				(other.isBehind(this) ? (short) 8 : (short) 9));
	}

	/**
	 * rect is taken relative to the point (x, y) and compared with this actor's own primary box,
	 * enlarged by margin pixels on each side. A rect with zero width always gives false. Example:
	 * with rect 0..4 and own box -8..8 at an offset of 10 pixels, margin 2 is enough to overlap.
	 */
	public final boolean overlapsBox(int x, int y, short[] rect, int margin) {
		if (rect[0] == rect[2]) {
			return false;
		}
		readBox(1, scratchBoxA);
		int dx = (x - posX) >> 8, dy = (y - posY) >> 8;
		if (dx + rect[0] <= scratchBoxA[2] + margin && dy + rect[1] <= scratchBoxA[3] + margin) {
			if (dx + rect[2] >= scratchBoxA[0] - margin && dy + rect[3] >= scratchBoxA[1] - margin) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the active slot list and returns the first actor whose primary box meets this actor's
	 * box stretched by dd pixels toward the sign of dd. An actor is skipped if it lacks class flag
	 * 4, is this actor, lies on the other side, lacks the flag bit, or is of another class when
	 * classid is not -1.
	 */
	public final ActorSprite findActorAt(int dd, int classid) {
		ActorSprite other;

		int idx = GameWorld.firstSlot;
		while (idx >= 0) {
			other = GameWorld.actors[idx];
			idx = GameWorld.nextSlot[idx];
			if (other.hasTerrainFlag(4) == false || other == this) {
				continue;
			}
			if ((dd ^ (other.posX - posX)) < 0) { // only actors on the searched side
				continue;
			}
			if (!other.hasFlag(-2147483640)) {
				continue;
			}
			if (other.classId != classid && classid != -1) {
				continue;
			}
			copyBoxTo(1, scratchBoxA);
			other.copyBoxTo(1, scratchBoxB);
			if (dd > 0) {
				scratchBoxA[2] += dd;
			} else {
				scratchBoxA[0] += dd;
			}
			if (Geometry.intersects(scratchBoxA, scratchBoxB)) {
				return other;
			}
		}
		return null;
	}

	public final ActorSprite spawnRelative(int classID, int action, boolean faceLeft, int x, int y) {
		// x and y are fixed-point offsets; x is mirrored when faceLeft.
		return spawn(classID, action, posX + (faceLeft ? -x : x), posY + y, faceLeft);
	}

	/**
	 * Creates a run-time actor with no level record, so property reads give 0. A negative class
	 * gets no animation.
	 */
	public static ActorSprite spawn(int classID, int action, int x, int y, boolean faceLeft) {
		ActorSprite act = GameWorld.allocActor(-1, true);
		act.posX = x;
		act.posY = y;
		act.classId = classID;
		act.actionId = action;
		act.animationId = classID < 0 ? -1 : GameWorld.classAnimations[act.classId];
		act.setFacing(faceLeft ? -1 : 1);
		act.reset();
		if (action != -1) {
			act.selectAction(action);
		}
		act.setFlag(-2147483640);
		return act;
	}

	/**
	 * Returns the closest actor, measured in pixels, that matches classID or any bit of
	 * classBitMaskFilter and is nearer than radius; radius 0 or less means no limit. A positive
	 * direction keeps only actors with dx (or dy) above 0, a negative one only those below 0, and
	 * zero allows both.
	 */
	public final ActorSprite findNearest(int classID, int classBitMaskFilter, int radius, int directionN,
			int directionW) {
		ActorSprite other, nearest = null;
		int dx, dy, distance;
		int minDistance = radius > 0 ? radius : 0x7fffffff;
		int minDx = 0, maxDx = 0, minDy = 0, maxDy = 0;
		if (directionN >= 0)
			maxDx = 0x7fffffff;
		if (directionN <= 0)
			minDx = 0x80000000;
		if (directionW >= 0)
			maxDy = 0x7fffffff;
		if (directionW <= 0)
			minDy = 0x80000000;

		// traverse all actors, testing them for compliance with the given restrictions
		int idx = GameWorld.firstSlot;
		while (idx >= 0) {
			other = GameWorld.actors[idx];
			idx = GameWorld.nextSlot[idx];
			if (other.classId != classID && (GameWorld.classFlags[other.classId] & classBitMaskFilter) == 0)
				continue;

			dx = other.posX - posX;
			dy = other.posY - posY;
			if (dx > minDx && dx < maxDx && dy > minDy && dy < maxDy) {
				distance = Geometry.distance(dx >> 8, dy >> 8);
				if (distance < minDistance) {
					nearest = other;
					minDistance = distance;
				}
			}
		}
		return nearest;
	}

	/**
	 * Pushes this actor out of the other actor's primary box, working in pixels relative to the
	 * other's position. It returns false when the boxes do not meet; a bottom edge resting one
	 * pixel above the other's top still counts. It returns true whenever they meet, even if
	 * nothing is moved.
	 */
	public final boolean resolveCollision(ActorSprite other) {
		if (other == null)
			return false;

		blockRight = blockBottom = blockLeft = blockTop = -1;
		short[] boxB = scratchBoxA;
		int xInternal = posX - other.posX >> 8;
		int yInternal = posY - other.posY >> 8;
		other.readBox(1, boxB);
		if (xInternal + bounds[0] > boxB[2] || xInternal + bounds[2] < boxB[0])
			return false;
		if (yInternal + bounds[1] > boxB[3]
				|| yInternal + bounds[3] + 1 < boxB[1])
			return false;
		int yDif = 0;
		int xDif = 0;

		if (velY > 0) {
			if (yInternal + bounds[3] >= boxB[1]) {
				yDif = yInternal + bounds[3] - boxB[1] << 8;
				// Only a penetration no deeper than this tick's fall counts as landing. Example:
				// bottom 105, top 100 and velY 8 pixels give yDif 5, so the actor rises 6 pixels
				// and its bottom ends at 99 with all motion stopped.
				if (yDif <= velY) {
					posY -= yDif;
					posY -= 0x100;
					blockTop = 10;
					stepX = 0;
					velX = 0;
					stepY = 0;
					velY = 0;
					accelY = 0;
					return true;
				}
			}

		} else if (velY < 0) {

			if (yInternal + bounds[1] <= boxB[3]) {
				yDif = yInternal + bounds[1] - boxB[3] << 8;
				if (yDif >= velY) {
					posY -= yDif;
					posY += 0x100;
					blockBottom = 10;

					velY = 0;
					return true;
				}
			}

		} else {

			// With no vertical motion, exactly touching the top or the bottom is reported without
			// moving.
			if (yInternal + bounds[3] + 1 == boxB[1]) {
				blockTop = 10;
				return true;
			} else if (yInternal + bounds[1] == boxB[3]) {
				blockBottom = 10;
				return true;
			}

		}

		// horizontal check
		if (xInternal + bounds[0] < boxB[0]) {
			if (xInternal > boxB[2]) {
				blockRight = 10;
			} else {
				blockLeft = 10;
			}

		} else if (xInternal + bounds[2] > boxB[2]) {
			if (xInternal < boxB[0]) {
				blockLeft = 10;
			} else {
				blockRight = 10;
			}

		} else if (hasFlag(-2147483647)) {
			blockRight = 10;
		} else {
			blockLeft = 10;
		}
		if (blockRight == 10) {

			if (blockLeft <= 10) {
				// Places the left edge one pixel right of the other box and stops horizontal
				// motion.
				xDif = xInternal + bounds[0] - boxB[2] << 8;
				posX -= xDif;

				posX += 0x100;

				stepX = 0;

				velX = 0;
			}
		} else if (blockLeft == 10 && blockRight <= 10) {
			// Places the right edge one pixel left of the other box.
			xDif = xInternal + bounds[2] - boxB[0] << 8;
			posX -= xDif;

			posX -= 0x100;

			stepX = 0;
			velX = 0;
		}
		return true;
	}

	/**
	 * One-shot extra velocity in whole pixels, used up by the next moveWithCollision; a zero
	 * argument keeps the current value on that axis.
	 */
	public final void setVelocity(int vx, int vy) {
		if (vx != 0)
			extraVelX = vx << 8;
		if (vy != 0)
			extraVelY = vy << 8;
	}

	/**
	 * Keeps the current frame showing for count more ticks.
	 */
	public final void rewindFrame(int count) {
		frameCounter -= count;
	}

	/**
	 * Returns true on every count-th call. With count 3, the calls return false, false, true and
	 * then start again.
	 */
	public final boolean everyNTicks(int count) {
		if (tickCounter < 0)
			// just got initialized
			tickCounter = 0;
		if (++tickCounter < count)
			return false;
		tickCounter = 0;
		return true;
	}

	/**
	 * Walks from one fixed-point point to another in steps of 2 pixels along the longer axis; 40
	 * pixels gives 20 steps. It returns -1 on a tile of type 10 or more or on leaving a 240 by 320
	 * window at the camera, the actorId of the first actor with class flag 8 whose box holds the
	 * point (the player is skipped while suspended), and -2 when the walk ends.
	 */
	public final int castRay(int posXCast, int posYCast, int posXFinal, int posYFinal, boolean hitActors) {
		int x0 = posXCast;
		int y0 = posYCast;
		int x1 = posXFinal;
		int y1 = posYFinal;
		int xi = 0;
		int yi = 0;
		int distance;
		int i;

		int tx, ty, lastTx = -1, lastTy = -1;

		int ret = -2;

		distance = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2;
		distance = distance >> 8;// /256
		if (distance > 0) {
			xi = (x1 - x0) / distance;
			yi = (y1 - y0) / distance;
		}

		for (i = 0; i < distance; i++) {
			tx = (x0 >> 8) / 16;
			ty = (y0 >> 8) / 16;
			// the map and screen bounds are only checked when entering a new tile
			if (tx != lastTx || ty != lastTy) {
				if (Screen.tileAt(tx, ty) >= 10 || x0 >> 8 <= GameWorld.cameraX
						|| x0 >> 8 >= GameWorld.cameraX + 240 || y0 >> 8 <= GameWorld.cameraY
						|| y0 >> 8 >= GameWorld.cameraY + 320)
					return -1;
				lastTx = tx;
				lastTy = ty;
			}

			if (hitActors) {
				for (int idx = GameWorld.firstSlot; idx >= 0;) {
					final ActorSprite other = GameWorld.actors[idx];
					idx = GameWorld.nextSlot[idx];
					if (other.hasTerrainFlag(8) && other != this) {
						if (x0 >= other.posX + (other.bounds[0] << 8) && x0 <= other.posX + (other.bounds[2] << 8)
								&& y0 >= other.posY + (other.bounds[1] << 8)
								&& y0 <= other.posY + ((other.bounds[3] + 1) << 8)) {
							if (other == GameWorld.player && GameWorld.player.suspended) {
								continue;
							} else

								return other.actorId;
						}
					}
				}
			}

			x0 = x0 + (xi);
			y0 = y0 + (yi);
		}
		return ret;
	}

	// the active actor of the level actor id, spawned on first use
	public final ActorSprite getOrSpawnChild(int id, boolean force) {
		ActorSprite spr;
		if (GameWorld.childSlots[id] < 0) {
			if ((spr = GameWorld.allocActor(id, force)) == null)
				return null;
			spr.reset();
			readSlotBox(id, scratchBoxA);
			readSlotBox(actorId, scratchBoxB);
			GameWorld.combineBoxes(scratchBoxA, scratchBoxB);
			spr.writeBox(scratchBoxA);
			GameWorld.childBoxes[spr.actorId] = GameWorld.boxIndex(scratchBoxA);
		}
		return GameWorld.actors[GameWorld.childSlots[id]];
	}

	/**
	 * Writes the box to record fields 10-13, where readSlotBox and overlapsActor read it.
	 */
	public final void writeBox(short[] r) {
		setProp((short) 10, r[0]);
		setProp((short) 11, r[1]);
		setProp((short) 12, r[2]);
		setProp((short) 13, r[3]);
	}

	public final int speedScale() {
		if (GameWorld.speedMode == 1) {
			return 1;
		} else if (GameWorld.speedMode == 2) {
			if (classId != 0) {
				return 1;
			}
		} else if (GameWorld.speedMode == 0) {
			if (classId == 0) {
				return 1;
			}
		}

		return 1;
	}

	/**
	 * Runs after scanTerrain in stepPhysics, so its ceiling and ground results are added to the
	 * tile results of the same tick.
	 */
	public final void checkContact() {
		if (contact != null) {
			if (resolveCollision(contact)) {
				if (blockBottom == 10)
					hitCeiling = true;
				if (blockTop == 10)
					hitGround = true;
			}
		}
	}

	public static int scaleFixed(int v) {
		if (GameWorld.speedMode >= 0) {
			return v / 1;
		}
		return v;
	}

	/**
	 * Works in pixels, with two steps per 16-pixel tile along the longer axis, and returns false
	 * at the first tile of type 10 or more. The start tile is not checked, but the end tile is.
	 * Example: 64 pixels across gives 8 steps of 8 pixels.
	 */
	public static boolean hasLineOfSight(int fromX, int fromY, int toX, int toY) {
		int x0 = fromX, x1 = toX, y0 = fromY, y1 = toY, dx = x1 - x0, dy = y1 - y0;
		int nx = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
		// number of steps
		if (nx < 1) {
			// little safeguard
			nx = 1;
		}
		int xi = (dx << 8) / nx;
		int yi = (dy << 8) / nx;
		int tx, ty;
		int xCur = x0 << 8, yCur = y0 << 8;
		for (int i = 0; i < nx; i++) {
			xCur += xi;
			yCur += yi;
			tx = (xCur >> 8) / 16;
			ty = (yCur >> 8) / 16;
			if (Screen.tileAt(tx, ty) >= 10)
				return false;
		}
		return true;
	}

	/**
	 * Applies the current frame's push distance in the facing direction, as extra velocity, to
	 * this actor and to the target while the target's timers[0] is positive. The frame rewind and
	 * the target's reaction action happen once per frame, guarded by lastSequence. The reaction is
	 * action 8 for one listed attack action or for a class 12 target in state 0 value 3, and the
	 * frame's hit action otherwise.
	 */
	public final void knockBack(ActorSprite target) {

		Sprite ln = GameWorld.sprites[animationId];

		int push = facingSign() * ln.pushDistance(actionId, sequenceIndex);
		int pushTicks = ln.pushTime(actionId, sequenceIndex);

		int victimAction;
		if (actionId == ActionTable.actions[19][3]
				|| target.classId == 12 && target.stateData[0] == 3) {
			victimAction = 8;
		} else {
			victimAction = ln.hitAction(actionId, sequenceIndex);
		}
		if (lastSequence != sequenceIndex) {
			rewindFrame(pushTicks);
		}
		setVelocity(push, 0);
		if (target.timers[0] > 0) {
			if (lastSequence != sequenceIndex) {
				target.selectAction(victimAction);
				target.rewindFrame(pushTicks);
			}
			target.setVelocity(push, 0);
		}
		// lastSequence is updated unless this is class 0 and Player.updateMode is nonzero.
		if (classId != 0 || Player.updateMode == 0) {
			lastSequence = sequenceIndex;
		}

	}

	/**
	 * Keeps the chosen edge fixed in the world across an action change. Example: an old bounds[3]
	 * of 20 and a new one of 30 move posY by +20 and then -30, so the bottom stays at the old posY
	 * + 20.
	 */
	public final void stepWithOffset(int action, int frameX, int frameY) {
		// change frame with temporary position offset
		if (frameX != -1)
			posX += bounds[frameX] << 8;
		if (frameY != -1)
			posY += bounds[frameY] << 8;
		selectAction(action);
		if (frameX != -1)
			posX -= bounds[frameX] << 8;
		if (frameY != -1)
			posY -= bounds[frameY] << 8;
	}

	/**
	 * Inclusive test of the position against GameWorld.viewRect grown by border pixels on every
	 * side.
	 */
	public final boolean inBounds(int border) {
		if (posX >= (GameWorld.viewRect[0] - border) << 8 && posX <= (GameWorld.viewRect[2] + border) << 8
				&& posY >= (GameWorld.viewRect[1] - border) << 8 && posY <= (GameWorld.viewRect[3] + border) << 8)
			return true;
		return false;
	}
}
