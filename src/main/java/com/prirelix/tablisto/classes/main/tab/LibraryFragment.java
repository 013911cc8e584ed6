/*
 * Shows the library tab, where licenses appear in a document-type overview, grouped by container,
 * or as a flat list once the filters rule out both. onCreateView builds the views and calls
 * updateViews, which picks a grid or list adapter and the grouping flags. loadLicenses then feeds
 * that adapter with the matching counts and fills a separate empty-state text whose message
 * depends on sign-in, filters and search. A change of document filter through the spinner or
 * setDocumentFilter fades out and reloads, and dragging a license reorders its container.
 */
package com.prirelix.tablisto.classes.main.tab;

import unnamed.R;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.LicenseContainer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

import unnamed.BehaviourTracker;
import unnamed.ClassInstanceFactory;
import unnamed.DividerItemDecoration;
import unnamed.DocumentParser;
import unnamed.SecretStrings;
import unnamed.AccountManager;
import unnamed.LicenseGridAdapter;
import unnamed.LicenseListAdapter;
import unnamed.LicenseManager;
import android.support.v4.util.ArrayMap;
import unnamed.ManualLauncher;
import unnamed.ToolbarHost;
import unnamed.ViewAnimations;

/**
 * Fragment for the library tab
 * 
 */
public class LibraryFragment extends BaseLicenseFragment {
		
	/**
	 * Use newInstance to get a new instance, it will use ClassInstanceFactory to
	 * get an instance of the right class.
	 */
	public static LibraryFragment newInstance() {
		// The class returned by ClassInstanceFactory is instantiated by reflection. Any exception,
		// including a failed cast, is reported silently through ACRA and a plain LibraryFragment
		// is used instead, so a non-null instance is always returned.
		Class<?> clazz = ClassInstanceFactory.getImplementation(LibraryFragment.class);
		LibraryFragment instance;
		try {
			 instance = (LibraryFragment)clazz.newInstance();
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			instance = new LibraryFragment();
		}

		return instance;
	}
	
	/**
	 * Empty-state text, inflated in onCreateView and shown or hidden in loadLicenses.
	 */
	private TextView emptyView;
		
	@Override
	public final float getTabWeight() {
		// Weight 2.0 keeps this tab out of the weight-1.0 coffee archive check in
		// MultiChoiceModeHandler.onPrepareActionMode.
		return 2.0f;
	}



	@Override
	public final int getDefaultGroupSelection() {
		return R.integer.tab_library_default_collection_view_type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		refreshAllowed = true;

		// Registered here and removed in onDestroy, so the listener spans the fragment's lifetime
		// rather than its view's.
		SecretStrings.getInstance().addListener(this);
		
		postItThreshold = getResources().getInteger(R.integer.tab_library_show_post_it_till_nr_of_items); 
		
		// selectionMode turns on the doc-type overview and containerMode turns on container
		// grouping. updateViews and loadLicenses both read these flags.
		selectionMode = getResources().getBoolean(R.bool.library_support_show_doc_types_overview);
		containerMode = true;
		headerBannersEnabled = getResources().getBoolean(R.bool.library_support_header_banner);
	}
	
	@Override
	public final int getMaxFilterState() {
		// The library filters up to state 50. The lower bound comes from a resource in
		// getDefaultFilterState.
		return 50;
	}

	@Override
	public final int getDefaultFilterState() {
		return getResources().getInteger(R.integer.tab_library_shows_license_states_from);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// remove listener
		if (SecretStrings.getInstance() != null) {
			SecretStrings.getInstance().removeListener(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.main_library, container, false);
		// Not attached to the layout here. Only the list adapter receives it, yet loadLicenses
		// toggles it in both modes.
		emptyView = (TextView) inflater.inflate(R.layout.license_empty_view, container, false);
		
		setupSpinnerAdapter();
		
		// setup views
		setupViews(savedInstanceState, view, true);
		setupHeaderBanners(inflater, savedInstanceState);

		// initialize the list
		updateViews(view);

		// State is restored only when the fragment is recreated. On first creation the filter
		// fields keep their defaults.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		// draw post it
		ManualLauncher.positionPostIt(getActivity(), view, R.string.post_it_library, 8.0f, 2.4f);
		
		return view;
	}
	
	@Override
	public final void updateViews(View view) {		
		
		// set background
		int backgroundColor = getBackgroundColor();
		// Grid mode uses the books drawable. List mode paints the resolved background color
		// directly.
		if (gridMode == 0) {
			loadDrawableInto(view, R.drawable.background_books);
		} else {
			view.setBackgroundColor(backgroundColor);
		}
		
		// check if doc types overview is enabled
		boolean doctypesEnabled = selectionMode && filterDocumentType <= 0;
		
		// check if container mode is enabled
		boolean containersEnabled = !doctypesEnabled && containerMode && filterContainerId <= 0;
		
		// setup adapter
		if (gridMode == 0) {
			AccountManager.getUser(getActivity()).getUid();
			// Doc-type overview and container grouping are exclusive, and the overview wins.
			// loadLicenses picks the adapter setter with the same conditions.
			licenseAdapter = new LicenseGridAdapter(getActivity(), collectionView, this, 0, backgroundColor, multiChoiceHandler, false, doctypesEnabled, containersEnabled);
		} else {
			// The list adapter also receives the subtitle flag and the header banner container,
			// and list mode adds a divider decoration to the recycler view.
			boolean showSubtitle = getResources().getBoolean(R.bool.tab_license_list_show_subtitle);
			AccountManager.getUser(getActivity()).getUid();
			licenseAdapter = new LicenseListAdapter(getActivity(), collectionView, this, backgroundColor, multiChoiceHandler, doctypesEnabled, containersEnabled, true, showSubtitle, headerBannerContainer, emptyView);
			
			collectionView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()), -1);
		}
		
