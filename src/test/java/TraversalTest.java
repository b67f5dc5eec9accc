/*
 * Walks the hero through the level's traversal objects (rope, rail, pole, climb spots, water,
 * ladder and crates) and through pickups, sign and plate, camera and reward zones, exit, transport
 * and lever. Each test places him near the object, drives keys and ticks through Play, and asserts
 * pendingAction, actionId, position, or another actor's fields. Two tests load level 11 directly,
 * and one of them edits actorRecords before play to change a transport's links.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Traversal objects and level objects. */
public class TraversalTest {
	private final Player hero = GameWorld.player;

	@Before
	public void start() {
		Play.level();
	}

	@Test
	public void aRunningJumpCatchesTheRopeLeftAndRightSwingItAndFireLetsGo() {
		// A 4-tick run from 3166 and a jump reach the rope (24). Holding right swings him more
		// than 10 pixels across, and fire lets go into a fall (5).
		Play.place(3166, 255);
		Play.press(8);
		Play.tick(4);
		Play.release(8);
		Play.tap(1);
		Play.tick(16);
		assertEquals(24, hero.pendingAction);
		int left = Play.x(), right = Play.x();
		Play.press(8);
		for (int i = 0; i < 20; i++) {
			Play.tick(1);
			left = Math.min(left, Play.x());
			right = Math.max(right, Play.x());
		}
		Play.release(8);
		assertTrue("it swings", right - left > 10);
		Play.tap(16384);
		assertEquals(5, hero.pendingAction);
	}

	@Test
	public void aRailIsHungFromAndMovedAlong() {
		// A jump under the rail at 3325 hangs him (19) with y 180. His y stays 180 while right
		// carries him past 3360, and down drops him (6).
		Play.place(3325, 255);
		Play.tap(1);
		Play.tick(8);
		assertEquals(19, hero.pendingAction);
		assertEquals(180, Play.y());
		Play.press(8);
		Play.tick(20);
		assertTrue(Play.x() > 3360);
		assertEquals(180, Play.y());
		Play.release(8);
		Play.tap(2);
		assertEquals(6, hero.pendingAction);
	}

	@Test
	public void aPoleHoldsTheHeroUntilAHitKnocksHimOff() {
		// The pole pulls him to x 3520 above the floor. For up to 60 ticks the loop checks his y
		// stays put until a hit turns him to 10, after which he drops to 255.
		Play.place(3515, 255);
		Play.tap(1);
		Play.tick(6);
		assertEquals(18, hero.pendingAction);
		assertEquals(3520, Play.x());
		int y = Play.y();
		assertTrue("above the floor", y < 255);
		for (int i = 0; i < 60 && hero.pendingAction == 18; i++) {
			assertEquals("held there", y, Play.y());
			Play.tick(1);
		}
		assertEquals(10, hero.pendingAction);
		Play.tick(12);
		assertEquals("dropped onto the floor", 255, Play.y());
	}

	@Test
	public void climbSpotsAreHeldAndUpJumpsToTheNextOne() {
		// The first spot holds him at y 250. Up jumps him to the next one, 45 pixels higher at
		// 205.
		Play.place(3590, 255);
		Play.tap(1);
		Play.tick(4);
		assertEquals(20, hero.pendingAction);
		assertEquals(250, Play.y());
		Play.tick(10);
		Play.tap(1);
		Play.tick(12);
		assertEquals(20, hero.pendingAction);
		assertEquals(205, Play.y());
	}

	@Test
	public void theEndOfAClimbLetsGo() {
		Play.place(3700, 255);
		Play.tap(1);
		boolean held = false;
		// He must hold a spot on at least one of the 20 ticks and be idle at the end, so the last
		// spot let him go and he landed.
		for (int i = 0; i < 20; i++) {
			Play.tick(1);
			held |= hero.pendingAction == 20;
		}
		assertTrue(held);
		assertEquals("let go and landed", 0, hero.pendingAction);
	}

