import javax.microedition.lcdui.Graphics;

/**
 * One animation set, read from the resource /anim{id}.txt. Each action is a line
 * "a vx vy ax ay" (its motion, in pixels a tick) followed by its frames, each a line
 * "f ticks left top right bottom" (the body box, feet at 0, facing right) and, for a frame
 * that hits, "attack-left attack-top attack-right attack-bottom damage push pushTicks hitAction".
 * There is no art: a frame is drawn as its body box in the set's colour ("c rrggbb").
 */
public final class Sprite {
	public int color;
	public int[] frameCounts;
	public short[] actionOffsets;
	public short[] frameData; // per frame: ticks << 10, then the index of its hit or -1
	public int[] motionIndex;
	public byte[] motionData; // per action: vx, vy, ax, ay and one spare
	private short[] boxes; // per frame: the body box
	private short[] hits; // per hit: the attack box, damage, push, push ticks, hit action
	private short[] body = new short[4], attack = new short[4];

	public Sprite(String[] lines) {
		int actions = 0, frames = 0, hitCount = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].charAt(0) == 'a')
				actions++;
			else if (lines[i].charAt(0) == 'f') {
				frames++;
				if (GameData.numbers(lines[i].substring(1)).length > 5)
					hitCount++;
			}
		}
		frameCounts = new int[actions];
		actionOffsets = new short[actions];
		motionIndex = new int[actions];
		motionData = new byte[actions * 5];
		frameData = new short[frames * 2];
		boxes = new short[frames * 4];
		hits = new short[hitCount * 8];
		int action = -1, frame = 0, hit = 0;
		for (int i = 0; i < lines.length; i++) {
			char kind = lines[i].charAt(0);
			int[] n = kind == 'c' ? null : GameData.numbers(lines[i].substring(1));
			if (kind == 'c') {
				color = Integer.parseInt(lines[i].substring(1).trim(), 16);
			} else if (kind == 'a') {
				action++;
				actionOffsets[action] = (short) (frame * 2);
				motionIndex[action] = action;
				for (int k = 0; k < 4; k++)
					motionData[action * 5 + k] = (byte) n[k];
			} else if (kind == 'f') {
				frameCounts[action]++;
				frameData[frame * 2] = (short) (n[0] << 10);
				frameData[frame * 2 + 1] = (short) (n.length > 5 ? hit : -1);
				for (int k = 0; k < 4; k++)
					boxes[frame * 4 + k] = (short) n[1 + k];
				if (n.length > 5) {
					for (int k = 0; k < 8; k++)
						hits[hit * 8 + k] = (short) n[5 + k];
					hit++;
				}
				frame++;
			}
		}
	}

	private int frameOf(int action, int seq) {
		return actionOffsets[action] / 2 + seq;
	}

	private int hitOf(int action, int seq) {
		return frameData[frameOf(action, seq) * 2 + 1];
	}

	// 1: the body box, 2: the attack box (empty where the frame does not hit)
	public short[] getRect(int type, int action, int seq) {
		if (type == 1) {
			System.arraycopy(boxes, frameOf(action, seq) * 4, body, 0, 4);
			return body;
		}
		int h = hitOf(action, seq);
		for (int k = 0; k < 4; k++)
			attack[k] = h < 0 ? 0 : hits[h * 8 + k];
		return attack;
	}

	public boolean isHitFrame(int action, int seq) {
		return hitOf(action, seq) >= 0;
	}

	// the damage of the frame's hit (15: a kill), 0 where it does not hit
	public int getDamage(int action, int seq) {
		int h = hitOf(action, seq);
		return h < 0 ? 0 : hits[h * 8 + 4];
	}

	public int pushDistance(int action, int seq) {
		int h = hitOf(action, seq);
		return h < 0 ? 0 : hits[h * 8 + 5];
	}

	public int pushTime(int action, int seq) {
		int h = hitOf(action, seq);
		return h < 0 ? 0 : hits[h * 8 + 6];
	}

	public int hitAction(int action, int seq) {
		int h = hitOf(action, seq);
		return h < 0 ? -1 : hits[h * 8 + 7];
	}

	public void draw(Graphics g, int action, int seq, int x, int y, boolean flipX) {
		if (action < 0 || action >= frameCounts.length || frameCounts[action] == 0)
			return;
		short[] r = getRect(1, action, seq);
		int left = flipX ? -r[2] : r[0], right = flipX ? -r[0] : r[2];
		g.setColor(color);
		g.fillRect(x + left, y + r[1], right - left + 1, r[3] - r[1] + 1);
		g.setColor(0xffffff);
		g.fillRect(flipX ? x + left : x + right - 2, y + r[1], 3, 3); // the side it faces
		r = getRect(2, action, seq);
		if (r[0] != r[2]) {
			left = flipX ? -r[2] : r[0];
			right = flipX ? -r[0] : r[2];
			g.drawRect(x + left, y + r[1], right - left, r[3] - r[1]);
		}
	}
}
