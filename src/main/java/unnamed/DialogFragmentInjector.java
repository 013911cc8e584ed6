/*
 * Dagger members injector that fills a YMDialogFragment by first running the injector for the
 * DialogFragment supertype and then setting the fragment's settings field from an AppPreferences
 * provider. Instances come only from the static create method because the constructor is private.
 * injectMembers takes a raw Object and casts it, so any object that is not a YMDialogFragment
 * throws ClassCastException.
 */
package unnamed;

import javax.inject.Provider;

import dagger.MembersInjector;

import android.support.v4.app.DialogFragment;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

public final class DialogFragmentInjector implements MembersInjector {
	private final MembersInjector<DialogFragment> supertypeInjector;
	private final Provider<AppPreferences> settingsProvider;
	
	@Override
	public final void injectMembers(Object obj) {
		injectFragment((YMDialogFragment) obj);
		
	}

	private DialogFragmentInjector(MembersInjector<DialogFragment> supertypeInjector, Provider<AppPreferences> settingsProvider) {
		// These asserts run only when assertions are enabled; with them off a null is stored and
		// fails later, at injection.
		assert supertypeInjector != null;
		this.supertypeInjector = supertypeInjector;
		assert settingsProvider != null;
		this.settingsProvider = settingsProvider;
	}

	private void injectFragment(YMDialogFragment instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}

		this.supertypeInjector.injectMembers(instance);
		
		instance.settings = this.settingsProvider.get();
	}

	/**
	 * Creates a members injector for YMDialogFragment.
	 */
	public static MembersInjector<YMDialogFragment> create(MembersInjector<DialogFragment> supertypeInjector, Provider<AppPreferences> settingsProvider) {
		MembersInjector<YMDialogFragment> injector = new DialogFragmentInjector(supertypeInjector, settingsProvider);
		
		return injector;
	}

}
