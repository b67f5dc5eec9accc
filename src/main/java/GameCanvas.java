import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's screen and its loop: keys into Input, a tick of GameWorld, a paint, at a steady frame rate. */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int FRAME_MILLIS = 50;
	public volatile boolean running = true;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	public void run() {
		GameWorld.loadLevel(GameWorld.FIRST_SCENE);
		while (running) {
			long start = System.currentTimeMillis();
			Input.poll();
			GameWorld.update();
			repaint();
			serviceRepaints();
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		if (GameWorld.state == 4)
			GameWorld.paint(g);
	}

	protected void keyPressed(int keyCode) {
		Input.press(Input.bitOf(keyCode, getGameAction(keyCode)));
	}

	protected void keyReleased(int keyCode) {
		Input.release(Input.bitOf(keyCode, getGameAction(keyCode)));
	}
}
