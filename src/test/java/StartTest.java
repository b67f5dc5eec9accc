/*
 * Checks the basics of a freshly loaded level. These are actor activation and release as the view
 * moves, camera placement, running, turning, jumping and landing, and a looped action played
 * backwards staying within its frames.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The level loads and plays; the ground moves. */
public class StartTest {
	@Before
	public void start() {
		Play.level();
	}

	@Test
	public void levelLoadsActivatesNearActorsAndCentresTheCamera() {
		Play.tick(1);
		// After one tick the player heads the list of active slots.
		assertSame(GameWorld.player, GameWorld.actors[GameWorld.firstSlot]);
		assertNotNull("the pickup near the start is active", Play.actorOf(1));
		assertNull("the far pickup is not", Play.actorOf(2));
		// The view is 240 pixels wide, and the hero must lie inside it.
		assertTrue(GameWorld.cameraX <= Play.x() && Play.x() < GameWorld.cameraX + 240);
		assertEquals(255, Play.y());
	}

	@Test
	public void actorsActivateAsTheViewReachesThemAndAreReleasedWhenItLeaves() {
		Play.place(2800, 255);
		Play.tick(1);
		assertNotNull(Play.actorOf(2));
		assertNull("the first pickup left the view", Play.actorOf(1));
	}

	@Test
	public void heldRightRunsRightOnTheGroundAndLeftTurnsHim() {
		int x = Play.x();
		Play.press(8);
		Play.tick(10);
		assertEquals(1, GameWorld.player.pendingAction);
		assertTrue(Play.x() > x + 20);
		assertEquals(255, Play.y());
		Play.release(8);
		Play.tick(10);
		assertEquals(0, GameWorld.player.pendingAction);
		Play.press(4);
		assertEquals(-1, GameWorld.player.facingSign());
		x = Play.x();
		Play.tick(10);
		assertTrue(Play.x() < x - 20);
	}

	@Test
	public void aLoopPlayedBackwardsWrapsToItsLastFrame() {
		Player hero = GameWorld.player;
		// The flag masks are set as the test name describes, so actions[28][0] plays backwards as
		// a loop. Ten advanceFrame calls must then wrap from frame 0 to the last frame instead of
		// going negative.
		hero.clearFlag(1107296256);
		hero.setFlag(1207959552);
		hero.selectAction(ActionTable.actions[28][0]);
		int last = GameWorld.sprites[0].frameCounts[hero.actionId] - 1;
		for (int i = 0; i < 10; i++) {
			hero.advanceFrame();
			assertTrue("frame " + hero.sequenceIndex, hero.sequenceIndex >= 0 && hero.sequenceIndex <= last);
		}
	}

	@Test
	public void upJumpsAndLands() {
		Play.press(1);
		Play.release(1);
		int top = Play.y();
		for (int i = 0; i < 15; i++) {
			Play.tick(1);
			top = Math.min(top, Play.y());
		}
		// He must rise more than 40 pixels within 15 ticks, then be back at 255 and idle 30 ticks
		// later.
		assertTrue("he rose " + (255 - top), top < 215);
		Play.tick(30);
		assertEquals(255, Play.y());
		assertEquals(0, GameWorld.player.pendingAction);
	}
}
