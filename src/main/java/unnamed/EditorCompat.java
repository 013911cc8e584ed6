package unnamed;

import android.content.SharedPreferences;

final class EditorCompat {
	/**
	 * Unconditionally commits changes to edits
	 * @param editor the edits to apply
	 **/
	public static void applyChanges(final SharedPreferences.Editor editor) {
		try {
			// apply writes asynchronously. commit is a synchronous fallback for editor
			// implementations that lack apply.
			editor.apply();
		} catch (AbstractMethodError unused) {
			// The SharedPreferences.Editor implementation has no
			// apply method, so just use commit.
			editor.commit();
		}
	}
}
