/*
 * Each test loads the level with the hero placed before a cutscene's trigger box, holds right (bit
 * 8) for six ticks so the scene starts, then checks how the scene treats the hero and that it
 * never plays twice.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The cutscene. */
public class CutsceneTest {
	private final Player hero = GameWorld.player;

	@Before
	public void start() {
		Play.level();
		Play.place(1340, 255);
	}

	@Test
	public void theDirectorsBoxStartsTheSceneItsActorsPlayItThenPlayResumesForGood() {
		Play.press(8);
		Play.tick(6);
		assertTrue(GameWorld.scriptGroup >= 0);
		int x = Play.x();
		String said = null;
		boolean bars = false;
		// The 125-tick bound makes a scene that never ends fail the asserts below instead of
		// looping forever.
		for (int i = 0; i < 125 && GameWorld.scriptGroup >= 0; i++) {
			Play.tick(1);
			if (GameWorld.scriptGroup >= 0)
				assertEquals("the hero is held", x, Play.x());
			if (GameWorld.dialogue != null)
				said = GameWorld.dialogue[0];
			bars |= GameWorld.scriptToggle;
		}
		assertEquals(-1, GameWorld.scriptGroup);
		// The dialogue box shows wrapped lines, so only the first must begin the script's text.
		assertTrue(said, GameData.dialogueLines[1].startsWith(said));
		assertTrue(bars);
		assertFalse(GameWorld.scriptToggle);
		assertEquals("the first one stands where its script ends", 1440, Play.actorOf(40).posX >> 8);
		assertNull("the second one was sent away", Play.actorOf(41));
		assertEquals("the director turned the hero", -1, hero.facingSign());
		Play.tick(2);
		assertTrue("he moves again", Play.x() != x);
		Play.place(1370, 255);
		Play.tick(3);
		assertEquals("the scene does not start again", -1, GameWorld.scriptGroup);
	}

	@Test
	public void theDirectorsFirstParameterLeavesTheHeroFreeOrHoldsHim() {
		// Changes the director's record before the scene so the hero stays free to walk during it.
		ActorSprite.writeSlot(39, (short) 16398, 2);
		Play.press(8);
		Play.tick(6);
		assertTrue(GameWorld.scriptGroup >= 0);
		int x = Play.x();
		Play.tick(5);
		assertTrue(Play.x() > x);
		for (int i = 0; i < 130 && GameWorld.scriptGroup >= 0; i++)
			Play.tick(1);
		assertTrue("he walked out of the director's view", GameWorld.cameraX > 1385);
		Play.release(8);
		Play.press(4);
		Play.tick(70);
		assertTrue("back in its box", Play.x() < 1385);
		assertEquals("the scene does not play again", -1, GameWorld.scriptGroup);
		assertNull(Play.actorOf(41));
	}
}
