/*
 * Checks the hero's movement states on the level loaded by Play.level: idle and running, crouching
 * and crawling, walls and slopes, falls, ledges, wall clings, climbable walls, water, the barrier,
 * run walls and hiding places. Each test places him at a pixel x where the level has the feature
 * and drives keys and ticks through Play. It then asserts pendingAction, the table entry in
 * actionId, facing and position. Positions are in pixels, which is posX and posY shifted right by
 * 8.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The hero's moves on the ground, in the air, on ledges and walls. */
public class MovesTest {
	private final Player hero = GameWorld.player;

	@Before
	public void start() {
		Play.level();
	}

	@Test
	public void idleFidgetsAndATapOfRunStepsOnThenStops() {
		// Four ticks of run, then release: pendingAction goes to 2, to 3 after 8 more ticks and to
		// 0 after 6 more. A long idle then plays actions[0][1].
		Play.press(8);
		Play.tick(4);
		Play.release(8);
		assertEquals(2, hero.pendingAction);
		Play.tick(8);
		assertEquals(3, hero.pendingAction);
		Play.tick(6);
		assertEquals(0, hero.pendingAction);
		Play.tick(60);
		assertEquals(ActionTable.actions[0][1], hero.actionId);
	}

	@Test
	public void downCrouchesForwardCrawlsAndStepKeysStep() {
		Play.press(2);
		assertEquals(4, hero.pendingAction);
		// Crouching moves the top of his box, bounds[1], to 24 pixels above his feet.
		assertEquals(-24, hero.bounds[1]);
		Play.tick(6);
		Play.press(8);
		assertEquals(ActionTable.actions[4][2], hero.actionId);
		int x = Play.x();
		Play.tick(6);
		assertTrue(Play.x() > x);
		Play.release(8);
		Play.tick(6);
		Play.tap(8);
		assertEquals("a tap forward steps", ActionTable.actions[4][1], hero.actionId);
		Play.tick(10);
		x = Play.x();
		// Key 256 uses the same step action as a forward tap, but x falls while the facing stays
		// 1.
		Play.tap(256);
		assertEquals(ActionTable.actions[4][1], hero.actionId);
		assertEquals("a step back keeps the facing", 1, hero.facingSign());
		Play.tick(6);
		assertTrue(Play.x() < x);
		// A tap of up leaves the crouch for pendingAction 0.
		Play.tap(1);
		assertEquals(0, hero.pendingAction);
	}

	@Test
	public void wallsStopHim() {
		Play.press(4);
		Play.tick(30);
		// Running left from the start, the wall stops him at x 24 however long the key is held.
		assertEquals(24, Play.x());
	}

	@Test
	public void slopesCarryHimUpAndDown() {
		Play.place(270, 255);
		Play.press(8);
		int top = 255;
		// On every one of the 40 ticks he must still be running (1). The lowest y seen, 239, is
		// the top of the rise, 16 pixels above the floor at 255.
		for (int i = 0; i < 40; i++) {
			Play.tick(1);
			top = Math.min(top, Play.y());
			assertEquals(1, hero.pendingAction);
		}
		assertEquals("on top of the rise", 239, top);
		assertEquals(255, Play.y());
	}

	@Test
	public void walkingOffAnEdgeFallsAndLands() {
		// From 1000, running left takes him off an edge into a fall (6). After 40 ticks he has
		// landed either idle (0) or on the climbable wall (28) below.
		Play.place(1000, 255);
		Play.press(4);
		Play.tick(8);
		assertEquals(6, hero.pendingAction);
		Play.release(4);
		Play.tick(40);
		assertTrue(hero.pendingAction == 28 || hero.pendingAction == 0);
	}

	@Test
	public void aFallOfMoreThan192PixelsKills() {
		// From 955 a one-tick run takes him over a drop of more than 192 pixels. The landing kills
		// him, and the restart puts him at 40 with full health.
		Play.place(955, 255);
		Play.press(8);
		Play.release(8);
		Play.tick(40);
		assertEquals("the level restarted", 40, Play.x());
		assertEquals(100, hero.timers[0]);
	}

	@Test
	public void aJumpCatchesALedgeAndUpClimbsOnTop() {
		Play.place(600, 255);
		// The jump catches the ledge within 3 ticks, with his feet hanging at 207. A second up
		// climbs (12), and after 12 ticks he stands on top, past 608.
		Play.tap(1);
		Play.tick(3);
		assertEquals(13, hero.pendingAction);
		assertEquals("hangs from the ledge's top", 207, Play.y());
		Play.tap(1);
		assertEquals(12, hero.pendingAction);
		Play.tick(12);
		assertEquals(0, hero.pendingAction);
		assertEquals(207, Play.y());
		assertTrue(Play.x() > 608);
	}

