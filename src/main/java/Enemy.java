/*
 * Runs the per-frame behaviour of many kinds of level actor, chosen by classId in update: crates,
 * zones, camera zones, pickups, touch triggers, signs, melee and ranged enemies, timed hazards,
 * shooters and their shots, falling platforms, rope anchors and transports. Most state methods
 * begin with a one-time setup branch, taken when flag 1074266112 is set, that copies properties
 * into stateData, clears the flag and returns; later frames run the state machine on that
 * stateData. Nearly all of them read or write fields of GameWorld.player and use the static
 * scratchBoxA and scratchBoxB, so a box is only valid until the next copy into it. Positions carry
 * 8 fractional bits, so >> 8 gives pixels and << 8 turns pixels back into positions. paint draws
 * through the actor's sprite, except rope anchors, which paintRope draws from the stateData that
 * stateRope fills.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy and interactive object actor.
 * Behaviour depends on classId.
 */
public final class Enemy extends ActorSprite {

    // Re-initialize; class flag 2 (physics) also clears the clip
    public final void reset() {
        // The base reset runs first so the physics-only changes below are applied on top of it;
        // the OR keeps every other moveFlags bit that super.reset left.
        super.reset();
        if (hasTerrainFlag(2)) {
            clearClip();
            moveFlags |= 0x1000000;
        }
    }

    /** Take damage from timers[0] (its health) when no cooldown is running and it is still alive. */
    public final boolean takeHit(int damage) {
        // A running cooldown or a health of zero or less rejects the hit and returns false, so a
        // dead actor is not hit again. Health may go below zero: 3 health and 5 damage leaves -2,
        // which the states still treat as dead because they test <= 0.
        if (cycleCounter > 0 || timers[0] <= 0) return false;
        timers[0] -= damage;
        // This is the flag bit that stateFight and stateGuard test to choose a hurt or death
        // action, and that the shooters and hazards test on the player to see whether their strike
        // landed.
        setFlag(1074790400);
        return true;
    }

    // Per-frame update: tick timers then dispatch on classId
    public final void update() {
        // In any other world state nothing runs, so the stateData[8] countdown below also stops.
        if (GameWorld.state != 4) return; // only in active gameplay
        // Only actors with terrain flag 1 count stateData[8] down, one per frame, and it stops at
        // zero.
        if (hasTerrainFlag(1) && stateData[8] > 0) {
            stateData[8]--;
        }
        // Any classId without a case here, such as 4, 6 or 9, gets no behaviour from update.
        switch (classId) {
            case 1:  claimFocus();    break;
            case 2:  stateCrate();   break;
            case 3:  stateZone();   break;
            case 5:  stateTransport(); break;
            case 7:  stateCameraZone();     break;
            case 8:  stateTrigger(); break;
            case 10: statePickup();    break;
            case 11: stateSign();    break;
            case 12: stateFight();   break;
            case 13: stateGuard();   break;
            case 14: stateRope();      break;
            case 15: statePeriodicHazard(); break;
            case 16: stateShooter();   break;
            case 17: stateFallingPlatform();  break;
            case 18: stateFallingHazard();  break;
            case 19: stateBreakableBox();   break;
            case 20:
                copyBoxTo(1, scratchBoxA);
                GameWorld.player.copyBoxTo(1, scratchBoxB);
                // A one-shot reward: stateData[0] starts at 0, and setting it to 1 after the first
                // overlap keeps the two properties from being copied into GameWorld again while
                // the player stays inside.
                if (Geometry.intersects(scratchBoxA, scratchBoxB) && stateData[0] == 0) {
                    GameWorld.rewardA = getProp(16398);
                    GameWorld.rewardB = getProp(16399);
                    GameWorld.rewardPending = true;
                    stateData[0] = 1;
                }
                break;
        }
    }

    /** Rope anchor -- measures its segments and attaches the player who grabs it. */
    private void stateRope() {
        // Setup measures one rope segment as the height of box 1 (stateData[3]) and the segment
        // count as the slot box height divided by it (stateData[1]). For example, an 80 px slot
        // box with 16 px segments gives 5 segments. Angle 64 is the same value paintRope uses when
        // the rope is not being swung.
        if (hasFlag(1074266112)) {
            copyBoxTo(1, scratchBoxA);
            stateData[3] = scratchBoxA[3] - scratchBoxA[1];
            ActorSprite.readSlotBox(actorId, scratchBoxA);
            stateData[1] = (scratchBoxA[3] - scratchBoxA[1]) / stateData[3];
            stateData[0] = 64;
            clearFlag(1074266112);
        }
        Player player = GameWorld.player;
        // Flag -2147483392 is cleared only while the player is at swing rest and not in action 24,
        // the action paintRope treats as swinging on this rope; in every other frame it is set.
        if (player.pendingAction != 24 && player.swingRest)
            clearFlag(-2147483392);
        else
            setFlag(-2147483392);
        // The player attaches only once (swingReady stays true afterwards), only while
        // overlapping, and only from actions 5 or 6. maxDepth is the full rope length, segments
        // times segment length: 5 × 16 = 80 in the example above.
        if (!player.swingReady && overlapsActor(player)
                && (player.pendingAction == 5
                    || player.pendingAction == 6)) {
            player.swingReady = true;
            player.ropeId   = actorId;
            player.canSteer   = getProp(16398) == 1;
            player.maxDepth   = stateData[1] * stateData[3];
            player.anchorX    = posX;
            player.anchorY    = posY;
            if (player.pendingAction != 24
                   && (player.previousAction != 24 || player.stepTimer >= 5)) {
                if (getProp(16398) == 0) {
                    player.steerDepth = player.maxDepth;
                } else {
                    player.copyBoxTo(1, ActorSprite.scratchBoxA);
                    // The player's box top below the anchor is divided by the segment length,
                    // which rounds the grab point down to a whole segment. With the box top at 150
                    // px, the anchor at 100 px and 16 px segments, this gives 50 / 16 = 3 segments
                    // and a steerDepth of 48.
                    stateData[2]      = (ActorSprite.scratchBoxA[1] - (posY >> 8)) / stateData[3];
                    player.steerDepth = stateData[2] * stateData[3];
                }
            }
        }
    }

