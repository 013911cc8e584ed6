package unnamed;

/**
 * Sync logger: tags each message with the simple name of the class (or of the object's class)
 * that logs it.
 */
public final class L {

	private L() {
	}

	public static void l(String message, Object source) {
		android.util.Log.d(tag(source), String.valueOf(message));
	}

	public static void l(String message, Object source, Throwable t) {
		android.util.Log.d(tag(source), String.valueOf(message), t);
	}

	private static String tag(Object source) {
		if (source == null) {
			return "L";
		}
		return (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
	}
}