	@Test
	public void downOnALedgeEndClimbsDownToHangThenDrops() {
		// At the ledge end, down turns him to face the drop and climbs down to hang. A second down
		// drops him to the floor at 255, right of 672.
		Play.place(662, 207);
		Play.tap(2);
		assertEquals(12, hero.pendingAction);
		assertEquals("turned to the ledge", -1, hero.facingSign());
		Play.tick(10);
		assertEquals(13, hero.pendingAction);
		Play.tap(2);
		Play.tick(15);
		assertEquals(255, Play.y());
		assertTrue(Play.x() > 672);
	}

	@Test
	public void upAgainInTheAirAgainstAStepVaultsOffIt() {
		Play.place(471, 255);
		Play.tap(1);
		Play.tick(3);
		// A second up in the air beside the step gives 16. After 8 ticks this becomes a fall (5)
		// facing left, away from the step.
		Play.tap(1);
		assertEquals(16, hero.pendingAction);
		Play.tick(8);
		assertEquals(5, hero.pendingAction);
		assertEquals(-1, hero.facingSign());
	}

	@Test
	public void forwardAgainstAWallEdgeClingsAndUpPushesOff() {
		Play.place(715, 255);
		Play.press(8);
		Play.tick(4);
		// Releasing and then pressing right again against the wall edge gives the cling (14); up
		// then pushes off into a jump facing away.
		Play.release(8);
		Play.press(8);
		assertEquals(14, hero.pendingAction);
		Play.tap(1);
		Play.tick(4);
		assertEquals(5, hero.pendingAction);
		assertEquals("jumps away from the wall", -1, hero.facingSign());
	}

	@Test
	public void aClimbableWallIsGrabbedClimbedAndLeftSideways() {
		Play.place(1000, 255);
		Play.press(4);
		// He falls off the edge at 1000 onto the climbable wall. Holding up climbs him over its
		// top to stand at 255.
		Play.tick(5);
		Play.release(4);
		Play.tick(8);
		assertEquals(28, hero.pendingAction);
		Play.press(1);
		Play.tick(15);
		assertEquals("climbed over the top", 0, hero.pendingAction);
		assertEquals(255, Play.y());
		Play.release(1);
		// Back on the wall's top, down climbs him onto it. Holding down moves him lower, and
		// releasing down plays actions[28][4].
		Play.place(1000, 255);
		Play.tap(2);
		assertEquals("down on its top climbs down onto it", 28, hero.pendingAction);
		Play.tick(8);
		int y = Play.y();
		Play.press(2);
		Play.tick(4);
		assertTrue(Play.y() > y);
		Play.release(2);
		assertEquals("releasing down lets go", ActionTable.actions[28][4], hero.actionId);
		// Reloading clears the let-go state from the previous part. Left from the wall plays
		// actions[28][5], and 10 ticks later he is falling (6).
		Play.level();
		Play.place(1000, 255);
		Play.tap(2);
		Play.tick(8);
		Play.tap(4);
		assertEquals("left leaves it", ActionTable.actions[28][5], hero.actionId);
		assertEquals(-1, hero.facingSign());
		Play.tick(10);
		assertEquals("and he falls clear of it", 6, hero.pendingAction);
	}

	@Test
	public void crawlingIntoWaterWadesAndUpLeapsOut() {
		// Crouching and then crawling right from 1100 into the water gives wading (34). After the
		// keys are let go, up leaps out (35) to above 230.
		Play.place(1100, 255);
		Play.press(2);
		Play.tick(3);
		Play.press(8);
		Play.tick(8);
		assertEquals(34, hero.pendingAction);
		Play.release(8);
		Play.release(2);
		Play.tap(1);
		assertEquals(35, hero.pendingAction);
		Play.tick(8);
		assertTrue(Play.y() < 230);
	}

	@Test
	public void theBarrierKillsAndTheLevelRestarts() {
		// Running into the barrier at 820 kills him within 3 ticks (11), and the level restarts
		// with him at 40.
		Play.place(820, 255);
		Play.press(8);
		Play.tick(3);
		assertEquals(11, hero.pendingAction);
		Play.release(8);
		Play.tick(40);
		assertEquals(40, Play.x());
	}

	@Test
	public void upBesideARunWallRunsUpItAndUpOnAHidingPlaceHides() {
		// Up beside the run wall at 1207 runs up it (15) to above 240. At 1320, up gives the
		// hiding action (36), which sets suspended, and down brings him back to idle.
		Play.place(1207, 255);
		Play.press(1);
		Play.tick(2);
		assertEquals(15, hero.pendingAction);
		Play.tick(5);
		assertTrue(Play.y() < 240);
		Play.release(1);
		Play.place(1320, 255);
		Play.tap(1);
		assertEquals(36, hero.pendingAction);
		Play.tick(8);
		assertTrue("hidden from the enemies", hero.suspended);
		Play.tap(2);
		Play.tick(8);
		assertEquals(0, hero.pendingAction);
	}
}
