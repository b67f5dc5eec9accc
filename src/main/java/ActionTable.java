/**
 * The hero's animation actions for each of his states: actions[state][i] is an action of
 * the hero's animation set (/anim0.txt); -1 where the state has no such action.
 */
public final class ActionTable {
	public static final int[][] actions = {
			{ 0, 1 }, // 0 idle, fidget
			{ 2 }, // 1 run
			{ 3 }, // 2 step on after a run
			{ 4 }, // 3 stop
			{ 5, 6, 7 }, // 4 crouch, crouch step, crawl
			{ 8, 9, 10, 11, 10, 80, 81, 82, -1, -1, -1, -1 }, // 5 jump: take-off, rise forward, fall, rise, fall, running jump
			{ 10 }, // 6 fall
			{ 12, 12 }, // 7 land
			{ -1, -1, -1, -1, -1, 41, 42, 43 }, // 8 attacks: running, to the side, special
			{ 44 }, // 9 kill from behind
			{}, // 10 hurt keeps the action it had
			{ 20, 21 }, // 11 death
			{ 13, 14 }, // 12 climb up, climb down
			{ 15, -1, -1 }, // 13 hang
			{ 16, 17, 18 }, // 14 cling to a wall edge, slide, push off
			{ 19 }, // 15 run up a wall
			{ 32 }, // 16 vault
			{}, // 17
			{ -1, 22 }, // 18 pole
			{ 23, 24, 25, 26 }, // 19 rail: move, hang, hurt, kick
			{ 27 }, // 20 climb spot
			{}, {}, // 21, 22
			{ 28, 29, 30, 31 }, // 23 ladder: grab, hold, up, down
			{ 33, 34, 35, 36, 37 }, // 24 rope: hang, left, right, up, down
			{}, // 25
			{ 45, 46, 48, 47 }, // 26 crate: push ready, pull ready, push, pull
			{ 49 }, // 27 over a crate
			{ 50, 51, 52, 53, 54, 55, 56 }, // 28 climbable wall
			{}, // 29
			{ 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67 }, // 30 water surface and vehicle
			{}, {}, {}, // 31 - 33
			{ 68, 69 }, // 34 wade
			{ 70 }, // 35 leap out of the water
			{ 71, 72, 73, 74 }, // 36 hide
			{}, {}, {}, {}, // 37 - 40
			{ 75 }, // 41 fire a transport
			{}, {}, {}, // 42 - 44
			{ 76, 77, 78 }, // 45 ride
			{ 79 }, // 46
	};
}