	@Test
	public void fallingOntoTheWaterSplashesAndWalkingOntoItStandsOnIt() {
		// Dropped from y 200 onto the water at 3808, he splashes (actions[30][4]) and the game
		// goes on. Up takes him onto it at 255.
		Play.place(3808, 200);
		Play.tick(13);
		assertEquals(30, hero.pendingAction);
		assertEquals(ActionTable.actions[30][4], hero.actionId);
		assertFalse("a splash", GameWorld.isFinished());
		Play.tap(1);
		Play.tick(8);
		assertEquals("up out of it onto it", ActionTable.actions[30][7], hero.actionId);
		assertEquals(255, Play.y());
		// Reloading gives a clean start; running right from 3740 takes him onto the water standing
		// at 255.
		Play.level();
		Play.place(3740, 255);
		Play.press(8);
		Play.tick(12);
		assertEquals(30, hero.pendingAction);
		assertEquals(255, Play.y());
	}

	@Test
	public void aLadderIsGrabbedAndClimbedOntoTheLedge() {
		// At the ladder's foot, down lets go. Ten ticks later he grabs again, and 40 ticks of up
		// carry him onto the block top at 191.
		Play.place(3925, 255);
		Play.tap(1);
		Play.tick(3);
		assertEquals(23, hero.pendingAction);
		Play.press(2);
		Play.tick(1);
		assertNotEquals("down at its foot lets go", 23, hero.pendingAction);
		Play.release(2);
		Play.tick(10);
		Play.tap(1);
		Play.tick(3);
		assertEquals(23, hero.pendingAction);
		Play.press(1);
		Play.tick(40);
		assertEquals(0, hero.pendingAction);
		assertEquals("on top of the block", 191, Play.y());
	}

	@Test
	public void aPushedCrateOpensTheDoorFromItsSwitch() {
		// Running into the crate from 4030 pushes it (26). After 45 more ticks actor 29 is in
		// action 10 and actor 30 has begun moving. Up then vaults him onto the crate, standing at
		// 230.
		Play.place(4030, 255);
		Play.press(8);
		Play.tick(5);
		assertEquals(26, hero.pendingAction);
		Play.tick(45);
		Play.release(8);
		assertEquals(10, Play.actorOf(29).actionId);
		assertTrue(Play.actorOf(30).actionId > 0);
		Play.tick(2);
		Play.press(1);
		assertEquals("up vaults onto the crate", 27, hero.pendingAction);
		Play.release(1);
		Play.tick(12);
		assertEquals(230, Play.y());
	}

	@Test
	public void fireBesideACrateGrabsItBackPullsItAndFireLetsGo() {
		// Fire beside the crate grabs it. Four ticks of left pull it back to 4050, and a second
		// fire lets go, leaving him idle within 2 ticks.
		Play.place(4030, 255);
		Play.tick(2);
		Play.tap(16384);
		assertEquals(ActionTable.actions[26][1], hero.actionId);
		Play.press(4);
		Play.tick(4);
		Play.release(4);
		assertEquals(4050, Play.actorOf(28).posX >> 8);
		Play.tap(16384);
		Play.tick(2);
		assertEquals(0, hero.pendingAction);
	}

	@Test
	public void aCratePushedOffALedgeCrushesWhatItFallsOn() {
		// From the ledge top at 4220 he pushes the crate off. Its fall kills actor 32, and the
		// kill adds 20 energy.
		Play.place(4220, 207);
		Play.press(8);
		Play.tick(50);
		Play.release(8);
		Play.tick(20);
		assertNull(Play.actorOf(32));
		assertEquals(20, hero.timers[1]);
	}

	@Test
	public void aCameraZoneHoldsTheCameraUntilItsActorsAreDead() {
		// At 4380 the zone pins the camera at 4180, which is 4300 minus half the 240 view. Zeroing
		// actor 32's health and deactivating it frees the camera to follow him: 4380 + 30 - 120 =
		// 4290.
		Play.place(4100, 255);
		Play.press(8);
		Play.tick(15);
		Play.release(8);
		Play.place(4380, 255);
		Play.tick(2);
		assertEquals(4300 - 120, GameWorld.cameraX);
		Play.actorOf(32).timers[0] = 0;
		Play.actorOf(32).deactivate(false);
		Play.tick(2);
		assertEquals(4380 + 30 - 120, GameWorld.cameraX);
	}

