package unnamed;

import android.support.v4.app.DialogFragment;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

/**
 * Fills the members of a YMDialogFragment.
 */
public final class DialogFragmentInjector implements Injector2 {
	private final Injector2<DialogFragment> supertypeInjector;
	private final arn<ReaderSettings> settingsProvider;
	
	@Override
	public final void injectMembers(Object obj) {
		injectFragment((YMDialogFragment) obj);
		
	}

	/**
	 * The asserts only run when assertions are enabled. Otherwise null arguments are accepted
	 * here.
	 */
	private DialogFragmentInjector(Injector2<DialogFragment> supertypeInjector, arn<ReaderSettings> settingsProvider) {
		assert supertypeInjector != null;
		this.supertypeInjector = supertypeInjector;
		assert settingsProvider != null;
		this.settingsProvider = settingsProvider;
	}

	private void injectFragment(YMDialogFragment instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}

		// The DialogFragment members are injected first, so the settings field is assigned last.
		this.supertypeInjector.injectMembers(instance);
		
		instance.settings = this.settingsProvider.a();
	}

	/**
	 * Creates a members injector for YMDialogFragment.
	 */
	public static Injector2<YMDialogFragment> create(Injector2<DialogFragment> supertypeInjector, arn<ReaderSettings> settingsProvider) {
		Injector2<YMDialogFragment> injector = new DialogFragmentInjector(supertypeInjector, settingsProvider);
		
		return injector;
	}

}