		setLicenseAdapter(licenseAdapter);
	}
	
	@Override
	protected final void updateTitle() {
		// Title priority is the filtered container's title if one is found, then the document-type
		// label, then the library menu string. The result is upper-cased with German locale rules,
		// and a null title is passed on as null.
		if (getResources().getBoolean(R.bool.tab_library_show_title)) {
			LicenseContainer container = null;
			if (filterContainerId > 0) {
				container = LicenseManager.getInstance().getContainerById(filterContainerId);
			}
			String title;
			if (container != null) {
				title = container.getTitle();
			} else if (filterDocumentType > 0) {				
				title = DocumentParser.getDocTypeLabel(getActivity(), filterDocumentType, filterDocumentTypeExtension, true);
			} else {
				title = getString(R.string.menu_library);
			}
			
			((ToolbarHost)getActivity()).setToolbarTitleText(title != null ? title.toUpperCase(Locale.GERMAN) : null);
		}
	}

	@Override
	public final void setDocumentFilter(int docType, String extension) {
		// Only a real change starts fadeOutAndReload. TextUtils.equals treats two null extensions as
		// equal.
		if (filterDocumentType != docType
				|| !TextUtils.equals(filterDocumentTypeExtension, extension)) {
			filterDocumentType = docType;
			filterDocumentTypeExtension = extension;
			
			fadeOutAndReload();
		}
	}
	
	/**
	 * Moves the dragged license's container to the sort position of the item at the given position.
	 */
	@Override
	public void onUpdateAdapterLicensesAfterDrag(final License license, final int position) {
		// Takes the sort order of the container at the drop position. When the dragged container
		// sorts lower, the target moves one past it. Example: a container at 2 dropped onto one at
		// 5 gets 6, while one at 7 dropped onto 5 gets 5.
		int newPosition = licenseAdapter.getItems().get(position).getContainer().getSortOrder();
		if (license.getContainer().getSortOrder() < newPosition) newPosition++;		

		// Called with the new position for the license's user before the dragged container itself
		// is updated and committed.
		LicenseManager.getInstance().reorderContainers(newPosition, null, license.getUser().getUid());

		// update moved license
		license.getContainer().setSortOrder(newPosition);
		license.getContainer().commit(DatabaseManager.getHelper().getLicenseContainerDao());

		// get licenses again
		reloadLicenses();
	}

	@Override
	public final void onLicenseUpdated(License license, String folderName, boolean updateUi) {
	}
	
	@Override
	public final void onFileResult(int requestId, File file) {
		// reload everything
		reloadLicenses();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
    	setupDocTypeSpinner(menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		restoreDocTypeSpinner();
	}
	
	@Override
	public final void loadLicenses(final List<License> licenses, final ArrayMap<Integer, Integer> containerLicenseCounts, final SparseIntArray labelCounts) {
		// Nothing happens until updateViews has created an adapter.
		if (licenseAdapter != null) {
			if (licenses.size() == 0) {

				// show empty view TEXT
                emptyView.setVisibility(View.VISIBLE);

				// check for empty text reason
				String text = null;
				// Message priority is not signed in, then downloaded group with a doc type, then
				// downloaded group, then an active search, then the default. The not-signed-in and
				// exchange-code cases linkify emptyView directly and leave text null, so setText
				// below does not overwrite them.
				if (AccountManager.getUser(getActivity()).isEmptyUser()) {
					final String optionSignIn = getString(R.string.message_library_empty_not_logged_in_sign_in);	
					final String optionRegister = getString(R.string.message_library_empty_not_logged_in_register);	
					String notLoggedInText = getString(R.string.message_library_empty_not_logged_in, optionSignIn, optionRegister);
					
					ViewAnimations.linkifyTexts(emptyView, notLoggedInText, Arrays.asList(new String[]{optionSignIn, optionRegister}), new ViewAnimations.OnLinkClickListener() {
						
						@Override
						public void onLinkClicked(String linkText) {
							// Link clicks are ignored once the fragment is detached or when it is
							// hosted by any other activity.
							if (isAdded() && getActivity() instanceof TablistoMenuActivity) {
								if (TextUtils.equals(linkText, optionSignIn)) {
									((TablistoMenuActivity) getActivity()).onAuthenticationResult();
								} else if (TextUtils.equals(linkText, optionRegister)) {
									ManualLauncher.openRegisterForm((TablistoMenuActivity) getActivity());
								}
							}
						}
					});
					
				} else if (filterGroup == 1 && filterDocumentType != 0) {
					// The label is lower-cased with the default locale and passed into the
					// formatted message twice.
					String filterDocType = DocumentParser.getDocTypeLabel(getActivity(), filterDocumentType, filterDocumentTypeExtension, true).toLowerCase();
					text = getString(R.string.message_library_group_downloaded_doc_type_empty, filterDocType, filterGroupHandler.getLabel(0), filterDocType);
				} else if (filterGroup == 1) {
					text = getString(R.string.message_library_group_downloaded_empty, filterGroupHandler.getLabel(0));
				} else if (!TextUtils.isEmpty(searchString)) {
					text = getString(R.string.message_library_empty_search);
				}  else {
					final String exchangeCode = getString(R.string.message_library_empty_exchange_code);
					// If the exchange-code resource is empty, the plain empty message is used
					// instead of a link.
					if (!TextUtils.isEmpty(exchangeCode)) {
						String exchangeCodeText = getString(R.string.message_library_empty, exchangeCode);
						
						ViewAnimations.linkifyTexts(emptyView, exchangeCodeText, Arrays.asList(new String[]{exchangeCode}), new ViewAnimations.OnLinkClickListener() {
							
							@Override
							public void onLinkClicked(String linkText) {
								if (isAdded() && getActivity() instanceof TablistoMenuActivity 
										&& TextUtils.equals(linkText, exchangeCode)) {										
									((TablistoMenuActivity) getActivity()).showExchangeCodeDialog();
								}
							}
						});
					} else {
						text = getString(R.string.message_library_empty);
					}
					
				}

				// add a text the check account, if the user is logged in with a registered account
				if (text != null && AccountManager.getUser(getActivity()).isRegistedNormalUser()) {
					String textCheckAccount = getString(R.string.message_library_empty_my_account, getString(R.string.menu_my_account));

					if (!TextUtils.isEmpty(textCheckAccount)) {
						text = text + "\n\n" + textCheckAccount;
					}
				}

                if (text != null) {
                    emptyView.setText(text);
                }

                // The adapter receives the empty list in every empty case.
                licenseAdapter.setLicenses(licenses);
			} else {
				emptyView.setVisibility(View.GONE);

				// These conditions mirror updateViews, so the adapter receives the counts its mode
				// renders.
				if (selectionMode && filterDocumentType <= 0) {
					// set labelCounts to Adapter to render values
					licenseAdapter.setLicensesWithLabelCounts(licenses, labelCounts);
				} else if (containerMode && filterContainerId <= 0) {
					// set containerLicenseCounts to Adapter to render values
					licenseAdapter.setLicensesWithContainerCounts(licenses, containerLicenseCounts);
				} else {
                	licenseAdapter.setLicenses(licenses);
				}
			}
		}
	}
	
	@Override
	public final void onTabShown() {
		super.onTabShown();
		
		BehaviourTracker.setCustomDimension(getActivity(), "Library View");
	}

	@Override
	public final int getSortMode() {
		// Example: a filterContainerId of 0 or more gives mode 4, and a negative id gives -1.
		return filterContainerId >= 0 ? 4 : -1;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		super.onItemSelected(adapter, view, position, id);
		
		// Both arrays are indexed by spinner position, so they need the same length and order. A
		// non-numeric entry in the types array throws NumberFormatException.
		String[] docTypes = getResources().getStringArray(R.array.document_type_list_types);
		String[] docTypeExtensions = getResources().getStringArray(R.array.document_type_list_type_extensions);
		int docType = Integer.valueOf(docTypes[position]);
		String docTypeExtension = docTypeExtensions[position];
		
		setDocumentFilter(docType, docTypeExtension);
	}
	
	@Override
	protected final boolean isSyncEnabled() {
		return true;
	}
}
