/*
 * Base fragment for EPUB reading that keeps the reader host's font size, font family, display mode
 * and background in step with the shared preferences and the stored reading state. Once both the
 * view and the host from setPagerAdapter exist and a license is available, applyStoredFontSettings
 * copies the saved font settings into the host and the presenter. After that, each preference
 * change is compared with cached values, pushed to the host and followed by a save of the reading
 * state. updateSliders rebuilds the navigation sliders from the database and hides the loading
 * wheels.
 */
package com.prirelix.tablisto.reader.epub;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.navigationslider.NavigationSliderVC;

import java.sql.SQLException;

import unnamed.R;
import unnamed.BookManager;
import unnamed.ReaderBackground;
import unnamed.ReaderHost;
import unnamed.SliderAdapterListener;
import unnamed.AppPreferences;
import unnamed.EpubCssBuilder;
import unnamed.EpubFluidReaderController;
import unnamed.AccountManager;

public abstract class ReaderEpubFragment extends ReaderFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * This comes from the callbacks given to setPagerAdapter. While it is null, preference changes
	 * are ignored and the stored font settings are not yet applied.
	 */
	private ReaderHost epubDocument;

	/**
	 * der LoadingScreen, solange die EPUB-Datei selbst nicht bereit zur Anzeige ist. 
	 */
	private View loadingWheel;	
	
	/**
	 * Last background color hex seen, compared in onSharedPreferenceChanged to detect a color
	 * change.
	 */
	protected String cachedFontKey;
	
	/**
	 * Last display mode seen; mode 1 selects the night-mode loading wheel and slider colors.
	 */
	protected int cachedNightMode;

	/**
	 * wurden die gespeicherten Schrifteinstellungen bereits übernommen?
	 */
	boolean epubLoaded = false;
	
	@Override
	public final void initSliders() {
		// The posted runnable runs only after initPager below has returned, and it shows the wheel
		// only while the book manager reports the book as open.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				BookManager bm = BookManager.getInstance();
				View loadingWheel = setupSliders();
				if (bm.open) {
					if (loadingWheel != null) {
						loadingWheel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
        initPager();
	}
	
	/**
	 * Liefert das Ladesymbol passend zum Nachtmodus.
	 */
	protected final View setupSliders() {
		// The wheel is cached after the first lookup, so the one chosen by the display mode at
		// that time is kept until onDestroyView clears it.
		if (loadingWheel == null && getView() != null) {
	    	loadingWheel = getView().findViewById(openSettings() ? R.id.main_loading_wheel_nightmode :  R.id.main_loading_wheel);
		}
		return loadingWheel;
	}
	
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		loadingWheel = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.epubLoaded = false;
		// Paired with the unregister call in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		// These snapshots are the baseline for change detection in onSharedPreferenceChanged.
		cachedFontKey = ReaderBackground.getBackgroundColorHex(getActivity(), true);
		cachedNightMode = presenter.getEpubDisplayMode();
		
		EpubCssBuilder.extractCustomResources(getActivity());
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host and the view can arrive in either order. This method and setPagerAdapter each
		// apply the stored settings only when the other part is already present.
		if (epubDocument != null && !this.epubLoaded) {
			applyStoredFontSettings(epubDocument);
		}
	}	
	
	@Override
	public final void setPagerAdapter(SliderAdapterListener callbacks) {
		super.setPagerAdapter(callbacks);
		
		// The callbacks object must be a ReaderHost, otherwise this cast throws a
		// ClassCastException.
		epubDocument = (ReaderHost) callbacks;
			
		if (getView() != null && !this.epubLoaded) {
			applyStoredFontSettings(epubDocument);
		}
		
	}
	
	@Override
	public final void updateSliders() {
		
		AppPreferences rs = new AppPreferences(getActivity());
		boolean verticalScrolling = rs.isVerticalScrollingEnabled();
		
		boolean fluidMode = getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode);
		// Fluid scrolling needs three things: the fluid resource flag, vertical scrolling in the
		// preferences, and a fluid reader controller as host.
		boolean fluidScrolling = fluidMode && verticalScrolling && epubDocument instanceof EpubFluidReaderController;
		
		this.sliderContainer.configure(documentController, false, false, false, fluidScrolling);
		
		// A database error is swallowed here and no saved sliders are restored.
		try {			
			// versuche den aktuellsten Lesestand zu finden:
			DocumentReadingState readingState = DatabaseManager.getHelper()
					.getDocumentReadingStateDao().findReadingState(getLicense().getDocument().getUid(),
								getLicense().getDocument().getEAN(),
								getLicense().getDocument().getEANExtra(),
								getLicense().getDocument().getUser().getUid());
			
			// übernimm die gespeicherten Slider
			if (readingState != null && readingState.getSlidersString() != null && !TextUtils.isEmpty(readingState.getSlidersString())) {
				restoreSliders(readingState);
			}
		} catch (SQLException e) {
		}
		
		// This makes sure there is at least one slider when nothing was restored.
		if (sliderContainer.getNumberOfSliders() == 0) {
			// mindestens einen Slider anlegen
			this.sliderContainer.insertSlider(true);
		}
		
		applySliderDisplayMode(openSettings());
		
		if (getView() != null) {
			getView().findViewById(R.id.main_loading_wheel).setVisibility(View.GONE);
			// The night-mode wheel is checked for null before hiding; the normal wheel is hidden
			// directly.
			if (getView().findViewById(R.id.main_loading_wheel_nightmode) != null) {
				getView().findViewById(R.id.main_loading_wheel_nightmode).setVisibility(View.GONE);
			}
		}

	}
	
	private void applySliderDisplayMode(boolean openSettings) {
		if (sliderContainer != null) {
			for(NavigationSliderVC vc : sliderContainer.getSliders()) {				
				vc.setDisplayModeColor(openSettings);
			}
		}
	}

	private boolean openSettings() {
		// Display mode 1 selects the night-mode variants of the wheel and the sliders.
		return presenter.getEpubDisplayMode() == 1;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (epubDocument == null) {
			return;
		}
		boolean reinitFilereader = false;
		boolean updateDisplaySettings = false;
				
		// A display mode change recolors the sliders and calls for both a refresh and a save.
		boolean isDarkModeChanged = cachedNightMode != presenter.getEpubDisplayMode();
		
		if (isDarkModeChanged) {
			cachedNightMode = presenter.getEpubDisplayMode();
			applySliderDisplayMode(openSettings());
			reinitFilereader = true;
			updateDisplaySettings = true;
		}
		
		// The font size is read from the presenter, with the resource value as default, and
		// goToPage is called only when it differs from getCurrentPage.
		int newPage = getActivity().getResources().getInteger(R.integer.reader_epub_font_size_default);
		newPage = presenter.getFontSize(newPage);			
		if (newPage != epubDocument.getCurrentPage()) {
			epubDocument.goToPage(newPage, true);
			reinitFilereader = true;
		}
		
		String newChapterHref = presenter.getFontFamily();
		// TextUtils.equals treats two nulls as equal, so a null family matching a null href
		// triggers no call.
		if (!TextUtils.equals(newChapterHref, epubDocument.getCurrentHref())) {
			epubDocument.goToHref(newChapterHref, true);
			reinitFilereader = true;
		}
		
		String newFontKey = ReaderBackground.getBackgroundColorHex(getActivity(), true);
		// The background is updated on every preference change, whether or not its color changed.
		updateBackground();
		boolean isFontColorChanged = !cachedFontKey.equals(newFontKey);
		
		if (isFontColorChanged) {
			cachedFontKey = newFontKey;
			updateDisplaySettings = true;
			reinitFilereader = true;
		}
		
		if (updateDisplaySettings) {
			epubDocument.refresh();
		}
		
		// nach jeder Änderung den Lesestand sichern
		if (reinitFilereader) {
			// The save runs once even when several settings changed together; -1 is passed as the
			// location id.
			saveReadingState(-1);
		}
		
		boolean forceRefresh = false;
		
		// es wurde das vertikale Scrollen umgeschaltet.
		if (TextUtils.equals(key, "pref_epub_vertical_scrolling")) {
			
			// Toggling vertical scrolling saves, rebuilds the sliders for the new mode and forces
			// a refresh, even if the display refresh above has already run.
			saveReadingState(-1);
			
			if (sliderContainer != null) {
				updateSliders();
			}

			forceRefresh = true;
		}

		if (forceRefresh) {			
			epubDocument.refresh();
		}

	}
	
	/**
	 * Übernimmt Schriftgröße und Schriftart aus dem gespeicherten Lesestand.
	 * @param epubMessageReceiver liefert die Lizenz des Dokuments
	 */
	private void applyStoredFontSettings(ReaderHost epubMessageReceiver) {
		License license = epubMessageReceiver.getLicense();
		if (license == null) {
			return;
		}

		// The flag is set only after a license is found, so a call made without one can be retried
		// from the other entry point.
		this.epubLoaded = true;
		
		DocumentReadingState readingState = null;
		try {
			// versuche den aktuellsten Lesestand zu finden:
			readingState = DatabaseManager.getHelper()
					.getDocumentReadingStateDao().findReadingState(license.getDocument().getUid(),
							license.getDocument().getEAN(),
							license.getDocument().getEANExtra(),
							license.getDocument().getUser().getUid());

		} catch (SQLException e) {
		}
		
		// With no stored state, or a stored size of zero or less, the presenter's size is used,
		// with the resource value as its default.
		int newPage = readingState != null ?readingState.getFontSize(): -1;
		if (newPage <= 0 ) {
			newPage = getActivity().getResources().getInteger(R.integer.reader_epub_font_size_default);
			newPage = presenter.getFontSize(newPage);			
		}

		// The size is clamped to 50..400, for example a stored 30 becomes 50 and a stored 520
		// becomes 400.
		if (newPage < 50) {
			// Kleiner-als-Minimum abgefangen!
			newPage = 50;
		} else if (newPage > 400) {
			// nicht größer als das Maximum
			newPage = 400;
		}
			
		
		// speichere also die Fontgröße
		epubDocument.goToPage(newPage, false);
		presenter.setFontSize(newPage);
		
		// A null or empty stored family falls back to the presenter's family.
		String newTarget = readingState != null ? readingState.getFontFamily(): null;
		
		if (newTarget == null || "".equals(newTarget)) {
			newTarget = presenter.getFontFamily();
		}
		
		// speichere also die Schriftart
		epubDocument.goToHref(newTarget, false);
		presenter.setFontFamily(newTarget);
		
		// When clamping or a fallback changed a value, for example a stored 520 applied as 400,
		// the corrected values are written back.
		if (readingState != null && (readingState.getFontSize() != newPage || !TextUtils.equals(readingState.getFontFamily(), newTarget))) {
			convertSlidersString(readingState);
		}
		
	}
	
	@Override
	public void saveReadingState(int locationId) {
		try {
			// The state is looked up by document uid, EAN, EAN extra and user uid, and a new one
			// is created when none exists.
			DocumentReadingState bookmark = DatabaseManager.getHelper().getDocumentReadingStateDao()
					.findReadingState(getLicense().getDocument().getUid(), getLicense().getDocument().getEAN(), 
							getLicense().getDocument().getEANExtra(), getLicense().getDocument().getUser().getUid());
			if (bookmark == null) {
				bookmark = new DocumentReadingState(getLicense().getDocument().getEAN(), getLicense().getDocument().getEANExtra(), 
						AccountManager.getUser(getActivity()).getUid());
			}
			convertSlidersString(bookmark);
		} catch (SQLException e) {
		}
		// This runs even when the database lookup failed, so the base class still does its own
		// saving.
		super.saveReadingState(locationId);
	}
	
	/**
	 * Speichert die aktuelle Schriftgröße und Schriftart im Lesestand.
	 * @param readingState der zu sichernde Lesestand
	 */
	private void convertSlidersString(DocumentReadingState readingState) {
		// The host's current page is stored as the font size and its current href as the font
		// family, then the state is committed through the database helper.
		readingState.setFontSize(epubDocument.getCurrentPage());
		readingState.setFontFamily(epubDocument.getCurrentHref());
		readingState.commit(DatabaseManager.getHelper());
	}
	
}
