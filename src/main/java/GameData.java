import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/** The texts of the game, read from the resources dialogue.txt and labels.txt, and their font. */
public final class GameData {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static String[] dialogueLines = readLines("/dialogue.txt");
	public static String[] dialogLabels = readLines("/labels.txt");

	// the lines of a UTF-8 text resource, without blank lines and # comments; null when there is none
	public static String[] readLines(String name) {
		InputStream in = GameData.class.getResourceAsStream(name);
		if (in == null)
			return null;
		Vector lines = new Vector();
		try {
			byte[] buf = new byte[1024];
			byte[] all = new byte[0];
			for (int n; (n = in.read(buf)) > 0;) {
				byte[] grown = new byte[all.length + n];
				System.arraycopy(all, 0, grown, 0, all.length);
				System.arraycopy(buf, 0, grown, all.length, n);
				all = grown;
			}
			in.close();
			String text = new String(all, "UTF-8");
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end).trim();
				if (line.length() > 0 && line.charAt(0) != '#')
					lines.addElement(line);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// the whole numbers of a line, split at spaces
	public static int[] numbers(String line) {
		Vector words = new Vector();
		for (int start = 0, end; start < line.length(); start = end + 1) {
			end = line.indexOf(' ', start);
			if (end < 0)
				end = line.length();
			if (end > start)
				words.addElement(line.substring(start, end));
		}
		int[] result = new int[words.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt((String) words.elementAt(i));
		return result;
	}
}
