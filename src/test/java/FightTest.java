/*
 * Checks combat on a freshly loaded level: the hero's attacks and special strike, damage and death
 * with the restart, and how each enemy and hazard along the level behaves. Each test begins from
 * Play.level, puts the hero at a pixel position, feeds keys and ticks through Play, and reads the
 * hero's and actors' fields. Going by the assertions on hits, pickups and restart, timers[0] is
 * health out of 100 and timers[1] is energy. Play.actorOf looks actors up by their level id and
 * gives null once an actor is no longer active.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Fighting, hurt, death and restart, the enemies and hazards. */
public class FightTest {
	/**
	 * JUnit reads this when it builds the test instance, which is before start reloads the level,
	 * so the tests assume loadLevel keeps the same Player object in GameWorld.player.
	 */
	private final Player hero = GameWorld.player;

	@Before
	public void start() {
		Play.level();
	}

	// the hero at x facing the way given, after the actors near him had a tick
	private void stand(int x, int facing) {
		Play.place(x, 255);
		hero.setFacing(facing);
		hero.updateBoxes();
		// Two ticks let the actors near the new spot activate and react before the test acts.
		Play.tick(2);
	}

	@Test
	public void fireHitsAndFireAgainChainsTheCombo() {
		stand(1530, 1);
		ActorSprite fighter = Play.actorOf(4);
		// A tap presses for one tick and releases on the next, so the attack has already started
		// when actionId is read.
		Play.tap(16384);
		assertEquals(38, hero.actionId);
		Play.tick(3);
		// Fighter 4 is left at 20 health, and a second fire while the attack plays chains it into
		// action 39.
		assertEquals("the hit cost it health", 20, fighter.timers[0]);
		Play.tap(16384);
		Play.tick(8);
		assertEquals(39, hero.actionId);
	}

	@Test
	public void anUpLeftOrUpRightKeyAttacksToThatSide() {
		Play.tap(32);
		assertEquals(8, hero.pendingAction);
		assertEquals(ActionTable.actions[8][6], hero.actionId);
		assertEquals(-1, hero.facingSign());
	}

	@Test
	public void theSpecialKeyAtFullEnergyStrikesWithAScreenEffect() {
		Play.tap(16);
		// With energy below full the key does nothing. Setting timers[1] to 100 fills it, and the
		// strike then spends it all, back to 0.
		assertEquals("not without full energy", 0, hero.pendingAction);
		hero.timers[1] = 100;
		Play.tap(16);
		assertEquals(ActionTable.actions[8][7], hero.actionId);
		assertEquals(0, hero.timers[1]);
		// The screen effect comes on partway through the strike and has gone again 21 ticks in.
		Play.tick(9);
		assertTrue(GameWorld.effectActive);
		Play.tick(12);
		assertFalse(GameWorld.effectActive);
	}

	@Test
	public void fireBehindAnEnemyFacingAwayKillsItAndAddsEnergy() {
		// At 1585 facing left, the hero is behind fighter 4, which also faces left. Fire then
		// gives action 9 instead of the plain attack and empties the fighter's health at once.
		stand(1585, -1);
		ActorSprite fighter = Play.actorOf(4);
		assertEquals("it faces away", -1, fighter.facingSign());
		Play.tap(16384);
		assertEquals(9, hero.pendingAction);
		assertEquals(0, fighter.timers[0]);
		Play.tick(20);
		assertNull("its death played and it is gone", Play.actorOf(4));
		// The kill adds 20 energy, from 0 to 20.
		assertEquals(20, hero.timers[1]);
	}

	@Test
	public void hitsHurtTheHeroAndAtNoHealthHeDiesAndRestartsAtTheCheckpoint() {
		// Passing 1420 for one tick sets the point the restart returns to. At 10 health in front
		// of the fighter, its blows bring him to action 11. Forty ticks later he is back at 1420
		// with 100 health.
		Play.place(1420, 255);
		Play.tick(1);
		stand(1530, 1);
		hero.timers[0] = 10;
		Play.tick(12);
		assertEquals(11, hero.pendingAction);
		Play.tick(40);
		assertEquals(1420, Play.x());
		assertEquals(100, hero.timers[0]);
	}

	@Test
	public void aFighterPatrolsWithinItsRangeAndTurns() {
		stand(1400, 1);
		ActorSprite fighter = Play.actorOf(4);
		boolean turned = false;
		// Over 80 ticks the fighter must stay within 50 pixels of 1560 and face right at least
		// once.
		for (int i = 0; i < 80; i++) {
			Play.tick(1);
			turned |= fighter.facingSign() == 1;
			assertTrue(Math.abs((fighter.posX >> 8) - 1560) <= 50);
		}
		assertTrue(turned);
	}