	@Test
	public void pickupsGiveHealthOrEnergy() {
		// From 10 health, the pickups give +50 to 60 and +10 to 70. Reset to 10, the third fills
		// him to 100, and the fourth brings energy to 100.
		hero.timers[0] = 10;
		Play.place(3060, 255);
		Play.press(8);
		Play.tick(6);
		assertEquals("+50", 60, hero.timers[0]);
		Play.tick(8);
		assertEquals("+10", 70, hero.timers[0]);
		hero.timers[0] = 10;
		Play.tick(7);
		assertEquals("full", 100, hero.timers[0]);
		Play.tick(8);
		assertEquals(100, hero.timers[1]);
	}

	@Test
	public void aSignHoldsTheHeroUntilItsKeyAndAPlateShowsWhileTouched() {
		Play.place(2980, 255);
		Play.tick(2);
		// The flag on actor 19 is set while he is near and has cleared after he runs right for 20
		// ticks. While left is held his x does not change and the label shows, until fire closes
		// sign 18 and left moves him again.
		assertTrue(Play.actorOf(19).hasFlag(-2147483640));
		Play.press(8);
		Play.tick(20);
		Play.release(8);
		int x = Play.x();
		assertFalse(Play.actorOf(19).hasFlag(-2147483640));
		Play.press(4);
		Play.tick(50);
		assertEquals("held", x, Play.x());
		assertTrue("its label is shown", GameWorld.textTime > 0);
		Play.release(4);
		Play.press(16384);
		Play.release(16384);
		Play.tick(20);
		assertNull("the sign closed", Play.actorOf(18));
		Play.press(4);
		Play.tick(4);
		assertTrue(Play.x() < x);
	}

	@Test
	public void aRewardZoneGivesItsRewardOnce() {
		// Running through the zone from 4540 gives 50 energy, and 10 more ticks leave it at 50.
		Play.place(4540, 255);
		Play.press(8);
		Play.tick(10);
		assertEquals(50, hero.timers[1]);
		Play.tick(10);
		assertEquals(50, hero.timers[1]);
	}

	@Test
	public void theExitLeadsToTheNextSceneAndItsRideBackToTheFirst() {
		// Standing on the exit at 4700 loads scene 11. There, running right from 530 must show the
		// ride (45) and return to scene 10 within 10 ticks.
		Play.place(4700, 255);
		Play.tick(2);
		assertEquals(11, GameWorld.sceneId);
		Play.place(530, 255);
		Play.press(8);
		boolean rode = false;
		for (int i = 0; i < 10 && GameWorld.sceneId == 11; i++) {
			Play.tick(1);
			rode |= hero.pendingAction == 45;
		}
		assertTrue(rode);
		assertEquals(10, GameWorld.sceneId);
	}

	@Test
	public void aTransportReleasesItsLinkedActorsInTurnAndALeverOpensADoor() {
		// In level 11 the transport lets actor 2 out after about 30 ticks and actor 3 about 31
		// ticks after that. At 400, fire pulls the lever (41), and 12 ticks later actor 5 is in
		// action 2.
		GameWorld.loadLevel(11);
		Play.place(150, 255);
		Play.tick(2);
		assertNull(Play.actorOf(2));
		Play.tick(30);
		assertNotNull(Play.actorOf(2));
		assertNull(Play.actorOf(3));
		Play.tick(31);
		assertNotNull(Play.actorOf(3));
		Play.place(400, 255);
		Play.tick(2);
		Play.press(16384);
		assertEquals(41, hero.pendingAction);
		Play.release(16384);
		Play.tick(12);
		assertEquals(2, Play.actorOf(5).actionId);
	}

	@Test
	public void aTransportWhoseFirstLinkIsUnsetReleasesTheOthersInTurn() {
		GameWorld.loadLevel(11);
		// Setting the first link to -1 and the next two to 2 and 3 makes the transport skip the
		// unset link. It must still release 2 and then 3 at the same pace.
		int at = GameWorld.actorBase[1] + 17; // its three linked actors
		GameWorld.actorRecords[at] = -1;
		GameWorld.actorRecords[at + 1] = 2;
		GameWorld.actorRecords[at + 2] = 3;
		Play.place(150, 255);
		Play.tick(32);
		assertNotNull(Play.actorOf(2));
		assertNull(Play.actorOf(3));
		Play.tick(31);
		assertNotNull(Play.actorOf(3));
	}
}
