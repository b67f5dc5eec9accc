/*
 * Drives the player character once per game tick, as a state machine keyed by pendingAction.
 * update calls updateState, which runs physics and input, applies pending hits, then hands control
 * to one handler per action; each handler moves between animations with selectAction and between
 * actions with startAction. Collision code publishes results through ActorSprite static flags and
 * through triggered, swingReady and onLadder, and those three are cleared at the end of every
 * tick. Crate pushing shares its state through contact and onInteract, and a small static combo
 * buffer links attack input across ticks. updateCamera then places the camera from per-action
 * offset flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends ActorSprite {

    /**
     * Set on each tick by handleHide; takeHit refuses damage while it is true, and updateState
     * clears it once the action is no longer 36.
     */
    public boolean suspended = false;
    /**
     * Fixed-point Y (pixels shifted left by 8) recorded when a jump, fall or wall-edge action
     * starts; handleLanding compares the landing height against it.
     */
    public int fallStartY;
    public Enemy grabTarget;
    public Enemy secondaryTarget;
    /**
     * Per-tick camera offset and lock bits read by updateCamera; a nonzero low or middle byte
     * overrides the matching byte of defaultFlags.
     */
    public int actionFlags;
    /**
     * Fallback camera offset bytes, reset to 1548 by every startAction and changed for a few
     * actions.
     */
    public int defaultFlags;
    /**
     * When 0, strikeTargets hits only grabTarget or secondaryTarget; any other value scans every
     * active actor.
     */
    public static int updateMode = 1;
    /**
     * Pixel camera reference used in place of the player position when a lock bit is set in the
     * camera flags.
     */
    public static int lockX;
    public static int lockY;
    /**
     * While true, updateState returns at once, so the player neither moves nor reacts.
     */
    public static boolean heldBySign;
    public boolean exitPending;
    public int spareCounter;
    public int savedX;
    public int savedY;
    /**
     * Leftmost allowed position in fixed point, paired with maxX; compared directly with posX by
     * the rail and vehicle clamps.
     */
    public int rideStartX;
    public boolean onLadder;
    /**
     * Ladder ends in pixels; handleLadder compares them with box edges, and tryStartAction shifts
     * them by 8 to set posY.
     */
    public int ladderTop;
    public int ladderBottom;
    public int ladderX;
    public int ladderFacing;
    public boolean triggered;
    /**
     * Kind of trigger zone reported with triggered: 0 hang rail, 1 action 18, 2 climb spot, 3
     * vehicle, 4 forces a fall from the climb spot.
     */
    public int actionType;
    /**
     * Fixed-point home position written straight into posX or posY when a trigger action starts.
     */
    public int homeX2;
    public int homeY2;
    public int spawnDirection;
    public int minX;
    public int maxX;
    /**
     * Fixed-point lower limit for posY when action 18 starts.
     */
    public int floorY;
    /**
     * Rope length at which steering down lets go of the rope.
     */
    public int maxDepth;
    public boolean canSteer;
    /**
     * Rope length in pixels from the anchor; it is shifted into fixed point before the rotation.
     */
    public int steerDepth;
    public int swingSpeed;
    public int swingAccel;
    public int anchorX;
    public int anchorY;
    /**
     * Swing angle kept between 0 and 128; 64 is the value startAction pairs with the point
     * straight below the anchor.
     */
    public int swingAngle;
    /**
     * One-tick signal, like triggered and onLadder, cleared at the end of updateState.
     */
    public boolean swingReady;
    public int ropeId;
    public boolean swingRest;
    public boolean canSwingLeft;
    public boolean canSwingRight;
    public boolean swingDirection;
    /**
     * Set when the swing has just reversed; updateSwing only re-centres or comes to rest at angle
     * 64 while it is set.
     */
    public boolean swingTurned;
    public int maxSwingSpeed;
    public int swingMaxAccel;
    public int fidgetTicks;
    public int comboTimer;
    /**
     * Key mask needed at each combo step, one row per combo; comboKeyCount is the row count, so
     * exactly one combo exists.
     */
    public static final int[][] comboKeyMasks = {{16384, 16384, 16384}};
    /**
     * Action ids selected directly for each combo step, with no ActionTable lookup; row lengths
     * must match comboKeyMasks.
     */
    public static final int[][] comboActions = {{38, 39, 40}};
    public static final int comboKeyCount;
    /**
     * Bit i set means combo row i can still be continued.
     */
    public static int comboMask;
    /**
     * Index of the next combo step; fireCombo advances it, and updateCombo uses it to pick the key
     * mask.
     */
    public static byte comboStep;
    public static int comboIndex;
    /**
     * Set by the side-dodge input so that the next landing in handleFall goes to crouch animation
     * [4][1] instead of the landing action.
     */
    public static boolean pendingAttack = false;

    /**
     * Swing defaults allow at most 15 angle units per tick with acceleration 2; the idle fidget
     * plays every 60 ticks.
     */
    public Player() {
        swingAccel = 2;
        swingRest = true;
        maxSwingSpeed = 15;
        swingMaxAccel = 2;
        fidgetTicks = 60;
    }

    private void resetHealth() {
        // timers[0] acts as health: takeHit subtracts damage from it, and zero or less means
        // death. timers[1] must reach exactly 100 before the special attack in handleInputActions
        // can fire.
        timers[0] = 100;
        timers[1] = 0;
    }

    public final void reset() {
        super.reset();
        resetHealth();
        // The idle action is started before its first animation is selected, so the per-action
        // setup in startAction applies from the first frame.
        startAction(0);
        selectAction(ActionTable.actions[0][0]);
        // Sets bit 0 and bit 0x1000000 of moveFlags; startAction toggles bit 0, and the swing code
        // toggles 0x1000000 together with 0x40.
        moveFlags |= 0x1000001;
        updateBoxes();
        // Drops any crate held from before the reset, so onInteract starts fresh.
        contact = null;
        ActorSprite.hitHidingPlace = false;
    }

    public final boolean startAction(int actionId) {
        // Only the subclass setup below runs once the shared action switch in the superclass has
        // accepted the id.
        if (!super.startAction(actionId)) {
            return false;
        }
        // Bit 0 of moveFlags stays set only for actions 0 to 4 while no crate contact exists; any
        // other action, or holding a crate, clears it.
        if (actionId != 1 && actionId != 0 && actionId != 2 && actionId != 3 && actionId != 4 || contact != null) {
            moveFlags &= ~1;
        } else {
            moveFlags |= 1;
        }
        clearFlag(1509949440);
        // Camera bytes 1548 (0x060C): low byte 12 puts the camera reference 80 px above the
        // player, and byte 6 shifts it 30 px along the facing. See updateCamera.
        defaultFlags = 1548;
        setFlag(1073750016);
        switch (actionId) {
            case 5:
            case 6:
            case 14:
                // Recording the height here lets handleLanding measure the whole drop, however
                // long the action lasts.
                fallStartY = posY;
                break;

            case 8:
                // startCombo sets comboIndex to -1, so this fireCombo call returns false until
                // updateCombo records a key press.
                startCombo(7);
                fireCombo();
                break;

            case 13:
            case 26:
                clearFlag(1073750016);
                break;

            case 19:
                // 1545 (0x0609) lowers the camera reference to 20 px above the player while on the
                // rail.
                defaultFlags = 1545;
                break;

            case 24:
                // The swing begins straight below the anchor at angle 64. The initial speed and
                // acceleration point along the facing: facing -1 gives speed 8 and +swingMaxAccel,
                // otherwise -8 and -swingMaxAccel.
                posX = anchorX;
                posY = anchorY + (steerDepth << 8);
                swingDirection = facingSign() == -1;
                swingAngle = 64;
                swingTurned = true;
                swingRest = false;
                canSwingLeft = true;
                canSwingRight = true;
                swingSpeed = facingSign() == -1 ? 8 : -8;
                swingAccel = facingSign() == -1 ? swingMaxAccel : -swingMaxAccel;
                // Clears moveFlags bit 0x1000000 and sets 0x40 for the rope; both jump-off paths
                // in handleSwinging reverse this pair.
                moveFlags &= 0xfeffffff;
                moveFlags |= 0x40;
                break;

            case 28:
                // 2056 (0x0808) gives a zero offset on both axes, which centres the camera on the
                // wall climber.
                defaultFlags = 2056;
                clearFlag(1073750016);
                break;

            default:
                break;
        }
        return true;
    }

    // Positions the camera around the player unless a lock flag pins an axis.
    public final void updateCamera() {
        // Another actor holds the camera through ActorSprite.anchor, so the player leaves it
        // alone.
        if (ActorSprite.anchor != null) {
            return;
        }
        // The top byte comes from actionFlags only, while the low and middle bytes each fall back
        // to defaultFlags when actionFlags has zero there.
        int flags = (actionFlags & ~0xffffff)
                | (((actionFlags & 0xff) != 0 ? actionFlags : defaultFlags) & 0xff)
                | (((actionFlags & 0xff00) != 0 ? actionFlags : defaultFlags) & 0xff00);
        // Low byte 8 means no vertical offset, and each unit above 8 raises the reference 20 px:
        // 12 gives refY = y - 80.
        int refY = (posY >> 8) - ((flags & 0xff) - 8) * 20;
        // Middle byte 0x08 is neutral, and each step below it moves the reference 15 px: 0x06
        // gives xOffset -30, so refX = x + 30.
        int xOffset = (((flags & 0xff00) - 2048) >> 8) * 15;
        // The horizontal offset mirrors with the facing only when it came from defaultFlags; an
        // explicit actionFlags offset keeps its sign.
        if (facingSign() == -1 && (actionFlags & 0xff00) == 0) {
            xOffset = -xOffset;
        }
        int refX = (posX >> 8) - xOffset;
        // Only the first lock bit found applies: 0x1000000 pins X, 0x8000000 pins Y, and 0x2000000
        // pins both to lockX and lockY.
        if ((flags & 0x1000000) != 0) {
            refX = lockX;
            // With an axis pinned the camera no longer follows the player, so the player is held
            // inside the visible span instead.
            clampToCamera();
        } else if ((flags & 0x8000000) != 0) {
            refY = lockY;
            clampToCamera();
        } else if ((flags & 0x2000000) != 0) {
            refX = lockX;
            refY = lockY;
            clampToCamera();
        }
        GameWorld.setCamera(refX, refY);
        if ((flags & 0x1000000) == 0 && (flags & 0x8000000) == 0 && (flags & 0x2000000) == 0) {
            // Offsets last one tick and must be set again each tick, but a lock stays in
            // actionFlags until other code clears it.
            actionFlags = 0;
        }
    }

    private void clampToCamera() {
        // The visible span is taken as 120 px on each side of cameraCenterX; with halfW 9 the
        // player centre stays between center-111 and center+111 px.
        int halfW = 9;
        int leftBound = (GameWorld.cameraCenterX - 120 + halfW) << 8;
        int rightBound = (GameWorld.cameraCenterX + 120 - halfW) << 8;
        // The stop applies only while moving outward, so the player can still walk back toward the
        // centre from the edge.
        if (posX <= leftBound && velX <= 0) {
            posX = leftBound;
            accelX = 0;
            velX = 0;
        } else if (posX >= rightBound && velX >= 0) {
            posX = rightBound;
            accelX = 0;
            velX = 0;
        }
    }

    public final void update() {
        // The player acts only while GameWorld.state is 4.
        if (GameWorld.state != 4) {
            return;
        }
        updateState();
        // The attack targets hold only what was assigned after the previous update, and are
        // emptied before the camera step.
        grabTarget = null;
        secondaryTarget = null;
        updateCamera();
    }

    private void handleHit() {
        // takeHit sets flag 1074790400; this method consumes it once per hit and picks the
        // reaction from the current action.
        if (hasFlag(1074790400)) {
            if (timers[0] <= 0) {
                startAction(11);
                // Enters the death action and its first animation through stepWithOffset, and sets
                // flag 1107296256 as well.
                stepWithOffset(ActionTable.actions[11][0], -1, 3);
                setFlag(1107296256);
            } else if (pendingAction == 19) {
                selectAction(ActionTable.actions[19][2]);
            } else if (pendingAction == 24) {
                selectAction(ActionTable.actions[24][0]);
            } else {
                // A hit while crouching or in action 38 first resets the crouch animation, then
                // falls through to the hurt action like any other case.
                if (pendingAction == 4 || pendingAction == 38) {
                    selectAction(ActionTable.actions[4][0]);
                }
                if (pendingAction != 10) {
                    // An airborne hit gets velY 2048 (8 px per tick in the 8-bit fixed point) so
                    // the hurt action starts falling.
                    if (!ActorSprite.hitGround) {
                        velY = 2048;
                    }
                    startAction(10);
                }
            }
            clearFlag(1074790400);
        }
    }

    public final void updateState() {
        // While a script group runs and the focus actor's property 16398 is 0 or 1, the player is
        // frozen for the whole tick.
        if (GameWorld.scriptGroup >= 0 && (GameWorld.focusActor.getProp(16398) == 0 || GameWorld.focusActor.getProp(16398) == 1)) {
            return;
        }
        if (heldBySign) {
            return;
        }
        // Only handleHide sets suspended, so leaving action 36 ends the immunity on the next tick.
        if (pendingAction != 36) {
            suspended = false;
        }
        // stepTimer counts ticks in the current action; handlers use it for delays such as
        // stepTimer > 5 before re-entering a state.
        stepTimer++;
        // Physics runs before the handlers so they see this tick's collision flags such as
        // hitGround and hitLedge.
        stepPhysics();
        handleInputActions();
        // Hits are applied after input, so a hit in the same tick overrides an action just started
        // by input.
        handleHit();
        // Touching a barrier kills the player outright, and the guard keeps the death action from
        // being restarted every tick.
        if (ActorSprite.hitBarrier && pendingAction != 11) {
            startAction(11);
            setFlag(1107296256);
            selectAction(ActionTable.actions[11][1]);
        }
        // The combo buffer is read before dispatch, so handleAttack can continue a combo in the
        // same tick.
        updateCombo();
        switch (pendingAction) {
            case 0:
                handleIdle();
                break;

            case 1:
                handleRun();
                break;

            case 2:
                handleStepOn();
                break;

            case 3:
                handleSkid();
                break;

            case 4:
                handleCrouch();
                break;

            case 5:
                handleJump();
                break;

            case 6:
                handleFall();
                break;

            case 7:
                handleLanding();
                break;

            case 8:
            case 9:
                handleAttack();
                break;

            case 10:
                handleHurt();
                break;

            case 11:
                handleDeath();
                break;

            case 12:
                handleLedgeClimb();
                break;

            case 13:
                handleLedgeHang();
                break;

            case 14:
                handleWallEdge();
                break;

            case 15:
                handleWallRun();
                break;

            case 16:
                handleVault();
                break;

            case 19:
                handleHangRail();
                break;

            case 20:
                handleClimbSpot();
                break;

            case 23:
                handleLadder();
                break;

            case 24:
                handleSwinging();
                break;

            case 26:
                handleCrate();
                break;

            case 27:
                handleCrateVault();
                break;

            case 28:
                handleClimbWall();
                break;

            case 29:
                handleStrike();
                break;

            case 30:
                handleVehicle();
                break;

            case 34:
                handleWade();
                break;

            case 35:
                handleWaterLeap();
                break;

            case 36:
                handleHide();
                break;

            case 41:
                // Action 41 only waits for its animation to finish and then returns to idle.
                if (hasFlag(1140850688)) {
                    startAction(0);
                    selectAction(ActionTable.actions[0][0]);
                }
                break;

            case 45:
                handleRide();
                break;

            case 46:
                handleFinish();
                break;

            default:
                break;
        }
        int probeDir;
        // The push test probes along the movement direction in whole pixels, falling back to the
        // facing when the speed is below one pixel per tick.
        if ((probeDir = velX >> 8) == 0) {
            probeDir = facingSign();
        }
        ActorSprite blocker;
        // A blocker counts while alive, or for class 5 while in action 0.
        if ((blocker = findActorAt(probeDir, -1)) != null && (blocker.timers[0] > 0 || blocker.classId == 5 && blocker.actionId == 0)) {
            // Free to move, the player is pushed out of the blocker by the edge gap plus one pixel
            // along velX. When the player is blocked, or in a climb, ledge or attack action, the
            // blocker is moved instead.
            if (!ActorSprite.hitBehind && !ActorSprite.hitSolid && pendingAction != 28 && pendingAction != 12 && pendingAction != 8 && pendingAction != 9) {
                extraVelX = distanceTo(blocker) - posX;
                extraVelX += velX > 0 ? 256 : -256;
            } else {
                blocker.extraVelX = blocker.distanceTo(this) - posX;
            }
        }
        // These three signals belong to one tick and must be raised again by collision code before
        // the next call.
        triggered = false;
        swingReady = false;
        onLadder = false;
    }

    public final int distanceTo(ActorSprite other) {
        // Side effect: in crouch animation [4][1], a velocity against the facing is zeroed before
        // the gap is measured.
        if (actionId == ActionTable.actions[4][1] && (facingSign() ^ velX) < 0) {
            velX = 0;
        }
        // Each side uses an edge gap of 8 px when isBehind holds toward the other, otherwise 9 px.
        short dist = (short) (!this.isBehind(other) ? 9 : 8);
        short otherDist = (short) (!other.isBehind(this) ? 9 : 8);
        return edgeDistance(dist, other, otherDist);
    }

    public final boolean takeHit(int damage) {
        // A hit is refused while cycleCounter is positive (set in crouch [4][1] and the water
        // leap), when health is already gone, or while hiding. Only a refusal returns false.
        if (cycleCounter > 0 || timers[0] <= 0 || suspended) {
            return false;
        }
        // A held crate is released first, through the release path (type 2) and then the detach
        // path (type 4) of onInteract.
        if (this.contact != null) {
            onInteract(2, this.contact);
            onInteract(4, this.contact);
        }
        timers[0] -= damage;
        GameWorld.setSwitch(0, 4);
        // A fatal hit while an anchor actor holds the camera also frees that anchor and clears
        // heldBySign, so the death can play.
        if (timers[0] <= 0 && ActorSprite.anchor != null) {
            startAction(11);
            stepWithOffset(ActionTable.actions[11][0], -1, 3);
            setFlag(1107296256);
            heldBySign = false;
            ActorSprite.anchor.deactivate(false);
            ActorSprite.anchor = null;
            GameWorld.setSwitch(0, 1);
        }
        // handleHit reacts to this flag on the next updateState.
        setFlag(1074790400);
        return true;
    }

    private void handleIdle() {
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        // Pressing or holding facingMask(false) turns the player around (mirror at the end) rather
        // than walking.
        if (!Input.wasPressed(facingMask(false)) && !Input.isHeld(facingMask(false))) {
            if (actionId == ActionTable.actions[0][0]) {
                // The fidget plays only every fidgetTicks ticks and only when no key was just
                // released.
                if (everyNTicks(fidgetTicks) && !Input.anyKeyReleased()) {
                    selectAction(ActionTable.actions[0][1]);
                }
                // The down key tries, in this order, to climb down a wall, to lower onto a ledge,
                // and to crouch; a crouch returns with stepTimer 5 so the crouch delays in
                // handleCrouch pass at once.
                if (Input.wasPressed(2)) {
                    if (ActorSprite.hitClimbWallBelow) {
                        startAction(28);
                        posX = ActorSprite.ledgeX;
                        posY = ActorSprite.ledgeY;
                        setFlag(1241513984);
                        selectAction(ActionTable.actions[28][2]);
                    } else {
                        if (ActorSprite.hitLedgeBelow) {
                            startAction(12);
                            posX = ActorSprite.ledgeBelowX;
                            posY = ActorSprite.ledgeBelowY;
                            setFacing(ActorSprite.ledgeBelowDir);
                            selectAction(ActionTable.actions[12][1]);
                            return;
                        }
                        if (startAction(4)) {
                            selectAction(ActionTable.actions[4][0]);
                            stepTimer = 5;
                            return;
                        }
                    }
                }
                // Releasing the forward key while standing starts action 2, taken only if
                // startAction accepts it.
                if (Input.wasReleased(facingMask(true)) && startAction(2)) {
                    selectAction(ActionTable.actions[2][0]);
                    clearFlag(1107296256);
                    return;
                }
                if (!Input.isHeld(facingMask(true)) && !Input.wasPressed(facingMask(true))) {
                    // Vaulting a crate needs up held and canVaultCrate to have stored a target in
                    // vaultX and vaultY.
                    if (Input.isHeld(1) && canVaultCrate()) {
                        posX = ActorSprite.vaultX;
                        posY = ActorSprite.vaultY;
                        startAction(27);
                        setFlag(1107296256);
                        selectAction(ActionTable.actions[27][0]);
                        return;
                    }
                    // A hiding place takes priority over jumping when up is pressed or held.
                    if (ActorSprite.hitHidingPlace && (Input.wasPressed(1) || Input.isHeld(1))) {
                        startAction(36);
                        selectAction(ActionTable.actions[36][0]);
                        posX = ActorSprite.hidingX;
                        return;
                    }
                    if (Input.wasPressed(1)) {
                        startAction(5);
                        selectAction(ActionTable.actions[5][0]);
                        setFlag(1107296256);
                        clearFlag(1073743872);
                        // The jump lifts the player 2 px (512 in fixed point) before the jump
                        // animation runs, and releases any crate contact.
                        posY -= 512;
                        onInteract(2, this.contact);
                        return;
                    }
                    handleStepKeys();
                    return;
                }
                // Forward held or pressed starts a run.
                startAction(1);
                selectAction(ActionTable.actions[1][0]);
                clearFlag(1107296256);
                return;
            }
            // The fidget animation [0][1] returns to [0][0] once flag 1140850688 is set.
            if (actionId == ActionTable.actions[0][1] && hasFlag(1140850688)) {
                selectAction(ActionTable.actions[0][0]);
            }
            return;
        }
        mirror();
    }

    private void handleCrouch() {
        // A crouch never keeps the hit immunity, except in the recovering animation [4][1], which
        // sets cycleCounter to 1 below.
        cycleCounter = 0;
        if (!ActorSprite.hitGround) {
            startAction(6);
            // When the ground vanishes, the player is mirrored if the gap is behind the movement,
            // so the fall faces where the body is going.
            if (!ActorSprite.hitGroundBehind && facingSign() == 1 && velX < 0) {
                mirror();
            } else if (!ActorSprite.hitGroundAhead && facingSign() == -1 && velX > 0) {
                mirror();
            }
            selectAction(ActionTable.actions[6][0]);
        }
        if (actionId == ActionTable.actions[4][0]) {
            if (Input.wasPressed(facingMask(false))) {
                mirror();
                return;
            }
            // Releasing forward after more than 5 crouch ticks plays [4][1]; idle sets stepTimer
            // to 5, so at least one more tick must pass first.
            if (Input.wasReleased(facingMask(true)) && stepTimer > 5) {
                selectAction(ActionTable.actions[4][1]);
                return;
            }
            // Forward held in a crouch switches to the crawl animation [4][2].
            if (Input.wasPressed(facingMask(true)) || Input.isHeld(facingMask(true))) {
                clearFlag(1107296256);
                selectAction(ActionTable.actions[4][2]);
                return;
            }
            if (stepTimer >= 5) {
                handleStepKeys();
            }
            if (Input.wasPressed(2) && ActorSprite.hitLedgeBelow) {
                startAction(12);
                posX = ActorSprite.ledgeBelowX;
                posY = ActorSprite.ledgeBelowY;
                setFacing(ActorSprite.ledgeBelowDir);
                selectAction(ActionTable.actions[12][1]);
                return;
            }
            // Up leaves the crouch through returnToIdle, which stays crouched if a ceiling is over
            // the standing box.
            if (Input.wasPressed(1)) {
                returnToIdle();
                return;
            }
        } else if (actionId == ActionTable.actions[4][2]) {
            if (hasFlag(1140850688) && !Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[4][0]);
                return;
            }
            if (Input.wasReleased(facingMask(true)) && stepTimer > 5) {
                selectAction(ActionTable.actions[4][1]);
                return;
            }
            // Water under the crawl turns it into wading (action 34).
            if (ActorSprite.hitWater) {
                startAction(34);
                selectAction(ActionTable.actions[34][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[4][1]) {
            cycleCounter = 1;
            // When [4][1] ends, immunity and stepTimer are reset and the base crouch animation
            // returns.
            if (hasFlag(1140850688)) {
                cycleCounter = 0;
                stepTimer = 0;
                selectAction(ActionTable.actions[4][0]);
            }
        }
    }

    private void handleRun() {
        // A vehicle zone (actionType 3) is entered from a run only after 3 ticks; other trigger
        // kinds are entered at once.
        if (triggered && (actionType != 3 || stepTimer >= 3)) {
            posY = homeY2;
            startAction(30);
            selectAction(ActionTable.actions[30][8]);
            return;
        }
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
        }
        // Releasing forward stops the run through action 2, taken only if startAction accepts it.
        if (Input.wasReleased(facingMask(true)) && startAction(2)) {
            selectAction(ActionTable.actions[2][0]);
            clearFlag(1107296256);
            return;
        }
        if (Input.wasPressed(1)) {
            startAction(5);
            selectAction(ActionTable.actions[5][0]);
            setFlag(1107296256);
            posY -= 512;
            onInteract(2, this.contact);
            return;
        }
        // The run ends after more than 3 ticks without forward held.
        if (!Input.isHeld(facingMask(true)) && stepTimer > 3) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
        }
    }

    private void handleStepOn() {
        if (Input.wasPressed(16384)) {
            startAction(8);
            selectAction(ActionTable.actions[8][5]);
            return;
        }
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        if (Input.wasPressed(1)) {
            startAction(5);
            // The step jump prefers animation [5][5]. When the action lacks it, [5][0] is used
            // with flag 1073743872, which handleJump later reads to choose [5][1] over [5][3].
            if (!selectAction(ActionTable.actions[5][5])) {
                selectAction(ActionTable.actions[5][0]);
                setFlag(1073743872);
            }
            posY -= 512;
            onInteract(2, this.contact);
            setFlag(1107296256);
            return;
        }
        // Once the step animation ends with forward no longer held, the player goes to idle or
        // skid through returnToIdle.
        if (hasFlag(1140850688) && !Input.isHeld(facingMask(true))) {
            returnToIdle();
        }
        if (ActorSprite.hitWallEdge && Input.isHeld(facingMask(true))) {
            startAction(14);
            // Aligns the player so the offset held in bounds[8] meets the wall edge before the
            // wall-edge action starts.
            posX = ActorSprite.wallEdgeX - (bounds[8] << 8);
            stepWithOffset(ActionTable.actions[14][0], 8, -1);
        }
    }

    private void handleLedgeHang() {
        if (Input.wasPressed(1)) {
            startAction(12);
            selectAction(ActionTable.actions[12][0]);
            setFlag(1107296256);
            return;
        }
        if (Input.wasPressed(2)) {
            startAction(6);
            // Dropping from the ledge also clears horizontal speed, so the player falls straight
            // down.
            stepWithOffset(ActionTable.actions[6][0], 8, 1);
            velX = 0;
            return;
        }
        if (hasFlag(1140850688)) {
            selectAction(ActionTable.actions[13][0]);
            return;
        }
        if (actionId == ActionTable.actions[13][1]) {
            // Hang animation [13][1] lets go on its own after 30 ticks.
            if (stepTimer >= 30) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], 8, 1);
                velX = 0;
            }
        } else if (actionId == ActionTable.actions[13][2] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[13][0]);
        }
    }

    private void handleStrike() {
        // The strike runs each tick, and strikeTargets itself acts only on hit frames.
        strikeTargets();
        if (hasFlag(1140850688)) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
            clearFlag(1073807360);
        }
    }

    private void handleAttack() {
        // At tick 9 of the special attack [8][7], a cue plays and a 10-tick world effect of kind 2
        // starts.
        if (actionId == ActionTable.actions[8][7] && stepTimer == 9) {
            GameWorld.playCue(14);
            GameWorld.effectKind = 2;
            GameWorld.effectTime = 10;
            GameWorld.effectActive = true;
        }
        // An attack finished in mid-air becomes a fall.
        if (!ActorSprite.hitGround && hasFlag(1140850688)) {
            startAction(6);
            clearFlag(1090519040);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        strikeTargets();
        if (hasFlag(1140850688)) {
            // At the end of an attack animation, a recorded combo press chains to the next combo
            // action; otherwise the player returns to idle. The hit flag 1073807360 is cleared
            // either way.
            if (!fireCombo()) {
                startAction(0);
                selectAction(ActionTable.actions[0][0]);
            }
            clearFlag(1073807360);
        }
    }

    private void strikeTargets() {
        // Box 2 is the attack box; a zero width or height means this frame has none.
        copyBoxTo(2, ActorSprite.scratchBoxA);
        if (ActorSprite.scratchBoxA[0] == ActorSprite.scratchBoxA[2] || ActorSprite.scratchBoxA[1] == ActorSprite.scratchBoxA[3]) {
            return;
        }
        Sprite sprite = GameWorld.sprites[animationId];
        if (!sprite.isHitFrame(actionId, sequenceIndex)) {
            return;
        }
        int damage = sprite.getDamage(actionId, sequenceIndex);
        // Damage value 15 is raised to 1000.
        if (damage == 15) {
            damage = 1000;
        }
        if (updateMode == 0) {
            // In single-target mode, flag -2147483647 (the flag paint passes to draw) picks
            // grabTarget, otherwise secondaryTarget is used.
            ActorSprite target = hasFlag(-2147483647) ? grabTarget : secondaryTarget;
            if (lastSequence != sequenceIndex && target.hasFlag(1074790400)) {
                if (strike(target, damage)) {
                    target.copyBoxTo(1, ActorSprite.scratchBoxA);
                    // The effect spawns 10 px above the middle of the target's box 1: (top +
                    // bottom - 20) << 7 halves the sum into fixed point, so top 10 and bottom 50
                    // give y 20 px.
                    ActorSprite effect = ActorSprite.spawn(4, 25, target.posX, ActorSprite.scratchBoxA[3] + ActorSprite.scratchBoxA[1] - 20 << 7, target.facingSign() == -1);
                    effect.kindIndex = 100;
                    setFlag(1073807360);
                } else {
                    clearFlag(1073807360);
                }
            }
            if (hasFlag(1073807360)) {
                knockBack(target);
                return;
            }
            return;
        }
        int index = GameWorld.firstSlot;
        // A new sequence index starts a fresh strike window, so the hit flag from the last frame
        // is cleared.
        if (lastSequence != sequenceIndex) {
            clearFlag(1073807360);
        }
        // Walks the active actor slots linked through GameWorld.nextSlot, ending at -1.
        for (; index != -1; index = GameWorld.nextSlot[index]) {
            ActorSprite actor = GameWorld.actors[index];
            // Skips actors whose class lacks bit 1 in classFlags, dead actors, and actors without
            // flag -2147483640.
            if ((GameWorld.classFlags[actor.classId] & 1) == 0 || actor.timers[0] <= 0 || !actor.hasFlag(-2147483640)) {
                continue;
            }
            // Each actor is struck only once per sequence index; lastSequence stores the index
            // once something is hit.
            if (lastSequence != sequenceIndex) {
                if (!strike(actor, damage)) {
                    continue;
                }
                if (actor.timers[0] <= 0) {
                    // Killing blows are counted in GameWorld.killCounts[3].
                    GameWorld.killCounts[3]++;
                }
                actor.copyBoxTo(1, ActorSprite.scratchBoxA);
                actor.faceTowards(this);
                setFlag(1073807360);
                actor.setFlag(1082130432);
                if (actor.hasFlag(1082130432)) {
                    knockBack(actor);
                }
                continue;
            }
            // An actor not struck on this pass has flag 1082130432 cleared.
            actor.clearFlag(1082130432);
        }
        // Recording the sequence index after a hit stops the same frame from striking again on
        // later ticks.
        if (hasFlag(1073807360)) {
            lastSequence = sequenceIndex;
        }
    }

    private void handleLedgeClimb() {
        // [12][1] lowers onto a ledge and ends hanging (action 13); [12][0] climbs up and ends
        // standing.
        if (actionId == ActionTable.actions[12][1]) {
            if (hasFlag(1140850688)) {
                startAction(13);
                setFacing(facingSign());
                selectAction(ActionTable.actions[13][0]);
            }
        } else if (actionId == ActionTable.actions[12][0] && hasFlag(1140850688)) {
            returnToIdle();
        }
    }

    private void handleJump() {
        // Rails, climb spots, vehicles, ropes, ladders, ledges and wall vaults take priority over
        // the airborne animation logic.
        if (tryStartAction()) {
            return;
        }
        if (Input.wasPressed(facingMask(false))) {
            mirror();
        }
        // Left or right pressed in mid-air sets velX to 2048 (8 px per tick) in that direction.
        if (Input.wasPressed(4)) {
            velX = -2048;
        }
        if (Input.wasPressed(8)) {
            velX = 2048;
        }
        // A ledge is grabbed only while velY stays below Screen.rows << 9; a ledge just left must
        // wait 5 ticks before it can be grabbed again.
        if (ActorSprite.hitLedge && (previousAction != 13 || stepTimer > 5) && velY < Screen.rows << 9) {
            posX = ActorSprite.ledgeX;
            posY = ActorSprite.ledgeY;
            startAction(13);
            selectAction(ActionTable.actions[13][0]);
            return;
        }
        // Holding up or the side key from oppositeFacingMask against a slide surface starts the
        // wall run, but only while velY is not positive.
        if (ActorSprite.hitSlide && Input.isHeld(1 | oppositeFacingMask(true)) && velY <= 0) {
            startAction(15);
            selectAction(ActionTable.actions[15][0]);
            clearFlag(1107296256);
        }
        // Each jump animation chain advances on flag 1140850688: [5][0] goes to [5][1] then
        // [5][2], or to [5][3] then [5][4]; [5][8] goes to [5][9] then [5][10].
        if (actionId == ActionTable.actions[5][0]) {
            if (hasFlag(1140850688)) {
                if (hasFlag(1073743872)) {
                    selectAction(ActionTable.actions[5][1]);
                } else {
                    selectAction(ActionTable.actions[5][3]);
                }
            }
        } else if (actionId == ActionTable.actions[5][1]) {
            if (hasFlag(1140850688)) {
                clearFlag(1090519040);
                selectAction(ActionTable.actions[5][2]);
            }
        } else if (actionId == ActionTable.actions[5][3]) {
            if (hasFlag(1140850688)) {
                clearFlag(1090519040);
                selectAction(ActionTable.actions[5][4]);
            }
        } else if (actionId != ActionTable.actions[5][4] && actionId != ActionTable.actions[5][11]) {
            if (actionId == ActionTable.actions[5][8]) {
                if (hasFlag(1140850688)) {
                    selectAction(ActionTable.actions[5][9]);
                }
            } else if (actionId == ActionTable.actions[5][9]) {
                if (hasFlag(1140850688)) {
                    clearFlag(1090519040);
                    selectAction(ActionTable.actions[5][10]);
                }
            } else if (actionId == ActionTable.actions[5][10] && ActorSprite.hitGround) {
                startAction(7);
                selectAction(ActionTable.actions[7][0]);
            }
        } else if (ActorSprite.hitGround) {
            startAction(7);
            selectAction(ActionTable.actions[7][0]);
        }
        // The step-jump chain [5][5], [5][6], [5][7] lands with animation [7][1].
        if (actionId == ActionTable.actions[5][5]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[5][6]);
                return;
            }
        } else if (actionId == ActionTable.actions[5][6]) {
            if (hasFlag(1140850688)) {
                clearFlag(1090519040);
                selectAction(ActionTable.actions[5][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[5][7] && ActorSprite.hitGround) {
            startAction(7);
            selectAction(ActionTable.actions[7][1]);
        }
    }

    private void handleFall() {
        // Grabbing a climb wall places the player so the top of the body box is at ledgeY.
        // stateData[0] = 1 makes handleClimbWall treat its first tick as finished.
        if (ActorSprite.hitClimbWall) {
            startAction(28);
            setFlag(1342177280);
            stateData[0] = 1;
            selectAction(ActionTable.actions[28][0]);
            posX = ActorSprite.ledgeX;
            posY = ActorSprite.ledgeY - (bounds[3] - bounds[1] << 8);
            return;
        }
        // A zero vertical speed is forced to 8 px per tick downward so the fall makes progress.
        if (velY == 0) {
            velY = 2048;
        }
        if (tryStartAction()) {
            return;
        }
        if (ActorSprite.hitGround) {
            // A landing right after the side dodge crouches instead of playing the landing action.
            if (pendingAttack) {
                startAction(4);
                selectAction(ActionTable.actions[4][1]);
                pendingAttack = false;
                return;
            }
            startAction(7);
            selectAction(ActionTable.actions[7][0]);
        }
    }

    private void handleHide() {
        // Being hidden is renewed every tick, and takeHit checks it.
        suspended = true;
        if (actionId == ActionTable.actions[36][0]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[36][1]);
                return;
            }
        } else if (actionId == ActionTable.actions[36][1]) {
            // Down pressed or held leaves the hiding place through [36][3]; an attack press ends
            // the tick with no change.
            if (Input.wasPressed(2) || Input.isHeld(2)) {
                selectAction(ActionTable.actions[36][3]);
                return;
            }
            if (Input.wasPressed(16384)) {
                return;
            }
        } else if (actionId == ActionTable.actions[36][2]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[36][1]);
                return;
            }
        } else if (actionId == ActionTable.actions[36][3] && hasFlag(1140850688)) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
        }
    }

    private void handleLanding() {
        // A drop of more than 49152 units (192 px) since fallStartY removes all health and
        // restarts the level.
        if (posY - fallStartY > 49152) {
            takeHit(timers[0]);
            GameWorld.restartLevel();
        }
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        if (hasFlag(1140850688)) {
            returnToIdle();
        }
    }

    private void handleWade() {
        // The wading intro [34][0] moves on to [34][1] when it finishes.
        if (actionId == ActionTable.actions[34][0] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[34][1]);
        }
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        if (!Input.wasPressed(facingMask(false)) && !Input.isHeld(facingMask(false))) {
            // Up starts a water leap only over water; otherwise it returns to idle.
            if (Input.wasPressed(1) && ActorSprite.hitWater) {
                startAction(35);
                selectAction(ActionTable.actions[35][0]);
                setFlag(1107296256);
                return;
            }
            if (Input.wasPressed(1)) {
                startAction(0);
                selectAction(ActionTable.actions[0][0]);
                return;
            }
            // Forward starts a run only when nothing solid is in the way.
            if (!Input.isHeld(facingMask(true)) && !Input.wasPressed(facingMask(true)) || ActorSprite.hitSolid) {
                return;
            }
            startAction(1);
            selectAction(ActionTable.actions[1][0]);
            clearFlag(1107296256);
            return;
        }
        mirror();
    }

    private void handleWaterLeap() {
        strikeTargets();
        // The leap keeps hit immunity until its animation ends and the player is back in idle.
        cycleCounter = 1;
        if (actionId == ActionTable.actions[35][0] && hasFlag(1140850688)) {
            startAction(0);
            stepWithOffset(ActionTable.actions[0][0], 8, -1);
            cycleCounter = 0;
        }
    }

    private void handleRide() {
        if (actionId == ActionTable.actions[45][0] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[45][1]);
        }
        // In scene 11, the ride either plays cue 8 while exitPending is true, or puts the player
        // back at the saved position, sets switches, refreshes the camera, unpauses the world and
        // locks the camera.
        if (GameWorld.sceneId == 11) {
            if (exitPending) {
                GameWorld.playCue(8);
            } else {
                selectAction(ActionTable.actions[45][2]);
                GameWorld.setSwitch(1, 8);
                GameWorld.setSwitch(0, 3);
                GameWorld.setSwitch(1, 2);
                posX = savedX;
                posY = savedY;
                updateBoxes();
                updateCamera();
                GameWorld.setPaused(false);
                GameWorld.cameraLocked = true;
            }
        }
        // When the exit animation [45][2] ends, switches 8 and 9 are set to 0 and the player goes
        // to idle.
        if (actionId == ActionTable.actions[45][2] && hasFlag(1140850688)) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
            GameWorld.setSwitch(0, 8);
            GameWorld.setSwitch(0, 9);
        }
    }

    private void handleHurt() {
        if (hasFlag(1140850688)) {
            // After the hurt animation, the player returns to idle or crouch when that was the
            // previous action; otherwise returnToIdle decides.
            clearFlag(1509949440);
            if (previousAction == 0) {
                startAction(previousAction);
                selectAction(ActionTable.actions[0][0]);
                return;
            }
            if (previousAction == 4) {
                startAction(previousAction);
                selectAction(ActionTable.actions[4][0]);
                return;
            }
            returnToIdle();
        }
    }

    private void handleFinish() {
        if (actionId == ActionTable.actions[46][0] && hasFlag(1140850688)) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
        }
    }

    private void handleDeath() {
        // [11][0] goes to [11][1]. While [11][1] has flag 1140850688, every tick plays cue 15 and
        // sets effectLevel to 3.
        if (actionId == ActionTable.actions[11][0]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[11][1]);
                return;
            }
        } else if (hasFlag(1140850688)) {
            GameWorld.playCue(15);
            GameWorld.effectLevel = 3;
        }
    }

    private void handleSkid() {
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        if (hasFlag(1140850688)) {
            startAction(0);
            selectAction(ActionTable.actions[0][0]);
        }
    }

    private void handleLadder() {
        // A ledge within reach with up pressed or held climbs off the ladder.
        if (ActorSprite.hitLedge && (Input.wasPressed(1) || Input.isHeld(1))) {
            posX = ActorSprite.ledgeX;
            posY = ActorSprite.ledgeY;
            startAction(12);
            selectAction(ActionTable.actions[12][0]);
            setFlag(1107296256);
        }
        if (actionId == ActionTable.actions[23][0] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[23][1]);
        }
        if (actionId == ActionTable.actions[23][1]) {
            if (Input.wasPressed(1)) {
                selectAction(ActionTable.actions[23][2]);
            }
            if (Input.wasPressed(2)) {
                selectAction(ActionTable.actions[23][3]);
                return;
            }
        } else if (actionId == ActionTable.actions[23][2]) {
            if (!Input.isHeld(1)) {
                selectAction(ActionTable.actions[23][1]);
                return;
            }
            copyBoxTo(1, ActorSprite.scratchBoxA);
            // Climbing stops when the top of box 1 rises above ladderTop, so the player cannot
            // leave the top of the ladder.
            if (ActorSprite.scratchBoxA[3] < ladderTop) {
                velY = 0;
                return;
            }
        } else if (actionId == ActionTable.actions[23][3]) {
            if (!Input.isHeld(2)) {
                selectAction(ActionTable.actions[23][1]);
            }
            copyBoxTo(1, ActorSprite.scratchBoxA);
            // Climbing down past ladderBottom lets go into a fall.
            if (ActorSprite.scratchBoxA[3] > ladderBottom) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
            }
        }
    }

    private void handleWallEdge() {
        // A ladder found while on the wall edge is joined at its bottom when the player is no more
        // than 10 px below it; a ladder just left must wait 10 ticks.
        if (onLadder && (previousAction != 23 || stepTimer > 10) && posY <= ladderBottom + 10 << 8) {
            posY = ladderBottom << 8;
            setFacing(ladderFacing);
            // Facing -1 places the player 1 px to the right of ladderX.
            posX = ladderX + ((facingSign() == -1 ? 1 : 0) << 8);
            stepWithOffset(ActionTable.actions[23][0], -1, 3);
            startAction(23);
            clearFlag(1107296256);
            setFacing(ladderFacing);
        }
        if (actionId == ActionTable.actions[14][0]) {
            if (Input.wasPressed(1)) {
                selectAction(ActionTable.actions[14][2]);
                return;
            }
            if (ActorSprite.hitLedge) {
                posX = ActorSprite.ledgeX;
                posY = ActorSprite.ledgeY;
                startAction(13);
                selectAction(ActionTable.actions[13][0]);
                return;
            }
            // Releasing forward or finishing the hold animation starts the slide [14][1].
            if (!Input.isHeld(facingMask(true)) || hasFlag(1140850688)) {
                setFlag(1107296256);
                selectAction(ActionTable.actions[14][1]);
                return;
            }
        } else if (actionId == ActionTable.actions[14][1]) {
            if (Input.wasPressed(1)) {
                selectAction(ActionTable.actions[14][2]);
                return;
            }
            if (ActorSprite.hitGround) {
                startAction(7);
                stepWithOffset(ActionTable.actions[7][0], 8, -1);
                return;
            }
        } else if (actionId == ActionTable.actions[14][2] && hasFlag(1140850688)) {
            // The wall jump ends in jump animation [5][1] facing away from the wall.
            startAction(5);
            stepWithOffset(ActionTable.actions[5][1], 8, -1);
            mirror();
        }
    }

    private void handleWallRun() {
        // The wall run ends as soon as the slide surface is lost, a ceiling or ground ahead is
        // hit, or the keys are released.
        if (!ActorSprite.hitSlide || ActorSprite.hitCeiling || ActorSprite.hitGroundAhead || !Input.isHeld(1 | oppositeFacingMask(true))) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
        }
    }

    private void handleHangRail() {
        readBox(1, ActorSprite.scratchBoxA);
        // Clamps so box 1 stays within minX..maxX after this tick's velX: with minX 25600 (100 px)
        // and a left box edge of -6, posX stops at 106 px.
        if (posX + velX + (ActorSprite.scratchBoxA[0] << 8) < minX) {
            posX = minX - (ActorSprite.scratchBoxA[0] << 8);
            velX = 0;
        } else if (posX + velX + (ActorSprite.scratchBoxA[2] << 8) > maxX) {
            posX = maxX - (ActorSprite.scratchBoxA[2] << 8);
            velX = 0;
        }
        // The rail height is pinned to homeY2 every tick.
        posY = homeY2;
        if (hasFlag(1140850688)) {
            selectAction(ActionTable.actions[19][1]);
        }
        if (actionId == ActionTable.actions[19][1]) {
            if (Input.wasPressed(facingMask(true)) || Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[19][0]);
                return;
            }
            if (Input.wasPressed(facingMask(false)) || Input.isHeld(facingMask(false))) {
                mirror();
                selectAction(ActionTable.actions[19][0]);
                return;
            }
            if (Input.wasPressed(16384)) {
                selectAction(ActionTable.actions[19][3]);
                return;
            }
            // Down, or the rail trigger no longer present this tick, drops the player into a fall.
            if (Input.wasPressed(2) || !triggered) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
        } else if (actionId == ActionTable.actions[19][0]) {
            if (!Input.isHeld(facingMask(true)) && !Input.isHeld(facingMask(false))) {
                selectAction(ActionTable.actions[19][1]);
                return;
            }
            if (Input.wasPressed(16384)) {
                selectAction(ActionTable.actions[19][3]);
                return;
            }
        } else if (actionId == ActionTable.actions[19][3]) {
            // The rail attack [19][3] strikes each tick until it ends, then returns to hanging.
            strikeTargets();
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[19][1]);
                return;
            }
        } else if (actionId == ActionTable.actions[19][2] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[19][1]);
        }
    }

    private void handleClimbSpot() {
        strikeTargets();
        if (Input.wasPressed(1)) {
            startAction(5);
            stepWithOffset(ActionTable.actions[5][1], 0, 1);
            setFlag(1107296256);
            return;
        }
        // A solid hit or a zone of kind 4 knocks the player off the climb spot.
        if (ActorSprite.hitSolid || actionType == 4) {
            startAction(6);
            stepWithOffset(ActionTable.actions[6][0], 8, 3);
        }
    }

    private void handleVehicle() {
        // Vehicle ticks advance stepTimer by an extra speedScale on top of the increment in
        // updateState.
        stepTimer += speedScale();
        if (actionId == ActionTable.actions[30][4]) {
            // Releasing up under open space moves to [30][5], refreshes the view and resets the
            // height to homeY2.
            if (Input.wasReleased(1) && !ActorSprite.hitCeiling) {
                selectAction(ActionTable.actions[30][5]);
                GameWorld.refreshView();
                posY = homeY2;
                return;
            }
            // When GameWorld reports the sequence finished, the player falls off.
            if (GameWorld.isFinished()) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
        } else if (actionId == ActionTable.actions[30][5]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[30][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][0]) {
            if (Input.wasPressed(facingMask(true)) || Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[30][1]);
                return;
            }
            if (Input.wasPressed(facingMask(false))) {
                mirror();
                return;
            }
            // In [30][0], down or loss of the vehicle trigger makes the player fall off.
            if (Input.wasPressed(2) || !triggered) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
        } else if (actionId == ActionTable.actions[30][1]) {
            if (!triggered) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
            if (!Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[30][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][6]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[30][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][7]) {
            if (Input.wasPressed(facingMask(true)) || Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[30][8]);
                return;
            }
            if (Input.wasPressed(facingMask(false))) {
                mirror();
                return;
            }
            // Down in [30][7] plays [30][9] and moves the player 1 px below homeY2.
            if (Input.wasPressed(2) || Input.isHeld(2)) {
                selectAction(ActionTable.actions[30][9]);
                posY = homeY2 + 256;
                return;
            }
            if (Input.wasPressed(1)) {
                startAction(5);
                selectAction(ActionTable.actions[5][0]);
                setFlag(1107296256);
                return;
            }
        } else if (actionId == ActionTable.actions[30][8]) {
            // Reaching the centre marker hands control back to a normal run.
            if (ActorSprite.hitCenter) {
                startAction(1);
                selectAction(ActionTable.actions[1][0]);
                clearFlag(1107296256);
                return;
            }
            if (!triggered) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
            if (!Input.isHeld(facingMask(true))) {
                selectAction(ActionTable.actions[30][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][2]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[30][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][9]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[30][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][10]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[30][7]);
                return;
            }
        } else if (actionId == ActionTable.actions[30][3] && hasFlag(1140850688)) {
            selectAction(ActionTable.actions[30][0]);
        }
    }

    private void handleSwinging() {
        // A directional pose returns to [24][0] once its animation ends and its key is no longer
        // held.
        if (hasFlag(1140850688) && (actionId == ActionTable.actions[24][1] && !Input.isHeld(4) || actionId == ActionTable.actions[24][2] && !Input.isHeld(8) || actionId == ActionTable.actions[24][4] && !Input.isHeld(2) || actionId == ActionTable.actions[24][3] && !Input.isHeld(1))) {
            selectAction(ActionTable.actions[24][0]);
        }
        // Attack leaves the rope as a jump and restores the moveFlags bits that startAction
        // changed for action 24.
        if (Input.wasPressed(16384)) {
            startAction(5);
            stepWithOffset(ActionTable.actions[5][1], 0, 1);
            setFlag(1107296256);
            moveFlags |= 0x1000000;
            moveFlags &= ~0x40;
            return;
        }
        // Steering up shortens the rope 2 px per tick, down to a minimum length of 5 px.
        if (canSteer && (Input.wasPressed(1) || Input.isHeld(1))) {
            steerDepth -= 2;
            if (steerDepth < 5) {
                steerDepth = 5;
            }
            if (actionId != ActionTable.actions[24][3]) {
                selectAction(ActionTable.actions[24][3]);
                clearFlag(1107296256);
            }
        }
        // Steering down lengthens the rope 5 px per tick and lets go once steerDepth reaches
        // maxDepth.
        if (canSteer && (Input.wasPressed(2) || Input.isHeld(2))) {
            steerDepth += 5;
            if (actionId != ActionTable.actions[24][4]) {
                selectAction(ActionTable.actions[24][4]);
                clearFlag(1107296256);
            }
            if (steerDepth >= maxDepth) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 3);
                moveFlags |= 0x1000000;
                moveFlags &= ~0x40;
                return;
            }
        }
        // Each side key gives one push per half-swing: canSwingLeft and canSwingRight are cleared
        // here and set again by updateSwing when the swing reverses.
        if (Input.isHeld(4) && canSwingLeft) {
            if (actionId != ActionTable.actions[24][1]) {
                selectAction(ActionTable.actions[24][1]);
                setFlag(1107296256);
            }
            // From rest, a push starts the swing at speed ±8, with acceleration set against the
            // motion.
            if (swingRest) {
                swingSpeed = 8;
                swingRest = false;
                swingDirection = true;
                swingTurned = false;
                swingAccel = -swingMaxAccel;
            } else if (swingSpeed <= 0) {
                // A push with the current motion grows the speed by half its size; a push against
                // it changes the speed by 4.
                swingSpeed += -Math.abs(swingSpeed / 2);
            } else {
                swingSpeed += 4;
            }
            canSwingLeft = false;
        }
        if (Input.isHeld(8) && canSwingRight) {
            if (actionId != ActionTable.actions[24][2]) {
                selectAction(ActionTable.actions[24][2]);
                setFlag(1107296256);
            }
            if (swingRest) {
                swingSpeed = -8;
                swingRest = false;
                swingDirection = false;
                swingTurned = false;
                swingAccel = swingMaxAccel;
            } else if (swingSpeed >= 0) {
                swingSpeed += Math.abs(swingSpeed / 2);
            } else {
                swingSpeed -= 4;
            }
            canSwingRight = false;
        }
        updateSwing();
        // The swing angle and rope length are turned into an offset from the anchor, which
        // replaces the position given by physics.
        int offsetX = Geometry.rotateX(steerDepth << 8, swingAngle);
        int offsetY = Geometry.rotateY(steerDepth << 8, swingAngle);
        posX = anchorX + offsetX;
        posY = anchorY + offsetY;
    }

    public final void updateSwing() {
        if (swingRest) {
            return;
        }
        // The swing reverses once the speed stops opposing swingDirection: the speed is zeroed,
        // swingTurned is set and both pushes become available again.
        if (!swingDirection && swingSpeed >= 0 || swingDirection && swingSpeed <= 0) {
            swingDirection = !swingDirection;
            swingSpeed = 0;
            swingTurned = true;
            canSwingRight = true;
            canSwingLeft = true;
        } else if ((swingDirection && swingAngle >= 64 || !swingDirection && swingAngle <= 64) && swingTurned) {
            if (Math.abs(swingSpeed) <= 2) {
                swingRest = true;
                swingSpeed = 0;
                if (pendingAction == 24) {
                    posX = anchorX;
                }
                canSwingRight = true;
                canSwingLeft = true;
                return;
            }
            swingAccel = -swingAccel;
            swingTurned = false;
            swingAngle = 64;
        }
        swingSpeed += swingAccel;
        // The speed is capped at maxSwingSpeed (15 by default) in either direction.
        if (Math.abs(swingSpeed) >= maxSwingSpeed) {
            swingSpeed = swingSpeed > 0 ? maxSwingSpeed : -maxSwingSpeed;
        }
        swingAngle += swingSpeed;
        // The angle is clamped to 0..128.
        if (swingAngle < 0) {
            swingAngle = 0;
            return;
        }
        if (swingAngle > 128) {
            swingAngle = 128;
        }
    }

    private boolean tryStartAction() {
        // Whenever triggered is set, this returns true, even during the grace ticks when no action
        // starts, so the caller skips its airborne logic for that tick.
        if (triggered) {
            // Every branch waits 3 ticks (5 for vehicles) before entering the action it has just
            // left, so leaving a zone does not re-catch the player at once.
            if (actionType == 0 && (previousAction != 19 || stepTimer > 3)) {
                posY = homeY2;
                if (posX < minX) {
                    posX = minX;
                } else if (posX > maxX) {
                    posX = maxX;
                }
                startAction(19);
                selectAction(ActionTable.actions[19][1]);
            } else if (actionType == 2 && (previousAction != 20 || stepTimer > 3)) {
                posX = homeX2;
                posY = homeY2;
                setFacing(spawnDirection);
                startAction(20);
                selectAction(ActionTable.actions[20][0]);
            } else if (actionType == 1 && (previousAction != 18 || stepTimer > 3)) {
                posX = homeX2;
                startAction(18);
                stepWithOffset(ActionTable.actions[18][1], -1, 1);
                if (posY < floorY) {
                    posY = floorY;
                }
            } else if (actionType == 3 && (previousAction != 30 || stepTimer > 5)) {
                // The vehicle is boarded 1 px below homeY2. When velY minus accelY is not
                // negative, the [30][4] start is used and an effect spawns 30 px to the left.
                posY = homeY2 + 256;
                startAction(30);
                if (posX < minX) {
                    posX = minX;
                } else if (posX > maxX) {
                    posX = maxX;
                }
                if (velY - accelY >= 0) {
                    selectAction(ActionTable.actions[30][4]);
                    GameWorld.spawnEffect(false, (posX >> 8) - 30, posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
                } else {
                    selectAction(ActionTable.actions[30][0]);
                }
            }
            clearFlag(1107296256);
            return true;
        }
        if (swingReady && (previousAction != 24 || stepTimer > 5)) {
            stepWithOffset(ActionTable.actions[24][0], -1, 1);
            startAction(24);
            clearFlag(1107296256);
            return true;
        }
        if (onLadder && (previousAction != 23 || stepTimer > 10)) {
            // A falling player snaps to the nearer ladder end: y 50, top 40 and bottom 100 give
            // distances 10 and 50, so the top is used. Otherwise the bottom is used.
            if (velY > 0 && Math.abs((posY >> 8) - ladderBottom) > Math.abs((posY >> 8) - ladderTop)) {
                posY = ladderTop << 8;
            } else {
                posY = ladderBottom << 8;
            }
            setFacing(ladderFacing);
            posX = ladderX + ((facingSign() == -1 ? 1 : 0) << 8);
            stepWithOffset(ActionTable.actions[23][0], -1, 3);
            startAction(23);
            clearFlag(1107296256);
            return true;
        }
        if (ActorSprite.hitLedge && (previousAction != 13 || stepTimer > 5)) {
            posX = ActorSprite.ledgeX;
            posY = ActorSprite.ledgeY;
            startAction(13);
            selectAction(ActionTable.actions[13][0]);
            return true;
        }
        // A solid hit always stops horizontal motion; with up pressed, or flag 1074003968, and a
        // ground edge present, it becomes a vault.
        if (ActorSprite.hitSolid) {
            velX = 0;
            if ((Input.wasPressed(1) || hasFlag(1074003968)) && ActorSprite.hitGroundEdge) {
                startAction(16);
                selectAction(ActionTable.actions[16][0]);
                // Animation 32 is passed as a literal id here, not through ActionTable.
                stepWithOffset(32, 8, -1);
                // A vault started by pressing up moves the player 8 px (2048) further along the
                // facing.
                if (Input.wasPressed(1)) {
                    if (facingSign() == 1) {
                        posX += 2048;
                    } else {
                        posX -= 2048;
                    }
                }
                return true;
            }
        }
        // Rising into a ceiling cancels the upward speed.
        if (ActorSprite.hitCeiling && velY < 0) {
            velY = 0;
        }
        return false;
    }

    private void handleVault() {
        // The vault ends as jump animation [5][1], mirrored.
        if (actionId == ActionTable.actions[16][0] && hasFlag(1140850688)) {
            startAction(5);
            stepWithOffset(ActionTable.actions[5][1], 8, -1);
            mirror();
        }
    }

    private void handleCrate() {
        if (!ActorSprite.hitGround) {
            startAction(6);
            selectAction(ActionTable.actions[6][0]);
            return;
        }
        // [26][1] (grabbed) and [26][0] (pushing) both map side keys to moves. A key leading away
        // from the crate pulls ([26][2]); a key toward it pushes ([26][3]), unless hitBehind is
        // set.
        if (actionId == ActionTable.actions[26][1]) {
            if (Input.isHeld(4) || Input.isHeld(8)) {
                boolean isLeft = Input.isHeld(4);
                if (isLeft && posX > contact.posX || !isLeft && posX < contact.posX) {
                    selectAction(ActionTable.actions[26][2]);
                } else {
                    if (!isNotBlocked()) {
                        return;
                    }
                    selectAction(ActionTable.actions[26][3]);
                }
                followBox();
                return;
            }
            // Attack or down releases the crate, stops it and moves the player 4 px away: left
            // when flag -2147483647 is set, right otherwise.
            if (Input.wasPressed(16384) || Input.wasPressed(2)) {
                contact.velX = 0;
                posX += hasFlag(-2147483647) ? -1024 : 1024;
                startAction(0);
                selectAction(ActionTable.actions[0][0]);
                return;
            }
            if (Input.isHeld(1) && canVaultCrate()) {
                posX = ActorSprite.vaultX;
                posY = ActorSprite.vaultY;
                startAction(27);
                setFlag(1107296256);
                selectAction(ActionTable.actions[27][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[26][0]) {
            if (Input.isHeld(4) || Input.isHeld(8)) {
                boolean isLeft = Input.isHeld(4);
                if (isLeft && posX > contact.posX || !isLeft && posX < contact.posX) {
                    selectAction(ActionTable.actions[26][2]);
                } else {
                    if (!isNotBlocked()) {
                        return;
                    }
                    selectAction(ActionTable.actions[26][3]);
                }
                followBox();
                return;
            }
            if (Input.isHeld(1) && canVaultCrate()) {
                posX = ActorSprite.vaultX;
                posY = ActorSprite.vaultY;
                startAction(27);
                setFlag(1107296256);
                selectAction(ActionTable.actions[27][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[26][2]) {
            followBox();
            // Pulling returns to [26][0] when the player stops or the pull key for the facing is
            // released.
            if (contact != null && (velX == 0 || actionId == ActionTable.actions[26][2] && (facingSign() == -1 && !Input.isHeld(4) || facingSign() == 1 && !Input.isHeld(8)))) {
                selectAction(ActionTable.actions[26][0]);
                contact.velX = 0;
                return;
            }
        } else if (actionId == ActionTable.actions[26][3] && (facingSign() == 1 && !Input.isHeld(4) || facingSign() == -1 && !Input.isHeld(8) || !isNotBlocked())) {
            selectAction(ActionTable.actions[26][1]);
            contact.velX = 0;
        }
    }

    private void handleCrateVault() {
        // After the crate vault animation, the contact is checked and the player stands on the
        // crate in idle.
        if (actionId == ActionTable.actions[27][0] && hasFlag(1140850688)) {
            clearFlag(1107296256);
            checkContact();
            startAction(0);
            stepWithOffset(ActionTable.actions[0][0], 8, 3);
            clearFlag(1107296256);
        }
    }

    private void handleClimbWall() {
        if (actionId == ActionTable.actions[28][0]) {
            // Each direction counts when the key is either held or just pressed.
            boolean up = Input.isHeld(1) | Input.wasPressed(1);
            boolean down = Input.isHeld(2) | Input.wasPressed(2);
            boolean left = Input.isHeld(4) | Input.wasPressed(4);
            boolean right = Input.isHeld(8) | Input.wasPressed(8);
            // Climbing up past the top of the wall aligns the player to the last pixel row of the
            // tile: box top 37 gives 37 / 16 * 16 + 15 = 47, so posY 47 << 8.
            if (velY < 0 && !ActorSprite.hitClimbWall && !ActorSprite.hitCeiling) {
                copyBoxTo(1, ActorSprite.scratchBoxA);
                posY = ActorSprite.scratchBoxA[1] / 16 * 16 + 16 - 1 << 8;
                clearFlag(1241513984);
                selectAction(ActionTable.actions[28][2]);
                return;
            }
            // Reaching the ground while climbing down is treated as a down step with a finished
            // animation, so the step-off branch below runs this tick.
            if (velY > 0 && ActorSprite.hitGround) {
                down = true;
                setFlag(1140850688);
            } else if (velY > 0 && !ActorSprite.hitClimbWall) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
            }
            clearFlag(1342177280);
            // Releasing down starts the sliding attack [28][4].
            if (Input.wasReleased(2)) {
                clearFlag(1509949440);
                selectAction(ActionTable.actions[28][4]);
                return;
            }
            if (Input.wasPressed(16384)) {
                readBox(1, ActorSprite.scratchBoxA);
                ActorSprite actor;
                // The wall attack starts only when findNearest returns a living actor.
                if ((actor = findNearest(-1, 1, 20, 0, -1)) != null && actor.timers[0] > 0) {
                    selectAction(ActionTable.actions[28][3]);
                }
            }
            // stateData[0] = 1 marks a fresh grab, so the first tick acts as if the animation had
            // finished and movement can begin at once.
            if (stateData[0] == 1) {
                setFlag(1140850688);
                stateData[0] = 0;
            }
            // Movement changes wait for the current climb cycle to end.
            if (!hasFlag(1140850688)) {
                return;
            }
            if (up && velY <= 0 || down && velY >= 0) {
                if (!up || !ActorSprite.hitCeiling) {
                    // Each step restarts [28][0] and alternates flag 1207959552 by sequenceIndex,
                    // then moves 4 px per tick (1024) up or down.
                    if (sequenceIndex == 0) {
                        setFlag(1107296256);
                        clearFlag(1207959552);
                        selectAction(ActionTable.actions[28][0]);
                    } else {
                        setFlag(1107296256);
                        setFlag(1207959552);
                        selectAction(ActionTable.actions[28][0]);
                    }
                    velY = up ? -1024 : 1024;
                }
                if (down) {
                    if (ActorSprite.hitGround) {
                        copyBoxTo(1, ActorSprite.scratchBoxA);
                        posY = ActorSprite.scratchBoxA[3] / 16 * 16 + 16 - 1 << 8;
                        clearFlag(1241513984);
                        setFlag(1107296256);
                        selectAction(ActionTable.actions[28][1]);
                        return;
                    }
                } else if (up && !ActorSprite.hitClimbWall && !ActorSprite.hitCeiling) {
                    copyBoxTo(1, ActorSprite.scratchBoxA);
                    posY = ActorSprite.scratchBoxA[1] / 16 * 16 + 16 - 1 << 8;
                    clearFlag(1241513984);
                    selectAction(ActionTable.actions[28][2]);
                    return;
                }
            } else {
                // A side key leaves the wall through the side jump [28][5] toward that side.
                if (left || right) {
                    if (left) {
                        setFacing(-1);
                        clearFlag(1509949440);
                        selectAction(ActionTable.actions[28][5]);
                        return;
                    }
                    clearFlag(1509949440);
                    setFacing(1);
                    selectAction(ActionTable.actions[28][5]);
                    return;
                }
                // With no key held, the animation frame is held and vertical motion stops.
                frameCounter = -1;
                velY = 0;
            }
            return;
        }
        if (actionId == ActionTable.actions[28][1]) {
            if (hasFlag(1140850688)) {
                clearFlag(1107296256);
                // The step-off ends in idle unless flag 1207959552 is set, in which case the
                // player goes back onto the wall 1 px more than the box height higher.
                if (!hasFlag(1207959552)) {
                    startAction(0);
                    selectAction(ActionTable.actions[0][0]);
                    return;
                }
                clearFlag(1207959552);
                setFlag(1342177280);
                selectAction(ActionTable.actions[28][0]);
                posY -= bounds[3] + 1 << 8;
                stateData[0] = 1;
                return;
            }
        } else if (actionId == ActionTable.actions[28][2]) {
            if (hasFlag(1207959552)) {
                if (hasFlag(1140850688)) {
                    setFlag(1342177280);
                    stateData[0] = 1;
                    selectAction(ActionTable.actions[28][0]);
                    return;
                }
            } else if (hasFlag(1140850688)) {
                startAction(0);
                selectAction(ActionTable.actions[0][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[28][4]) {
            strikeTargets();
            if (velY > 0 && !ActorSprite.hitClimbWall) {
                startAction(6);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
            }
            if (ActorSprite.hitGround) {
                copyBoxTo(1, ActorSprite.scratchBoxA);
                posY = ActorSprite.scratchBoxA[3] / 16 * 16 + 16 - 1 << 8;
                startAction(0);
                selectAction(ActionTable.actions[0][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[28][5]) {
            // The side jump and its fall animation [5][4] run under action 28, so they are handled
            // here and not in handleJump. tryStartAction lets them catch rails, ropes, ladders and
            // ledges.
            tryStartAction();
            if (hasFlag(1140850688)) {
                // When the side jump ends, the player drops by the box height and falls on in
                // [5][4].
                posY += bounds[3] << 8;
                setFlag(1107296256);
                selectAction(ActionTable.actions[5][4]);
                return;
            }
        } else if (actionId == ActionTable.actions[5][4]) {
            tryStartAction();
            if (hasFlag(1140850688)) {
                startAction(6);
                clearFlag(1090519040);
                stepWithOffset(ActionTable.actions[6][0], -1, 1);
                return;
            }
            if (ActorSprite.hitGround) {
                clearFlag(1107296256);
                startAction(7);
                selectAction(ActionTable.actions[7][0]);
            }
            // Reaching another climb wall during the fall grabs it as handleFall does.
            if (ActorSprite.hitClimbWall) {
                startAction(28);
                setFlag(1342177280);
                stateData[0] = 1;
                selectAction(ActionTable.actions[28][0]);
                posX = ActorSprite.ledgeX;
                posY = ActorSprite.ledgeY - (bounds[3] - bounds[1] << 8);
                return;
            }
        } else if (actionId == ActionTable.actions[28][6]) {
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[28][0]);
                return;
            }
        } else if (actionId == ActionTable.actions[28][3]) {
            strikeTargets();
            if (hasFlag(1140850688)) {
                selectAction(ActionTable.actions[28][0]);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // A negative animationId means nothing is drawn.
        if (animationId < 0) {
            return;
        }
        Sprite spr = GameWorld.sprites[animationId];
        // Positions are 8-bit fixed point, so the shift gives pixels before the camera is
        // subtracted.
        int screenX = (posX >> 8) - GameWorld.cameraX;
        int screenY = (posY >> 8) - GameWorld.cameraY;
        spr.draw(graphics, actionId, sequenceIndex, screenX, screenY, hasFlag(-2147483647));
    }

    private int facingMask(boolean reversed) {
        // Returns key mask 8 or 4 from the facing flag: facingMask(true) is the key that starts a
        // run from idle, and facingMask(false) is the one that turns the player.
        if (reversed ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    private int oppositeFacingMask(boolean reversed) {
        // Returns 64 or 32 from the facing flag; handleInputActions maps 32 to facing -1 and 64 to
        // facing 1.
        if (reversed != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    public final void onInteract(int type, ActorSprite other) {
        switch (type) {
            case 1:
                // A new contact is adopted unless the jump start animation is playing.
                if ((this.contact == null || !this.contact.equals(other)) && actionId != ActionTable.actions[5][0]) {
                    this.contact = other;
                    checkContact();
                }
                if (other != null && isBehind(other)) {
                    // Running or stepping into a crate (terrain flag 16) within 4 px vertically,
                    // with nothing solid or behind, starts pushing. From idle, an attack press
                    // grabs the crate and consumes the input.
                    if (pendingAction != 1 && pendingAction != 2 || !other.hasTerrainFlag(16)) {
                        if (pendingAction == 0 && other.hasTerrainFlag(16) && Input.wasPressed(16384) && Math.abs(posY - other.posY) < 1024) {
                            startAction(26);
                            selectAction(ActionTable.actions[26][1]);
                            followBox();
                            Input.consumeInput();
                            return;
                        }
                        break;
                    }
                    if (Math.abs(posY - other.posY) < 1024 && !ActorSprite.hitSolid && !ActorSprite.hitBehind) {
                        startAction(26);
                        selectAction(ActionTable.actions[26][0]);
                        followBox();
                        return;
                    }
                }
                break;

            case 2:
                // Release: the crate is stopped and forgotten, and a crate action falls back to
                // idle.
                if (this.contact != null && this.contact.equals(other)) {
                    this.contact.velX = 0;
                    this.contact = null;
                    if (pendingAction == 26) {
                        startAction(0);
                        selectAction(ActionTable.actions[0][0]);
                    }
                }
                break;

            case 3:
                if ((this.contact == null || !this.contact.equals(other)) && actionId != ActionTable.actions[5][0]) {
                    this.contact = other;
                    checkContact();
                }
                // A contact with terrain flag 4 records its x position as the vault x.
                if (this.contact != null && this.contact.hasTerrainFlag(4)) {
                    ActorSprite.vaultX = this.contact.posX;
                    return;
                }
                break;

            case 4:
                if (this.contact != null && this.contact.equals(other)) {
                    // Detach: the contact is dropped and physics runs again at once without it.
                    this.contact = null;
                    stepPhysics();
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void followBox() {
        if (contact == null) {
            DebugLog.assertCondition(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        // The crate gets the player's velocity, and the player is snapped flush against it. With
        // the facing flag set, the left edge of the player box meets the right edge of the crate
        // box: crate 100 px, edges 8 and -6 give 114 px.
        contact.velX = velX;
        contact.readBox(1, ActorSprite.scratchBoxA);
        readBox(1, ActorSprite.scratchBoxB);
        if (hasFlag(-2147483647)) {
            if (!ActorSprite.hitSolid || actionId == ActionTable.actions[26][1] || actionId == ActionTable.actions[26][0]) {
                posX = contact.posX + (ActorSprite.scratchBoxA[2] - ActorSprite.scratchBoxB[0] << 8);
                return;
            }
        } else if (!ActorSprite.hitSolid || actionId == ActionTable.actions[26][1] || actionId == ActionTable.actions[26][0]) {
            posX = contact.posX + (ActorSprite.scratchBoxA[0] - ActorSprite.scratchBoxB[2] << 8);
            return;
        }
        // When blocked while moving the crate, the contact is released.
        onInteract(2, contact);
    }

    private static boolean isNotBlocked() {
        if (!ActorSprite.hitBehind) {
            return true;
        }
        return false;
    }

    private boolean canVaultCrate() {
        // Checks the tile column beside the player's forward edge: facing 1, x 100 px and
        // bounds[2] 6 give (100 + 6 + 15) / 16 - 1 = 6.
        int tileX = ((posX >> 8) + (facingSign() != -1 ? bounds[2] + 15 : bounds[0] - 15)) / 16;
        tileX += facingSign() == -1 ? 1 : -1;
        int botTileY = ((posY >> 8) + bounds[3]) / 16;
        int topTileY = ((posY >> 8) + bounds[1]) / 16;
        // Scans from the player's height in tiles above the head down to the feet; tiles 5..7 scan
        // 3..7. Any tile of value 10 refuses the vault.
        for (int y = topTileY - (botTileY - topTileY); y <= botTileY; y++) {
            if (Screen.tileAt(tileX, y) == 10) {
                return false;
            }
        }
        if (contact != null && contact.hasTerrainFlag(16)) {
            contact.readBox(1, ActorSprite.scratchBoxA);
            short[] box = ActorSprite.scratchBoxA;
            // The vault target needs exact vertical alignment with a crate (terrain flag 16) on
            // the side the player faces; it is the crate's near top corner, 1 px above its box.
            if (posY == contact.posY) {
                if (hasFlag(-2147483647) && posX > contact.posX) {
                    ActorSprite.vaultX = contact.posX + (box[2] << 8);
                    ActorSprite.vaultY = contact.posY + (box[1] << 8) - 256;
                    return true;
                }
                if (!hasFlag(-2147483647) && posX < contact.posX) {
                    ActorSprite.vaultX = contact.posX + (box[0] << 8);
                    ActorSprite.vaultY = contact.posY + (box[1] << 8) - 256;
                    return true;
                }
            }
        }
        return false;
    }

    private void startCombo(int flags) {
        // Opens a 10-tick input window for the combos whose bits are in flags; -1 enables all.
        comboTimer = 10;
        comboIndex = -1;
        comboMask = 0;
        if (flags == -1) {
            comboMask = -1;
        } else {
            comboMask |= flags;
        }
        comboStep = 0;
    }

    private void updateCombo() {
        if (comboTimer <= 0) {
            return;
        }
        comboTimer--;
        // The first enabled combo whose key for the current step was pressed wins. Other combos
        // stay enabled only if their key was also pressed and they have steps left.
        for (int index = 0; index < comboKeyCount; index++) {
            if ((comboMask & 1 << index) != 0 && Input.wasPressed(comboKeyMasks[index][comboStep])) {
                comboIndex = index;
                System.out.println("index = " + index);
                for (int otherIndex = 0; otherIndex < comboKeyCount; otherIndex++) {
                    if (index != otherIndex && (comboMask & 1 << otherIndex) != 0
                            && (!Input.wasPressed(comboKeyMasks[otherIndex][comboStep])
                            || comboStep >= comboKeyMasks[otherIndex].length - 1)) {
                        comboMask &= ~(1 << otherIndex);
                    }
                }
                // Setting the timer to -1 closes the window until fireCombo reopens it.
                comboTimer = -1;
                return;
            }
        }
    }

    private boolean fireCombo() {
        if (comboIndex < 0) {
            return false;
        }
        // Past the first step, a combo continues only if the last strike hit something.
        if (!hasFlag(1073807360) && comboStep != 0) {
            return false;
        }
        selectAction(comboActions[comboIndex][comboStep]);
        comboTimer = 10;
        comboStep++;
        // A finished combo has its bit cleared, so updateCombo never indexes past the end of its
        // row; with three steps, the third press selects action 40 and clears the bit.
        if (comboStep >= comboActions[comboIndex].length) {
            comboMask &= ~(1 << comboIndex);
        }
        comboIndex = -1;
        return true;
    }

    private void handleInputActions() {
        // Ground attacks and dodges are read only in idle, run, step and crouch.
        if (pendingAction == 0 || pendingAction == 4 || pendingAction == 2 || pendingAction == 1) {
            if (Input.wasPressed(16384) && pendingAction == 2) {
                startAction(8);
                selectAction(ActionTable.actions[8][5]);
                Input.consumeInput();
                return;
            }
            // performAttack acts only on a fresh press; detectAttack returns -1 when the key is
            // only held.
            if (Input.wasPressed(16384) || Input.isHeld(16384)) {
                performAttack();
            }
            // Keys 32 and 64 dodge: the player faces left for 32 and right otherwise, and
            // pendingAttack makes the next landing a crouch. This is skipped during crouch
            // animation [4][1].
            if (actionId != ActionTable.actions[4][1] && Input.wasPressed(96)) {
                if (Input.wasPressed(32)) {
                    setFacing(-1);
                } else {
                    setFacing(1);
                }
                startAction(8);
                selectAction(ActionTable.actions[8][6]);
                pendingAttack = true;
                return;
            }
            // The special attack needs timers[1] at exactly 100 and empties it.
            if (Input.wasPressed(16) && timers[1] == 100) {
                startAction(8);
                selectAction(ActionTable.actions[8][7]);
                timers[1] = 0;
                return;
            }
        }
    }

    private byte detectAttack() {
        readBox(1, ActorSprite.scratchBoxA);
        short[] box = ActorSprite.scratchBoxA;
        if (Input.wasPressed(16384)) {
            // Returns 2 when a target within 24 px of box 1 is in front and not facing away; 1 for
            // a plain press; -1 with no press.
            if (grabTarget != null && !grabTarget.isBehind(this) && grabTarget.overlapsBox(posX, posY, box, 24) && isBehind(grabTarget)
                    || secondaryTarget != null && !secondaryTarget.isBehind(this) && secondaryTarget.overlapsBox(posX, posY, box, 24) && isBehind(secondaryTarget)) {
                return 2;
            }
            return 1;
        }
        return -1;
    }

    private void performAttack() {
        byte attackKind;
        // Kind 1 starts a normal attack with a fresh combo window and turns the first target
        // present toward the player.
        if ((attackKind = detectAttack()) == 1) {
            startAction(8);
            startCombo(7);
            fireCombo();
            if (grabTarget != null) {
                grabTarget.faceTowards(this);
                return;
            }
            if (secondaryTarget != null) {
                secondaryTarget.faceTowards(this);
                return;
            }
        } else if (attackKind == 2) {
            startAction(9);
            selectAction(ActionTable.actions[9][0]);
            if (grabTarget != null) {
                // Kind 2 kills the first target present outright by zeroing its health and setting
                // the same hit flag that takeHit uses.
                grabTarget.setFlag(1074790400);
                grabTarget.timers[0] = 0;
                return;
            }
            if (secondaryTarget != null) {
                secondaryTarget.setFlag(1074790400);
                secondaryTarget.timers[0] = 0;
            }
        }
    }

    private void returnToIdle() {
        // Coming from a ledge climb, the idle pose is stepped forward 8 px first.
        if (pendingAction == 12) {
            stepWithOffset(ActionTable.actions[0][0], 8, -1);
        }
        // The idle animation is selected before the scan, so scanTerrain sees box 1 as it stands
        // after that selection.
        selectAction(ActionTable.actions[0][0]);
        copyBoxTo(1, ActorSprite.scratchBoxA);
        ActorSprite.scanTerrain(ActorSprite.scratchBoxA, facingSign());
        // A ceiling over that box keeps the player crouched, with stepTimer 5 as in handleIdle.
        if (ActorSprite.hitCeiling) {
            startAction(4);
            selectAction(ActionTable.actions[4][0]);
            stepTimer = 5;
            return;
        }
        // Coming from action 2, the player skids instead of standing.
        if (pendingAction == 2) {
            startAction(3);
            selectAction(ActionTable.actions[3][0]);
            return;
        }
        startAction(0);
        selectAction(ActionTable.actions[0][0]);
    }

    private void handleStepKeys() {
        boolean keyLow = Input.wasPressed(256);
        boolean keyHigh = Input.wasPressed(512);
        // Only keys 256 and 512 start this, and only when startAction accepts the crouch.
        if (!keyLow && !keyHigh || !startAction(4)) {
            return;
        }
        // Key 512 always selects [4][1] while facing 1, and key 256 while facing -1. The facing is
        // then restored and the boxes rebuilt, so the animation variant depends on the key alone.
        if (keyHigh && facingSign() == 1) {
            selectAction(ActionTable.actions[4][1]);
            setFacing(1);
        } else if (keyHigh && facingSign() == -1) {
            setFacing(1);
            selectAction(ActionTable.actions[4][1]);
            setFacing(-1);
            updateBoxes();
        }
        if (keyLow && facingSign() == 1) {
            setFacing(-1);
            selectAction(ActionTable.actions[4][1]);
            setFacing(1);
            updateBoxes();
            return;
        }
        if (keyLow && facingSign() == -1) {
            selectAction(ActionTable.actions[4][1]);
        }
    }

    static {
        // The count comes from the table itself, so adding a row to comboKeyMasks enables another
        // combo bit.
        comboKeyCount = comboKeyMasks.length;
    }
}