	@Test
	public void aFighterThatHoldsItsPositionShootsOnSight() {
		stand(1900, 1);
		ActorSprite fighter = Play.actorOf(7);
		// The loop stops at the first damage, which must be exactly 10, dealt while fighter 7 is
		// in action 10 and still at 2040.
		for (int i = 0; i < 40 && hero.timers[0] == 100; i++)
			Play.tick(1);
		assertEquals(10, fighter.actionId);
		assertEquals(90, hero.timers[0]);
		assertEquals(2040, fighter.posX >> 8);
	}

	/**
	 * Returns how many ticks pass before health first drops below 100, capped at 100, so a result
	 * of 100 means nothing hit.
	 */
	private int ticksUntilHurt(int x) {
		stand(x, 1);
		int i = 0;
		while (hero.timers[0] == 100 && i < 100) {
			Play.tick(1);
			i++;
		}
		return i;
	}

	@Test
	public void aGuardFiresBoltsThatHurt() {
		assertTrue(ticksUntilHurt(2120) < 100);
		// This holds only if the bolt is the first hit and the only one by the time the loop
		// stops.
		assertEquals("a bolt does 5", 95, hero.timers[0]);
	}

	@Test
	public void aShooterFiresAfterItsDelay() {
		int ticks = ticksUntilHurt(2280);
		assertTrue(ticks > 40 && ticks < 100);
	}

	@Test
	public void aShotThatMissesIsGoneOnceOutOfView() {
		// Facing left at 2400, every shot misses. On each tick, any active actor of class 16 with
		// no level id (actorId below 0) must pass inBounds(14), so a shot cannot linger out of
		// view.
		stand(2400, -1);
		for (int i = 0; i < 100; i++) {
			Play.tick(1);
			for (int slot = GameWorld.firstSlot; slot >= 0; slot = GameWorld.nextSlot[slot]) {
				ActorSprite a = GameWorld.actors[slot];
				assertTrue(a.classId != 16 || a.actorId >= 0 || a.inBounds(14));
			}
		}
		assertEquals(100, hero.timers[0]);
	}

	@Test
	public void aBladeStrikesAfterItsPause() {
		int ticks = ticksUntilHurt(2440);
		assertTrue(ticks > 30 && ticks < 100);
	}

	@Test
	public void aRockFallsHurtsAndGoesBackHome() {
		// The rock needs more than 40 ticks to land its hit, and one tick later it is back at
		// height 150.
		assertTrue(ticksUntilHurt(2540) > 40);
		Play.tick(1);
		assertEquals(150, Play.actorOf(11).posY >> 8);
	}

	@Test
	public void aPlatformHoldsTheHeroThenFallsAndComesBack() {
		stand(2600, 1);
		stand(2656, 1);
		ActorSprite platform = Play.actorOf(12);
		// The platform holds him at 255 for 10 ticks and then falls with him. After his health is
		// restored and he is moved off, 40 ticks bring it back to 256 with pendingAction 0.
		Play.tick(10);
		assertEquals("it holds him", 255, Play.y());
		Play.tick(10);
		assertTrue("it fell with him", Play.y() > 260 && (platform.posY >> 8) > 256);
		hero.timers[0] = 100;
		Play.place(2600, 255);
		Play.tick(40);
		assertEquals(256, platform.posY >> 8);
		assertEquals(0, platform.pendingAction);
	}

	@Test
	public void aBoxBreaksOnTouchAndDropsItsPickup() {
		// Health 20 plus the box's pickup of 50 gives the 70 checked after he runs into box 13 and
		// it breaks.
		hero.timers[0] = 20;
		stand(2730, 1);
		Play.press(8);
		Play.tick(12);
		Play.release(8);
		Play.tick(8);
		assertNull(Play.actorOf(13));
		assertEquals(70, hero.timers[0]);
	}

	@Test
	public void hitSparksGiveTheirSlotBackWhenTheyEnd() {
		// One spark per tick for 100 ticks. This passes only if no spawn fails for want of a free
		// slot, which needs each spark to give its slot back when it ends.
		for (int i = 0; i < 100; i++) {
			ActorSprite.spawn(4, 25, hero.posX, hero.posY, false);
			Play.tick(1);
		}
	}
}