    /** Zone -- by its action a rail, pole, climb spot, water surface, climb end or ladder that holds the player while he overlaps it. */
    private void stateZone() {
        if (hasFlag(1074266112)) {
            // For action 3, setup moves the actor to 1 px above the top of its slot box, converted
            // back to a position with << 8.
            if (actionId == 3) {
                ActorSprite.readSlotBox(actorId, ActorSprite.scratchBoxA);
                posY = (scratchBoxA[1] - 1) << 8;
            }
            clearFlag(1074266112);
        }
        Player player = GameWorld.player;
        ActorSprite.readSlotBox(actorId, ActorSprite.scratchBoxA);
        // Raising the top edge by 2 px lets a player standing exactly on that edge still overlap
        // the zone.
        if (actionId == 3) scratchBoxA[1] -= 2; // raise the top edge
        player.copyBoxTo(1, ActorSprite.scratchBoxB);
        // With no overlap it returns. For any action but 4, it also returns once some zone has
        // already set player.triggered, so the first matching zone in a frame wins. An action-4
        // zone ignores triggered and applies only while the player's pendingAction is 20.
        if ((player.triggered || actionId == 4) && (actionId != 4 || player.pendingAction != 20) || !Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB)) return;
        // The ladder returns before player.triggered is set, so it does not stop another zone from
        // claiming the player in the same frame.
        if (actionId == 5) { // a ladder, from its top to its bottom
            player.onLadder = true;
            player.ladderTop = scratchBoxA[1]; player.ladderBottom = scratchBoxA[3];
            player.ladderX = posX; player.ladderFacing = facingSign();
            return;
        }
        if (actionId == 3) {
            // A climb spot is skipped while the player is in action 5 or 6 and the two box tops
            // are more than 20 px apart. With the zone top at 100 and the player's top at 125, the
            // gap is 25, so the zone is ignored.
            if ((player.pendingAction == 5 || player.pendingAction == 6) ? Math.abs(scratchBoxA[1] - scratchBoxB[1]) > 20 : false) return;
        }
        // Once this is set, later non-4 zones in the same frame return early at the check above.
        player.triggered            = true;
        player.actionType        = actionId;
        player.spawnDirection     = facingSign();
        player.homeX2    = posX; player.homeY2 = posY;
        // Only the left, top and right edges are passed on, each turned back into a position; the
        // bottom edge is not used.
        player.minX      = scratchBoxA[0] << 8;
        player.floorY     = scratchBoxA[1] << 8;
        player.maxX      = scratchBoxA[2] << 8;
    }

    /** Camera zone -- locks or offsets the camera on the player while overlapping; deactivates once all linked actors are dead. */
    private void stateCameraZone() {
        if (hasFlag(1074266112)) {
            stateData[0] = getProp(16398); // lock X
            stateData[1] = getProp(16399); // lock Y
            stateData[2] = getProp(16400);
            stateData[3] = getProp(16401);
            stateData[5] = getProp(16402); // watch linked actors
            stateData[6] = getProp(16403); // linked actor A
            stateData[7] = getProp(16404); // linked actor B
            stateData[8] = getProp(16405); // linked actor C
            stateData[9] = getProp(16406); // linked actor D
            clearFlag(1074266112);
        }
        // alive stays true only when no linked id that is zero or above has a child with positive
        // timers[0]; a child that comes back null counts as gone. In that case the zone
        // deactivates, clears the player's actionFlags and zeroes both locks, so if the player
        // overlaps later in this same frame only the offset branch runs.
        if (stateData[5] != 0) {
            // Deactivate when all linked children are dead
            boolean alive = true;
            for (int i = 0; i < 4; i++) {
                if (stateData[6 + i] < 0) continue;
                ActorSprite child = getOrSpawnChild(stateData[6 + i], false);
                if (child != null && child.timers[0] > 0) { alive = false; break; }
            }
            if (alive) {
                deactivate(false);
                GameWorld.player.actionFlags = 0;
                stateData[0] = 0;
                stateData[1] = 0;
            }
        }
        ActorSprite.readSlotBox(actorId, scratchBoxA);
        GameWorld.player.copyBoxTo(1, ActorSprite.scratchBoxB);
        // Both locks set flag 0x2000000 and pin both axes; an X lock alone sets 0x1000000 and a Y
        // lock alone sets 0x8000000. Lock coordinates are pixels stored in static Player fields.
        if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB)) {
            if (stateData[0] != 0 || stateData[1] != 0) {
                if (stateData[0] != 0 && stateData[1] != 0) {
                    // Both axes: lock player to the trap position
                    Player.lockX = posX >> 8; Player.lockY = posY >> 8;
                    GameWorld.player.actionFlags |= 0x2000000;
                } else if (stateData[0] != 0) {
                    GameWorld.player.actionFlags |= 0x1000000;
                    Player.lockX = posX >> 8; // horizontal lock
                } else if (stateData[1] != 0) {
                    GameWorld.player.actionFlags |= 0x8000000;
                    Player.lockY = posY >> 8; // vertical lock
                }
            } else {
                // Offset values packed into the player's action flags
                GameWorld.player.actionFlags |= (stateData[2] & 0xf) << 8;
                // Each offset keeps only its low 4 bits: stateData[2] goes into bits 8–11 and
                // stateData[3] into bits 0–3, so offsets 3 and 5 give 0x305. A value of 18 would
                // be cut to 2.
                GameWorld.player.actionFlags |= stateData[3] & 0xf;
            }
            // This ORs onto whichever lock or offset bits were just set, so the action id shares
            // the flags word with them.
            GameWorld.player.actionFlags |= actionId << 24; // encode trap action
        } else if (stateData[5] == 0 && (stateData[0] != 0 || stateData[1] != 0)) {
            // The flags are released only by zones that lock an axis and do not watch linked
            // actors. Offset-only zones never clear them here.
            GameWorld.player.actionFlags = 0; // release lock
        }
    }

    /** Pickup -- restores timers[0] or timers[1] on overlap, then deactivates after its animation. */
    private void statePickup() {
        // The setup frame only clears the flag, so a pickup cannot be collected on the frame it
        // appears.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            return;
        }
        Player player = GameWorld.player;
        // Even actions wait to be collected; the odd action after each is its collected animation.
        // Action 0 adds 50 health up to 100, so 70 becomes 100; action 2 adds 10, action 4 fills
        // health, and action 12 fills timers[1]. Any other even action only plays its animation.
        if (actionId % 2 == 0) {
            if (overlaps(player)) {
                if (actionId == 0) player.timers[0] = player.timers[0] + 50 > 100 ? 100 : player.timers[0] + 50;
                if (actionId == 2) player.timers[0] = player.timers[0] + 10 > 100 ? 100 : player.timers[0] + 10;
                if (actionId == 4) player.timers[0] = 100;
                if (actionId == 12) player.timers[1] = 100;
                // Moving to the odd action keeps the overlap branch from running again on later
                // frames.
                selectAction(actionId + 1);
            }
        } else if (hasFlag(1140850688)) {
            deactivate(false);
            // deactivate followed by setFlag(-2147483616) is the same pair every removal in this
            // class uses.
            setFlag(-2147483616);
        }
    }

    /** Touch trigger -- action 10 raises portalHit, action 9 stores this position on the player, others track contact. */
    private void stateTrigger() {
        // The overlap result is computed once and reused by every branch below.
        boolean overlapped = overlapsActor(GameWorld.player);
        // Action 10 fires once: it deactivates on contact and raises GameWorld.portalHit.
        if (actionId == 10) {
            if (overlapped) {
                deactivate(false);
                GameWorld.portalHit = true;
            }
        } else {
            if (overlapped && actionId == 9) {
                // Action 9 writes this actor's pixel position into player properties 8 and 9 and
                // the player's flags, masked to bits 0–7 and 28–29 by 0x300000ff, into property 2.
                // It then deactivates and flushes events.
                GameWorld.player.setProp((short)8, posX >> 8);
                GameWorld.player.setProp((short)9, posY >> 8);
                GameWorld.player.setProp((short)2, GameWorld.player.flags & 0x300000ff);
                deactivate(false);
                GameWorld.flushEvents();
            } else {
                if (hasFlag(1140850688)) {
                    // stepTimer advances only when flag 1140850688 is raised while the contact
                    // flag from the previous frame is set, and that flag is cleared each time it
                    // is counted.
                    if (hasFlag(-2147483640)) {
                        stepTimer += speedScale();
                        clearFlag(1140850688);
                    }
                }
                // The contact flag is updated after the check above, so that check sees the
                // overlap state of the previous frame.
                if (overlapped) {
                    setFlag(-2147483640);
                } else {
                    clearFlag(-2147483640);
                }
            }
        }
    }

    /** Hit the player during the active frames of the current animation. */
    private void strikeTarget(Player player) {
        Sprite sprite = GameWorld.sprites[animationId];
        // Strikes happen only on frames that the sprite marks as hit frames for the current
        // action.
        if (!sprite.isHitFrame(actionId, sequenceIndex)) return;
        // The strike is tried only when lastSequence differs from sequenceIndex, using
        // stateData[2] as damage. It counts as a connected hit only if strike succeeds and the
        // player is not in ActionTable.actions[8][7].
        if (lastSequence != sequenceIndex) {
            if (strike(player, stateData[2])
                    && player.actionId != ActionTable.actions[8][7]) {
                setFlag(1074003968);
                player.copyBoxTo(1, ActorSprite.scratchBoxA);
            } else {
                clearFlag(1074003968);
            }
        }
        // While the connected-hit flag stays set, knockBack is applied on every hit-frame tick,
        // not only on the frame the strike landed.
        if (hasFlag(1074003968)) {
            knockBack(player);
        }
    }

    /** Whether player is in line of sight AND within attack range. */
    private boolean isInAttackRange(int dir, int range) {
        int myX    = posX >> 8;
        int myY    = posY >> 8;
        copyBoxTo(1, scratchBoxA);
        Player player = GameWorld.player;
        int pPx    = player.posX >> 8;
        int pPy    = player.posY >> 8;
        player.copyBoxTo(1, ActorSprite.scratchBoxB);
        // The player is rejected if suspended, or if standing behind the facing direction: a
        // negative product of the X difference and dir means the opposite side.
        if (player.suspended) return false;
        if ((pPx - myX) * dir < 0) return false;
        // Box centres must be closer vertically than range. With centres at 100 and 118 and a
        // range of 20, the gap of 18 passes.
        if (Math.abs((ActorSprite.scratchBoxA[3] + ActorSprite.scratchBoxA[1]) / 2
                    - (scratchBoxB[3] + scratchBoxB[1]) / 2) >= range) return false;
        // The player must be within 240 px horizontally, and this actor's box must overlap the
        // view horizontally.
        if (Math.abs(pPx - myX) >= 240) return false;
        if (ActorSprite.scratchBoxA[2] <= GameWorld.viewRect[0] || ActorSprite.scratchBoxA[0] >= GameWorld.viewRect[2]) return false;
        // Line of sight to either of two body points
        if (!ActorSprite.hasLineOfSight(myX, myY + bounds[1], pPx, pPy + player.bounds[3])
                && !ActorSprite.hasLineOfSight(myX, myY + bounds[1], pPx, pPy + player.bounds[1]))
            return false;
        // The ray starts at the box edge nearer the player, at the box top, and ends at the
        // player's X at the player's box top. The result counts only when hit is 0 or below -1.
        int startX  = posX > player.posX ? ActorSprite.scratchBoxA[0] : ActorSprite.scratchBoxA[2];
        int hit = castRay(startX << 8, ActorSprite.scratchBoxA[1] << 8, player.posX, scratchBoxB[1] << 8, true);
        return hit <= 0 && hit != -1;
    }

    /** Select this as player's target if closer than current. */
    private void pickTarget() {
        Player player = GameWorld.player;
        // Each side compares the centre of its box, since ((bounds[2] + bounds[0]) << 7) is the
        // box midpoint shifted into position units. An actor left of the player competes for
        // grabTarget, any other for secondaryTarget.
        boolean isLeft = posX + ((bounds[2] + bounds[0]) << 7)
                       < player.posX + ((player.bounds[2] + player.bounds[0]) << 7);
        ActorSprite current = isLeft ? player.grabTarget : player.secondaryTarget;
        // The current target is kept unless this actor is strictly closer to the player; on a tie
        // the current one stays.
        if (current != null
                && Geometry.distance(player.posX - current.posX,
                                                  player.posY - current.posY)
                   <= Geometry.distance(player.posX - posX,
                                                  player.posY - posY))
            return;
        if (isLeft) player.grabTarget = this;
        else        player.secondaryTarget = this;
    }

    // Crate -- pushed by the player; presses its switch (stateData[0]) and crushes the linked actor (stateData[1]) it falls on
    private void stateCrate() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[0] = getProp(16398);
            stateData[1] = getProp(16399);
            // Setup snaps the crate to the ground before its first resting action, so it does not
            // start falling.
            dropToGround(); startAction(0); return;
        }
        if (hasTerrainFlag(2)) {
            stepPhysics();
        }
        switch (pendingAction) {
            case 0:
                readBox(1, ActorSprite.scratchBoxB);
                // Off the ground, the crate switches to its falling action and tells the player
                // about it with interaction code 2. On the ground, code 1 is sent while the player
                // is within 16 px of the crate box and code 2 otherwise, once per frame.
                if (!ActorSprite.hitGround) {
                    startAction(2);
                    selectAction(2);
                    GameWorld.player.onInteract(2, this);
                } else if (GameWorld.player.overlapsBox(posX, posY, ActorSprite.scratchBoxB, 16))
                    GameWorld.player.onInteract(1, this);
                else
                    GameWorld.player.onInteract(2, this);
                if (stateData[0] > 0) {
                    // The linked switch is re-checked every frame: while the crate overlaps it, a
                    // switch in action 8 moves to 9; once the crate is off it, the switch is sent
                    // back to 8.
                    ActorSprite linkedSwitch = getOrSpawnChild(stateData[0], true);
                    copyBoxTo(1, scratchBoxA); linkedSwitch.copyBoxTo(1, ActorSprite.scratchBoxB);
                    if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB)) {
                        if (linkedSwitch.actionId == 8) linkedSwitch.selectAction(9);
                    } else linkedSwitch.selectAction(8);
                    return; // re-evaluate next frame
                }
                break;
            case 2:
                if (stateData[1] > 0) {
                    // A falling crate kills the linked actor it lands on by zeroing that actor's
                    // health and setting its hit flag, so that actor's own state runs its death.
                    ActorSprite crushed = getOrSpawnChild(stateData[1], true);
                    copyBoxTo(1, scratchBoxA); crushed.copyBoxTo(1, ActorSprite.scratchBoxB);
                    if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB)) {
                        crushed.timers[0] = 0;
                        crushed.setFlag(1074790400);
                    }
                }
                // Landing ends the fall, and stage 3 removes the crate once flag 1140850688 is
                // raised.
                if (ActorSprite.hitGround) { startAction(3); selectAction(3); }
                break;
            case 3: if (hasFlag(1140850688)) deactivate(false); break;
        }
    }

    // Breakable box -- breaks when the player's attack box touches it and may drop a pickup when done
    private void stateBreakableBox() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            dropToGround();
            // Setup keeps the drop id from the properties and gives the box 1 health, so a check
            // of timers[0] > 0 treats it as present until it is removed.
            stateData[1] = getProp(16398); timers[0] = 1; return;
        }
        stepPhysics();
        ActorSprite player = GameWorld.player;
        if (actionId % 2 == 0) {
            // The player's box 2 is tested against this actor's box 1; any touch moves to the odd
            // breaking action.
            player.copyBoxTo(2, ActorSprite.scratchBoxA); copyBoxTo(1, scratchBoxB);
            if (Geometry.intersects(scratchBoxA, scratchBoxB))
                selectAction(actionId + 1);
        } else if (hasFlag(1140850688)) {
            // A drop is spawned only for break actions below 8 and a drop id of 0 or more, 20 px
            // above the box. Otherwise the box is just removed.
            if (actionId < 8 && stateData[1] >= 0)
                spawnRelative(10, stateData[1], false, posX >> 8, (posY >> 8) - 20);
            deactivate(false); setFlag(-2147483616);
        }
    }

    /** Whether this actor is still within the given range of its home in its travel direction. */
    private boolean isNearHome(int tiles) {
        // The range is in pixels shifted into position units. With home at 100 px, a range of 40
        // and movement to the right, this is true while posX < 140 << 8. With velX of 0, both
        // tests fail and it returns false.
        return (velX > 0 && posX < homeX + (tiles << 8))
            || (velX < 0 && posX > homeX - (tiles << 8));
    }

    /** Player is on same Y band, same side, and within tile range. */
    private boolean isInSight(int tiles) {
        ActorSprite player = GameWorld.player;
        int myX    = posX >> 8, myY = posY >> 8;
        int pPx    = player.posX >> 8, pPy = player.posY >> 8;
        // Sight is taken from 30 px above the actor's position.
        myY -= 30;
        // The facing flag must agree with which side the player is on: with the flag set, the
        // player must be to the left. paint passes the same flag as the mirror argument.
        if ((myX > pPx) != hasFlag(-2147483647)) return false;
        // The player must be less than 63 px above or below the eye point and visible at one of
        // two body points offset by player properties 3 and 1. Only then is the horizontal
        // distance in pixels compared with the range.
        if (Math.abs(pPy - myY) >= 63) return false;
        if (!ActorSprite.hasLineOfSight(myX, myY, pPx, pPy + player.getProp(3))
                && !ActorSprite.hasLineOfSight(myX, myY, pPx, pPy + player.getProp(1)))
            return false;
        return Math.abs(myX - pPx) <= tiles;
    }

    // Combat enemy -- stateData[0] selects the mode: 0-2 patrol, 3 holds position
    private void stateFight() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Setup loads health, damage (stateData[2]), patrol range (stateData[1]), sight range
            // (stateData[3]), mode (stateData[0]) and the attack delay (stateData[5]). Mode 3 is
            // not dropped to the ground; the return runs in every case.
            timers[0] = getProp(16400); stateData[2] = getProp(16398);
            stateData[1] = getProp(16401); stateData[3] = getProp(16402);
            stateData[0] = getProp(16399); stateData[5] = getProp(16403);
            if (stateData[0] == 2)      { startAction(0); selectAction(15); }
            else if (stateData[0] == 0 || stateData[0] == 1) startAction(1);
            else if (stateData[0] == 3) { startAction(0); selectAction(6); }
            if (stateData[0] != 3) dropToGround(); return;
        }
        pickTarget();
        // A mode-3 actor that is back in action 0 is moved to action 8.
        if (stateData[0] == 3 && actionId == 0) selectAction(8);
        // A hit with no health left starts the death path: mode 3 goes through action 7, which
        // falls into 4 on landing. A hit that leaves health gives the hurt stage 3 unless the
        // actor is already in 7, 10 or 3. The hit flag is cleared only when stage 3 ends.
        if (hasFlag(1074790400) && pendingAction != 4) {
            if (timers[0] <= 0) {
                if (stateData[0] != 3) { startAction(4); selectAction(16); }
                else { startAction(7); selectAction(9); }
            }
            else if (pendingAction != 7 && pendingAction != 10
                     && pendingAction != 3) startAction(3);
        }
        stepPhysics();
        // Touching a barrier kills the actor outright, whatever its health.
        if (ActorSprite.hitBarrier && pendingAction != 4) { startAction(4); selectAction(16); }
        Player player = GameWorld.player;
        if (stateData[0] == 3) {
            switch (pendingAction) {
                case 0:
                    if (!isBehind(player)) faceTowards(player);
                    // Both attacks wait until stepTimer passes stateData[5]. Being in sight starts
                    // the strike; being in the 20 px attack band starts approach stage 1.
                    if (isInSight(stateData[3]) && stepTimer > stateData[5])
                        { startAction(2); selectAction(10); }
                    else if (isInAttackRange(facingSign(), 20) && stepTimer > stateData[5])
                        { startAction(1); selectAction(7); }
                    break;
                case 1:
                    if (!isBehind(player)) faceTowards(player);
                    // Coming into sight during the approach starts the strike and resets
                    // stepTimer. Leaving the attack band or hitting a solid returns to idle.
                    if (isInSight(stateData[3])) { startAction(2); selectAction(10); stepTimer = 0; }
                    if (!isInAttackRange(facingSign(), 20) || ActorSprite.hitSolid)
                        { startAction(0); selectAction(6); }
                    break;
                case 2: strikeTarget(player);
                    if (hasFlag(1140850688)) { stepTimer = 0; startAction(0); selectAction(6); }
                    break;
                case 3: if (hasFlag(1140850688)) { startAction(0); selectAction(6); clearFlag(1074790400); }
                    break;
                // Stage 7 falls through into stage 4, so a landing and a raised end flag can
                // remove the actor in the same frame.
                case 7: if (ActorSprite.hitGround) { startAction(4); selectAction(16); }
                    // fall through
                case 4: if (hasFlag(1140850688)) { deactivate(false); setFlag(-2147483616);
                         // The reward adds 20 to the player's timers[1] with a cap at 100, so 90
                         // becomes 100.
                         GameWorld.player.timers[1] = GameWorld.player.timers[1] + 20 < 100 ? GameWorld.player.timers[1] + 20 : 100; }
                    break;
            }
            // Mode 3 counts one per frame, while the patrol modes below add speedScale.
            stepTimer++;
        } else if (stateData[0] == 0 || stateData[0] == 1 || stateData[0] == 2) {
            switch (pendingAction) {
                case 0:
                    if (isInSight(stateData[3]))
                        { if (!isBehind(player)) faceTowards(player); startAction(2); selectAction(11); }
                    break;
                case 1:
                    // Within patrol range: on sight, mode 1 uses attack action 12 and modes 0 and
                    // 2 use 11. A wall, or no ground ahead, turns the actor around. Leaving the
                    // range also turns it back toward home.
                    if (isNearHome(stateData[1])) {
                        if (isInSight(stateData[3]))
                            { if (!isBehind(player)) faceTowards(player); startAction(2);
                              if (stateData[0] == 0 || stateData[0] == 2) selectAction(11);
                              if (stateData[0] == 1) selectAction(12); }
                        if (ActorSprite.hitSolid || !ActorSprite.hitGroundAhead) { selectAction(4); mirror(); }
                    } else { mirror(); selectAction(4); }
                    break;
                case 2:
                    strikeTarget(player);
                    // The strike ends as soon as the player is hit or the attack animation ends,
                    // followed by recovery stage 6.
                    if (player.hasFlag(1074790400) || hasFlag(1140850688)) { startAction(6); selectAction(5); }
                    break;
                case 3: if (hasFlag(1140850688)) {
                    clearFlag(1074790400);
                    // Once the hurt animation ends, action 2 leads into stage 10 and anything else
                    // back to walking. Having no ground overrides both with the fall, stage 7.
                    if (actionId == 2) { startAction(10); selectAction(13); } else { startAction(1); selectAction(4); }
                    if (!ActorSprite.hitGround) { startAction(7); selectAction(9); } }
                    break;
                case 4: if (hasFlag(1140850688)) { deactivate(false); setFlag(-2147483616);
                         GameWorld.player.timers[1] = GameWorld.player.timers[1] + 20 < 100 ? GameWorld.player.timers[1] + 20 : 100; }
                    break;
                case 6:
                    // Recovery ends after stateData[5] or on contact behind. Losing the ground
                    // starts the fall, and since it is checked last it takes priority.
                    if (stepTimer > stateData[5]) { startAction(1); selectAction(4); }
                    if (ActorSprite.hitBehind) { startAction(1); selectAction(4); }
                    if (!ActorSprite.hitGround) { startAction(7); selectAction(9); }
                    break;
                // The landing chain is 7, then 10, then 9, then back to walking in stage 1, each
                // step after its animation ends.
                case 7: if (ActorSprite.hitGround) { startAction(10); selectAction(13); } break;
                case 9: if (hasFlag(1140850688)) { startAction(1); selectAction(4); } break;
                case 10: if (hasFlag(1140850688)) { startAction(9); selectAction(14); } break;
            }
            stepTimer += speedScale();
        }
    }

    // Patrolling enemy that fires a projectile during its attack
    private void stateGuard() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[2] = getProp(16400); stateData[1] = getProp(16398);
            // Setup loads damage (stateData[2]), patrol range (stateData[1]), sight range
            // (stateData[3]) and health. An actor created in action 17 becomes a moving shot in
            // stage 11 with damage fixed at 5, and it is not dropped to the ground.
            stateData[3] = getProp(16401); timers[0] = getProp(16399);
            if (actionId != 17) { startAction(1); selectAction(4); dropToGround(); }
            else { startAction(11); selectAction(17); stateData[2] = 5; } return;
        }
        pickTarget();
        // Unlike stateFight, the hit flag is cleared as soon as it is read, so each hit is handled
        // once here.
        if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            if (timers[0] <= 0) { startAction(4); selectAction(10); }
            else startAction(3);
        }
        if (hasTerrainFlag(2)) stepPhysics();
        if (ActorSprite.hitBarrier && pendingAction != 4) { startAction(4); selectAction(16); }
        Player player = GameWorld.player;

        switch (pendingAction) {
            case 1:
                if (isNearHome(stateData[1])) {
                    if (isInSight(stateData[3]))
                        { if (!isBehind(player)) faceTowards(player); startAction(2); selectAction(6); }
                    if (ActorSprite.hitSolid) { selectAction(4); mirror(); }
                    // Losing ground under the centre starts the fall, stage 7.
                    if (!ActorSprite.hitCenter) { startAction(7); selectAction(12); }
                } else { mirror(); selectAction(4); }
                break;
            case 2: {
                strikeTarget(player); copyBoxTo(2, scratchBoxA);
                // The shot is spawned only on the frame stepTimer equals 10. The arguments 13 and
                // 17 match this class's case in update and the action-17 branch of the setup, and
                // the shot faces left when this actor does.
                if (stepTimer == 10) {
                    ActorSprite spawn = spawnRelative(13, 17, facingSign() == -1, posX >> 8, posY >> 8);
                    spawn.clearMove(16777216);
                }
                if (hasFlag(1140850688)) { startAction(6); selectAction(5); } break; }
            case 3: if (hasFlag(1140850688)) {
                    if (actionId == 2) { startAction(10); selectAction(7); }
                    else { startAction(1); selectAction(4); } } break;
            case 4: if (hasFlag(1140850688)) { deactivate(false); setFlag(-2147483616);
                         GameWorld.player.timers[1] = GameWorld.player.timers[1] + 20 < 100 ? GameWorld.player.timers[1] + 20 : 100; }
                 break;
            // Recovery lasts more than 24 frames, or ends early on contact behind.
            case 6: if (stepTimer > 24) { startAction(1); selectAction(4); }
                    if (ActorSprite.hitBehind) { startAction(1); selectAction(4); }
                    if (!ActorSprite.hitCenter) { startAction(7); selectAction(12); } break;
            case 7: if (ActorSprite.hitGround) { startAction(4); selectAction(10); } break;
            case 9: if (hasFlag(1140850688)) { startAction(1); selectAction(4); } break;
            case 10: if (hasFlag(1140850688)) { startAction(9); selectAction(8); }
                    if (!ActorSprite.hitCenter) { startAction(7); selectAction(12); } break;
            case 11:
                // The shot moves by velX each frame and is removed once it hits the player or
                // inBounds(10) fails.
                strikeTarget(player); posX += velX;
                if (player.hasFlag(1074790400) || !inBounds(10))
                    { deactivate(false); setFlag(-2147483616); }
                break;
        }
        stepTimer++;
    }

    /** Periodic hazard -- alternates idle and striking actions on a timer. */
    private void statePeriodicHazard() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[0] = getProp(16398);
            stateData[2] = getProp(16399);
            return;
        }
        Player player = GameWorld.player;
        if (actionId == 0 || actionId == 2 || actionId == 4) {
            // Even actions 0, 2 and 4 idle until stepTimer passes stateData[0]. Odd actions 1, 3
            // and 5 strike with damage stateData[2] until the end flag, then return to their idle
            // partner. With stateData[0] = 30 and speedScale 1, each idle lasts 31 frames. Actions
            // above 5 never change here.
            if (stepTimer > stateData[0]) { selectAction(actionId + 1); stepTimer = 0; }
        }
        if (actionId == 1 || actionId == 3 || actionId == 5) {
            strikeTarget(player);
            if (hasFlag(1140850688)) { selectAction(actionId - 1); stepTimer = 0; }
        }
        stepTimer += speedScale();
    }

    // Shooter -- actions 0/1 and 4/5 fire a projectile, 2/3 and 6/7 are the projectile itself
    private void stateShooter() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[0] = getProp(16398);
            stateData[2] = getProp(16399);
            // A damage property of 0 falls back to 20.
            if (getProp(16399) == 0) { stateData[2] = 20; }
            return;
        }
        pickTarget();
        stepPhysics();
        Player player = GameWorld.player;
        if (actionId == 0) {
            // Idle -> attack after delay
            if (stepTimer > stateData[0]) { selectAction(1); stepTimer = 0; }
        } else if (actionId == 1) {
            copyBoxTo(2, scratchBoxA);
            if (hasFlag(1140850688)) {
                selectAction(0); stepTimer = 0;
                // A shot is spawned only when the firing animation ends, facing left when this
                // actor faces left. The pairs 0/1 and 4/5 spawn shots in actions 2 and 6.
                spawnRelative(16, 2, facingSign() == -1, posX >> 8, posY >> 8);
            }
        } else if (actionId == 2) {
            strikeTarget(player);
            posX += velX;
            if (player.hasFlag(1074790400)) selectAction(3);
            // The loop walks the active-slot list from firstSlot through nextSlot until it reaches
            // a negative index. Any overlapping crate not in its final stage 3 stops the shot in
            // the same way a player hit does.
            for (int idx = GameWorld.firstSlot; idx >= 0; idx = GameWorld.nextSlot[idx]) {
                ActorSprite crate = GameWorld.actors[idx];
                if (crate.classId != 2 || crate.pendingAction == 3 || !overlaps(crate)) continue;
                selectAction(3);
            }
            if (!inBounds(10)) { deactivate(false); setFlag(-2147483616); } // out of bounds
        } else if (actionId == 3) {
            if (hasFlag(1140850688)) { deactivate(false); setFlag(-2147483616); }
        } else if (actionId == 4) {
            if (stepTimer > stateData[0]) { selectAction(5); stepTimer = 0; }
        } else if (actionId == 5) {
            copyBoxTo(2, scratchBoxA);
            if (hasFlag(1140850688)) {
                selectAction(4); stepTimer = 0;
                spawnRelative(16, 6, facingSign() == -1, posX >> 8, posY >> 8);
            }
        } else if (actionId == 6) {
            strikeTarget(player);
            posX += velX;
            if (player.hasFlag(1074790400)) selectAction(7);
            for (int idx = GameWorld.firstSlot; idx >= 0; idx = GameWorld.nextSlot[idx]) {
                ActorSprite crate = GameWorld.actors[idx];
                if (crate.classId != 2 || crate.pendingAction == 3 || !overlaps(crate)) continue;
                selectAction(7);
            }
            if (!inBounds(10)) { deactivate(false); setFlag(-2147483616); } // out of bounds
        } else if (actionId == 7) {
            if (hasFlag(1140850688)) { deactivate(false); setFlag(-2147483616); }
        }
        stepTimer += speedScale();
    }

    // Falling platform -- drops after the player stands on it, then returns home
    private void stateFallingPlatform() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Setup locks the platform's box in Screen and starts waiting. stateData[0] is the
            // delay used for each later stage.
            copyBoxTo(1, scratchBoxA); Screen.lockBox(ActorSprite.scratchBoxA, true);
            startAction(0); stateData[0] = getProp(16398); return;
        }
        Player player = GameWorld.player;
        switch (pendingAction) {
            case 0:
                // The player touching the slot box starts the shake, stage 1.
                player.copyBoxTo(1, scratchBoxA); ActorSprite.readSlotBox(actorId, ActorSprite.scratchBoxB);
                if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB))
                    { selectAction(actionId + 1); startAction(1); }
                break;
            case 1:
                setFlag(-2147483392); if (stepTimer > stateData[0]) {
                    // After the delay, the box is unlocked and the fall begins. A player still on
                    // the platform, with no tile at the player's position (tileIndexAt returns
                    // -1), is put into action 6.
                    copyBoxTo(1, scratchBoxA); Screen.lockBox(ActorSprite.scratchBoxA, false);
                    selectAction(actionId + 1); startAction(2);
                    player.copyBoxTo(1, scratchBoxA); ActorSprite.readSlotBox(actorId, ActorSprite.scratchBoxB);
                    if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB) && Screen.tileIndexAt(player.posX, player.posY) == -1)
                        player.startAction(6);
                } break;
            case 2: posY += velY;
                if (stepTimer >= stateData[0] * 2) { clearFlag(-2147483640); clearFlag(-2147483392); }
                // In this stage stepTimer advances here and again at the end of the method, so
                // with speedScale 1 it gains 2 per frame. The flags clear at 2 × delay, and at 4 ×
                // delay the platform jumps back home.
                if (++stepTimer >= stateData[0] * 4) { stepTimer = 0; selectAction(actionId + 1); posX = homeX; posY = homeY;
                    setFlag(-2147483640); startAction(3); } break;
            // Subtracting 3 returns to the resting action, because three selectAction(actionId +
            // 1) steps were taken on the way. The box is locked again for the next cycle.
            case 3: if (hasFlag(1140850688)) { selectAction(actionId - 3); copyBoxTo(1, scratchBoxA);
                    Screen.lockBox(ActorSprite.scratchBoxA, true); startAction(0); } break;
        }
        stepTimer += speedScale();
    }

    // Falling hazard -- drops after stateData[0] ticks and resets to its home position
    private void stateFallingHazard() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[0] = getProp(16398);
            // Home is kept in stateData[1] and stateData[3], and damage is fixed at 15.
            stateData[2] = 15; stateData[1] = homeX; stateData[3] = homeY; return;
        }
        pickTarget();
        stepPhysics();
        Player player = GameWorld.player;
        if (actionId == 0) {
            if (stepTimer > stateData[0]) { selectAction(1); stepTimer = 0; }
        } else if (actionId == 1) {
            strikeTarget(player);
            // Landing or touching a barrier plays the impact action. A hit on the player instead
            // resets the hazard to home at once.
            if (ActorSprite.hitGround || ActorSprite.hitBarrier) selectAction(2);
            else if (player.hasFlag(1074790400)) { selectAction(0); stepTimer = 0; posX = stateData[1]; posY = stateData[3]; } // player was hit
        } else if (actionId == 2) {
            if (hasFlag(1140850688)) { selectAction(0); stepTimer = 0; posX = stateData[1]; posY = stateData[3]; }
        }
        stepTimer += speedScale();
    }

    /** Sign/prompt -- shows a text label and waits for a key when touched. */
    private void stateSign() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stateData[0] = getProp(16399); // linkId
            stateData[1] = getProp(16398); // type
            stateData[2] = getProp(16400); // key bit
            stateData[3] = getProp(16401); // labelIdx
            // The wrapped label is stored in the single GameWorld.dialogText, so the sign set up
            // most recently sets the text every sign shows.
            if (stateData[3] != -1) GameWorld.dialogText = GameWorld.wrapText(GameData.dialogLabels[stateData[3]], GameData.font, 60);
            return;
        }
        switch (pendingAction) {
            case 0: {
                // Idle: detect player overlap -> open dialog
                ActorSprite.readSlotBox(actorId, ActorSprite.scratchBoxA);
                GameWorld.player.copyBoxTo(1, ActorSprite.scratchBoxB);
                if (Geometry.intersects(ActorSprite.scratchBoxA, ActorSprite.scratchBoxB)) {
                    if (stateData[3] != -1 && GameWorld.dialogText != null)
                        GameWorld.drawText(GameWorld.dialogText, 70, 140, 100, 40);
                    ActorSprite linked = null;
                    if (stateData[0] >= 0) {
                        // A child slot of 0 counts as empty. With a linked actor present, the sign
                        // moves to that actor's position plus the pixel offsets in its bounds[10]
                        // and bounds[11].
                        if (GameWorld.childSlots[stateData[0]] > 0)
                            linked = GameWorld.actors[GameWorld.childSlots[stateData[0]]];
                        if (linked != null) { posX = linked.posX + (linked.bounds[10] << 8); posY = linked.posY + (linked.bounds[11] << 8); }
                    }
                    if (stateData[2] >= 0) Player.heldBySign = true;
                    // The type chooses the open animation (0, 6 or 3 for types 0, 1 and 2) and the
                    // matching idle and close actions in the stages below.
                    if (stateData[1] == 0)      { startAction(2); selectAction(0); }
                    else if (stateData[1] == 1) { startAction(2); selectAction(6); }
                    else if (stateData[1] == 2) { startAction(2); selectAction(3); }
                }
                break;
            }
            case 1:
                // Open: wait for the key -> close; else count frames
                if (stateData[2] >= 0 && Player.heldBySign) {
                    // The key mask is 1 << stateData[2], so bit 4 checks mask 16. A press frees
                    // the player and sets tickCounter to 36 before the everyNTicks(36) check
                    // below; while the key is up, tickCounter is held at 0.
                    if (Input.isHeld(1 << stateData[2]))
                        { Player.heldBySign = false; GameWorld.player.updateState(); tickCounter = 36; }
                    else tickCounter = 0;
                }
                if (everyNTicks(36)) {
                    startAction(3);
                    if (stateData[1] == 0)      selectAction(2);
                    else if (stateData[1] == 1) selectAction(8);
                    else if (stateData[1] == 2) selectAction(5);
                }
                break;
            case 2: case 3:
                if (hasFlag(1140850688)) {
                    // When the open animation ends, the sign starts its idle action. When the
                    // close animation ends, it deactivates.
                    if (pendingAction == 2) {
                        startAction(1);
                        if (stateData[1] == 0 || stateData[1] == 2) selectAction(1);
                        else if (stateData[1] == 1) selectAction(7);
                    } else deactivate(false);
                }
                break;
        }
    }

    // Transport controller -- carries the player (action 4) or releases linked actors in turn
    private void stateTransport() {
        if (hasFlag(1074266112)) {
            stateData[1] = getProp(16398);
            stateData[2] = getProp(16399);
            stateData[3] = getProp(16400); // release delay
            stateData[4] = getProp(16401); // linked actor 0
            stateData[5] = getProp(16402); // linked actor 1
            stateData[6] = getProp(16403); // linked actor 2
            stateData[7] = getProp(16404); // ride target
            stateData[8] = getProp(16405); // next linked actor to release
            // stateData[9] becomes one past the last linked id that is zero or above, so ids 5, -1
            // and 7 give 3. If all three are negative, stateData[9] is not written.
            for (int idx = 0; idx < 3; idx++) {
                if (stateData[4 + idx] >= 0) stateData[9] = idx + 1; // linked slots up to the last set one
            }
            clearFlag(1074266112);
            return;
        }
        Player player = GameWorld.player;
        stepTimer += speedScale();

        // Health reads 1 only in action 0, so a check of timers[0] > 0 sees the transport as
        // present only then.
        if (actionId == 0) { timers[0] = 1; }
        else { timers[0] = 0; }
        stepPhysics();

        switch (actionId) {
        case 6:
            // With riding enabled, touching the transport in action 6 plays action 5. When that
            // ends, stage 4 starts with stepTimer set to the delay, so the first release check in
            // stage 4 does not wait.
            if (stateData[1] != 0 && overlapsActor(player)) selectAction(5);
            return;
        case 7:
            if (hasFlag(1140850688)) selectAction(6);
            return;
        case 4:
            if (stateData[1] != 0) {
                // Carry the player toward the ride target
                if (overlaps(player)) {
                    // exitPending follows stateData[8], which update can count down for
                    // terrain-flag-1 actors. rideStartX is stored before the target is looked up,
                    // so it is set even when the ride target id is negative.
                    if (stateData[8] > 0) player.exitPending = true;
                    else player.exitPending = false;
                    player.rideStartX = posX;
                    if (stateData[7] < 0) return;
                    ActorSprite target = getOrSpawnChild(stateData[7], true);
                    if (target != null) {
                        player.savedX = target.posX;
                        player.savedY = target.posY;
                        // The player starts the ride only if not already in action 45. It is
                        // placed at rideStartX and switches 9 and 3 of group 1 are set. Without a
                        // target, the saved point is the transport itself.
                        if (player.pendingAction != 45) {
                            player.posX = player.rideStartX;
                            player.startAction(45);
                            player.selectAction(ActionTable.actions[45][0]);
                            player.setFlag(1107296256);
                            GameWorld.setSwitch(1, 9);
                            GameWorld.setSwitch(1, 3);
                            return;
                        }
                    } else {
                        player.savedX = posX;
                        player.savedY = posY;
                    }
                    return;
                }
            } else if (stateData[2] != 0 && stateData[8] < stateData[9] && stepTimer >= stateData[3]) {
                // Release the next linked actor toward the player
                for (int i = stateData[8]; i < stateData[9]; i++) {
                    if (stateData[4 + i] < 0) continue;
                    ActorSprite linked = getOrSpawnChild(stateData[4 + i], true);
                    if (linked == null) continue;
                    linked.faceTowards(player);
                    linked.setFlag(-2147483640);
                    linked.selectAction(linked.actionId);
                    stepTimer = 0;
                    stateData[8] = i + 1;
                    return;
                }
            }
            return;
        case 5:
            if (hasFlag(1140850688)) {
                selectAction(4); stepTimer = stateData[3];
            }
            return;
        case 8:
            // Actions 8 and 9 drive the child named by stateData[4]; action 9 also advances itself
            // to 10.
            ActorSprite sub = getOrSpawnChild(stateData[4], true);
            sub.selectAction(0);
            break;
        case 9:
            ActorSprite stage = getOrSpawnChild(stateData[4], true);
            stage.selectAction(1);
            selectAction(10);
            break;
        }

        if (actionId == 1 && hasFlag(1140850688)) selectAction(2);
        // In action 11 the player must overlap it and hold key mask 16384. The player then starts
        // action 41, the child switches to action 1, and this actor moves to 12, which goes to 13
        // when its animation ends.
        if (actionId == 11 && overlapsActor(player) && Input.isHeld(16384)) {
            player.startAction(41);
            player.selectAction(ActionTable.actions[41][0]);
            ActorSprite linked = getOrSpawnChild(stateData[4], true);
            linked.selectAction(1); selectAction(12);
        }
        if (actionId == 12 && hasFlag(1140850688)) selectAction(13);
    }

    /** Dispatch to specialist rendering when appropriate, else default. */
    public final void paint(Graphics g) {
        // A negative animationId draws nothing, and rope anchors use their own chain drawing.
        if (animationId < 0) return;
        if (classId == 14) { paintRope(g); return; }
        Sprite sprite = GameWorld.sprites[animationId];
        int drawX = (posX >> 8) - GameWorld.cameraX;
        int drawY = (posY >> 8) - GameWorld.cameraY;
        sprite.draw(g, actionId, sequenceIndex, drawX, drawY,
                    hasFlag(-2147483647));
    }

    /**
     * Draw the rope as a chain of segments.
     * Segments up to stateData[2] follow the swing angle; the rest hang straight down.
     */
    private void paintRope(Graphics g) {
        // While the player swings on this rope (action 24 with this ropeId), the angle and the
        // number of angled segments come from the player: steerDepth 48 with 16 px segments bends
        // 3 segments. After the player leaves this rope, the swing keeps being updated until it
        // rests, and stateData[2] keeps its last value.
        if (GameWorld.player.pendingAction == 24 && GameWorld.player.ropeId == actorId) {
            stateData[0] = GameWorld.player.swingAngle;
            stateData[2] = GameWorld.player.steerDepth / stateData[3];
        } else if (!GameWorld.player.swingRest && GameWorld.player.pendingAction != 24) {
            if (GameWorld.player.ropeId == actorId) {
                GameWorld.player.updateSwing();
                stateData[0] = GameWorld.player.swingAngle;
            }
        } else {
            stateData[0] = 64;
        }

        Sprite sprite = GameWorld.sprites[animationId];
        g.setColor(0x00ff00);
        // The clip is set to the full screen before drawing, so an earlier clip cannot cut off the
        // chain.
        g.setClip(0, 0, Screen.width, Screen.height);

        int pathX = posX, pathY = posY;
        // Each segment is placed from the previous one, so the chain has stateData[1] + 1 pieces.
        // The anchor uses frame 1 at the rope position. Angled pieces step by a rotated vector of
        // segment length << 8, and the rest step straight down by one segment length.
        for (int seg = 0; seg <= stateData[1]; seg++) {
            int nx, ny;
            if (seg == 0) {
                nx = pathX; ny = pathY; // starting position
            } else if (seg <= stateData[2]) {
                // Follow swing angle
                nx = pathX + Geometry.rotateX(stateData[3] << 8, stateData[0]);
                ny = pathY + Geometry.rotateY(stateData[3] << 8, stateData[0]);
            } else {
                // Remaining segments hang straight down
                nx = pathX;
                ny = pathY + (stateData[3] << 8);
            }
            sprite.draw(g, seg == 0 ? 1 : 0, 0,
                        (nx >> 8) - GameWorld.cameraX,
                        (ny >> 8) - GameWorld.cameraY,
                        hasFlag(-2147483647));
            pathX = nx; pathY = ny;
        }
    }

}
