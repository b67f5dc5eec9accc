/** Debug printing. */
public final class DebugLog {
	public static boolean enabled;

	/**
	 * Prints only when ok is false and never throws, so play continues.
	 */
	public static void assertCondition(boolean ok, String message) {
		if (!ok)
			System.out.println(message);
	}
}
