/*
 * Displays the signed-in user's licenses in a grid or list and keeps that view in step with sync,
 * account and download events. It is an abstract Android fragment. reloadLicenses drives the data
 * path. It queries LicenseManager by state range, document type, container and selection mode, and
 * then repairs and sorts the result on a single-thread executor. Back on the main thread it hands
 * the result to the subclass's loadLicenses. Listener callbacks from sync, account, license and
 * dialog sources funnel into reloadLicenses or refreshData. Clicks on a license are routed either
 * to dialogs or to the hosting activity for opening. The fragment also manages the search view,
 * the document type spinner, the filter group bar, header banners and pull-to-refresh, which may
 * start only when the list is at its top.
 */
package com.prirelix.tablisto.classes.main.collections.license;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import unnamed.ManualLauncher;
import unnamed.AppConfig;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.dialogs.ArchiveUpdateDeleteDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleChoiceDialogFragment;
import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.dialogs.UnArchiveLicenseDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoActivity;
import com.prirelix.tablisto.classes.main.TablistoMenuActivity;
import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;
import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;
import com.prirelix.tablisto.classes.main.headerbanner.HeaderBanner;
import com.prirelix.tablisto.classes.main.headerbanner.HeaderBannerContainerView;
import com.prirelix.tablisto.classes.main.headerbanner.HeaderBannerItemView;
import com.prirelix.tablisto.classes.main.tab.BaseFragment;
import com.prirelix.tablisto.classes.main.tab.CoffeeTableFragment;
import com.prirelix.tablisto.classes.main.tab.MultiChoiceModeHandler;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import unnamed.TaskManager;
import unnamed.SelectionListener;
import unnamed.TextActionListener;
import unnamed.ToolbarHost;
import unnamed.LicenseManager;
import unnamed.DocumentAdapterBase;
import unnamed.DownloadProgressReporter;
import unnamed.AbstractLicenseAdapter;
import unnamed.DocumentParser;
import unnamed.LicenseManager2;
import unnamed.DataManager;
import unnamed.HeaderBannerLoader;
import unnamed.LicenseListener;
import unnamed.Refreshable;
import unnamed.GroupSelectView;
import unnamed.LicenseDragListener;
import unnamed.DocumentOpenListener;
import unnamed.SyncManager;
import unnamed.SynchronizationServiceManager;
import unnamed.FileResultListener;
import unnamed.HeaderBannersListener;
import unnamed.SyncObserver;
import unnamed.UserSyncListener;
import unnamed.AccountManager;
import unnamed.DimensionUtils;
import android.support.v4.view.MenuItemCompat;
import unnamed.AppPreferences;

/**
 * Subclasses supply the loaded list's sink (loadLicenses), the state range, the sort mode, the
 * default list type and whether sync events apply. The hosting activity is cast to SyncActivity,
 * DocumentOpenListener, TablistoActivity, TablistoMenuActivity and ToolbarHost in different
 * methods. onAttach checks only the first two.
 */
@SuppressLint("NewApi")
public abstract class BaseLicenseFragment extends BaseFragment implements SelectionListener, TextActionListener,
		DocumentAdapterBase.ItemClickListener, LicenseListener, Refreshable, GroupSelectView.ItemSelectionListener,
		LicenseDragListener, FileResultListener, HeaderBannersListener, SyncObserver,
		SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener,
		UserSyncListener, HeaderBannerItemView.ButtonClickListener {
	/**
	 * Upper date bound passed to every license query. Integer.MAX_VALUE widened to long, so by
	 * default it does not restrict the result.
	 */
	public long maxDate = Integer.MAX_VALUE;
	/**
	 * Gates banner inflation, banner rotation listeners, user refreshes for banners and the banner
	 * slide animation around search.
	 */
	public boolean headerBannersEnabled = false;
	/**
	 * ANDed into both the pull gesture's enabled flag and the refreshing indicator, so while false
	 * neither is ever turned on here.
	 */
	public boolean refreshAllowed = false;
	/**
	 * Zero means no document type filter and selects getLicensesFiltered. Any other value selects
	 * getLicensesFilteredByDocument and also hides the post-it and changes the back button.
	 */
	public int filterDocumentType = 0;
	public String filterDocumentTypeExtension = null;
	/**
	 * Spinner index to restore. restoreDocTypeSpinner applies it only when it is 0 or more, so -1
	 * means nothing to restore.
	 */
	private int docTypeSpinnerPosition = -1;
	/**
	 * Inclusive state bounds used by the queries and isStateInRange. minState is recomputed by
	 * setFilterGroup, and maxState is set once in onCreate from getMaxFilterState.
	 */
	protected int minState;
	protected int maxState;
	/**
	 * Zero shows a grid (GridLayoutManager), and any other value shows a list. It stays -1 until
	 * onCreate reads the stored per-tab choice.
	 */
	public int gridMode = -1;
    /**
     * -1 means the whole collection. A value of 0 or more restricts the query to that container
     * and makes isSortable step back out of it.
     */
    public int filterContainerId = -1;
    /**
     * Set when a reload is requested while this tab is not current. onTabShown consumes it so the
     * list is loaded once when the tab appears.
     */
    boolean needsReload = true;
	/**
	 * When true, the query groups licenses by container and a click on a multi-license container
	 * opens it instead of the document.
	 */
	public boolean containerMode = false;
	/**
	 * True from the start of a fade until fadeIn ends. While set, fadeOutAndReload reloads without
	 * starting another fade.
	 */
	public boolean animating = false;
	/**
	 * The post-it view is shown when the shown license count is at or below this value and no
	 * document type filter is active.
	 */
	public int postItThreshold = 0;
	public TextView backButton;
	/**
	 * While true and no document type filter is set, clicking a license sets the filter to that
	 * license's document type instead of opening it.
	 */
	public boolean selectionMode = false;
	public ProgressableRecyclerView collectionView;
    public MultiChoiceModeHandler multiChoiceHandler;
    public GroupSelectView filterGroupHandler;
    public ViewGroup rootView;
	/**
	 * Created with one thread in onCreate, so reload tasks run one after another in submission
	 * order. After onDestroy shuts it down, reloadLicenses stops submitting work.
	 */
	public ExecutorService executor;
	public SwipeRefreshLayout refreshLayout;
	public AbstractLicenseAdapter licenseAdapter;
    public Spinner docTypeSpinner;
    protected RecyclerView.LayoutManager layoutManager;
    protected DownloadProgressReporter licenseUpdater;
    protected DocumentParser licenseHelper;
	/**
	 * Cancelled whenever a search query changes.
	 */
	Toast toast;
    /**
     * Null means no active search. A non-null value at menu creation expands the search view, and
     * the value survives recreation through the saved state.
     */
    public String searchString;
	public HeaderBannerContainerView headerBannerContainer;
    /**
     * Selected filter group index. It is changed only through setFilterGroup, so minState follows
     * it.
     */
    public int filterGroup;
	protected boolean selectionEnabled = false;
    private ArrayAdapter<String> docTypeAdapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private Spinner searchSpinner;
	/**
	 * Banners currently handed to the container. Used to detect changes in updateHeaderBanners and
	 * saved into the instance state.
	 */
	private ArrayList<HeaderBanner> headerBanners;
	/**
	 * Used only to attach a default container to licenses that come back from a query without one.
	 */
	private LicenseManager2 licenseManager = new LicenseManager2();
	/**
	 * Created in onCreate only for tab weights 0, 1 and 2. It stores the grid or list choice per
	 * tab weight.
	 */
	private AppPreferences viewModes;
    /**
     * Most modes sort newest first. Mode 2 compares last update dates, mode 1 download dates with
     * creation dates as fallback, mode 3 received dates and mode 4 publication start dates. Ties
     * in modes other than 1 and 2 fall back to the title. Mode -1, or the tab with weight 1, sorts
     * ascending by coffee table sort order.
     */
    public final Comparator<License> sortComparator = new Comparator<License>() {
        @Override
        public int compare(License lic, License lic2) {
            // getSortMode is asked only while the fragment is added, so a detached fragment sorts
            // by last update date.
            int order = 2;
            if (isAdded()) {
                order = getSortMode();
            }
            int ret = 0;
            // The manual branch in the else part handles both sort mode -1 and any tab whose
            // weight is exactly 1.
            if (order != -1 && getTabWeight() != 1f) {
                if (order == 2) {
                    // order by last update date, licenses without date last
                    if (lic.getLastUpdateDate() != null || lic2.getLastUpdateDate() != null) {
                        // Example: when lic was updated later than lic2, compareTo is positive,
                        // ret becomes -1 and lic sorts first. A license without a date sorts after
                        // one with a date. Two licenses without dates compare equal.
                        if (lic.getLastUpdateDate() == null) {
                            ret = 1;
                        } else if (lic2.getLastUpdateDate() == null) {
                            ret = -1;
                        } else {
                            ret -= lic.getLastUpdateDate().compareTo(lic2.getLastUpdateDate());
                        }
                    }
                } else if (order == 1) {
                    // order by downloaded date
                    if (lic.getDownloadDate() != null && lic2.getDownloadDate() != null) {
                        // Only when both download dates exist. Otherwise creation dates decide,
                        // again newest first, and getCreationDate must then be non-null on both.
                        ret -= lic.getDownloadDate().compareTo(lic2.getDownloadDate());
                    } else {
                        ret -= lic.getCreationDate().compareTo(lic2.getCreationDate());
                    }
                } else {
                    // Modes 3 and 4 compare only when both dates exist. Any other mode, or missing
                    // dates, leaves ret at 0 so the title check below decides.
                    if (order == 3) {
                        // order by received date
                        if (lic2.getReceivedDate() != null && lic.getReceivedDate() != null) {
                            ret = lic2.getReceivedDate().compareTo(lic.getReceivedDate());
                        }
                    } else if (order == 4 && lic2.getDocument() != null && lic2.getDocument().getPublicationStart() != null && lic.getDocument() != null && lic.getDocument().getPublicationStart() != null) {
                        // order by published date
                        ret = lic2.getDocument().getPublicationStart().compareTo(lic.getDocument().getPublicationStart());
                    }
                    // fallback on alphabet
                    if (ret == 0 && lic.getDocument() != null && lic2.getDocument() != null &&
                            lic2.getDocument().getTitle() != null && lic.getDocument().getTitle() != null) {
                        // The arguments are in reverse order, so titles sort from Z to A. For lic
                        // titled "apple" and lic2 titled "banana", ret is positive and "banana" is
                        // placed first.
                        ret = lic2.getDocument().getTitle().compareToIgnoreCase(lic.getDocument().getTitle());
                    }
                }
            } else {
                // manual order (coffee table or sorting disabled)
                int result = 1;
                // Ascending manual order. Example: sort orders 3 and 5 give -1, so the license
                // with 3 comes first, and equal orders give 0.
                if (lic.getSortOrderOnCoffeeTable() < lic2.getSortOrderOnCoffeeTable()) {
                    result = -1;
                } else if (lic.getSortOrderOnCoffeeTable() == lic2.getSortOrderOnCoffeeTable()) {
                    result = 0;
                }
                if (result != 0) {
                    ret = result;
                }
            }
            return ret;
        }
    };
    /**
     * On each scroll, re-checks whether the list is at its very top, which is the only place
     * pull-to-refresh may start. It is attached only when sync is enabled.
     */
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
	    @Override
	    public void onScrolled(RecyclerView recyclerView, int i, int i2) {
		    updateRefreshEnabled();
	    }
    };

	/* Lifecycle and state */

	@Override
	public void onAttach(Activity activity) {
		// Fails fast on attach if the activity lacks either of the two types that later casts rely
		// on, instead of failing at the first callback.
		super.onAttach(activity);
		if (!(activity instanceof SyncActivity)) {
            throw new ClassCastException(activity.toString() + " must extend SyncActivity");
        }
		if (!(activity instanceof DocumentOpenListener)) {
			throw new ClassCastException(activity.toString() +
					" must implement OnDocumentClickedListener");
		}
		updateRefreshIndicator();
	}

	/**
	 * Each of the tab weights 0, 1 and 2 has its own resource flag, and any other weight gives
	 * false. The flag decides only whether the title or content spinner is added to the search
	 * view.
	 */
	private boolean isSearchEnabled() {
		return getTabWeight() == 0f && getResources().getBoolean(R.bool.tab_support_content_search_inbox) ||
				getTabWeight() == 1f && getResources().getBoolean(R.bool.tab_support_content_search_coffee_table) ||
				getTabWeight() == 2f && getResources().getBoolean(R.bool.tab_support_content_search_library);
	}

	/**
	 * Restores saved filters or applies defaults, fixes the state range and the list type, and
	 * registers with the account manager and, if enabled, the synchronizer. onDestroy removes
	 * these registrations.
	 */
	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
		AccountManager.getAccountManager(getActivity()).addListener(this);
		licenseHelper = new DocumentParser();
		if (bundle != null) {
			// Keys match the ones written in onSaveInstanceState. The spinner position and the
			// banner list are written only when present there.
			this.docTypeSpinnerPosition = bundle.getInt("saveDocTypeSpinnerPosition");
			this.searchString = bundle.getString("searchString");
			this.filterContainerId = bundle.getInt("filterContainerId");
			this.filterDocumentType = bundle.getInt("filterDocumentType");
			this.filterDocumentTypeExtension = bundle.getString("filterDocumentTypeExtension");
			// Going through setFilterGroup also recomputes minState for the restored group, which
			// is why minState itself is not saved.
			this.setFilterGroup(bundle.getInt("BUNDLE_FILTER_GROUP",
                    getResources().getInteger(R.integer.tab_library_filter_groups_default_selection)));
		} else {
			this.minState = getDefaultFilterState();
            this.setFilterGroup(getResources().getInteger(R.integer.tab_library_filter_groups_default_selection));
		}
        // maxState is not part of the saved state. It comes from the subclass on every creation.
        this.maxState = getMaxFilterState();

        // preselect the stored list type for the active tab
        if (getTabWeight() == 1f || getTabWeight() == 0f || getTabWeight() == 2f) {
        	this.viewModes = new AppPreferences(getActivity());
        	this.gridMode = viewModes.getCollectionType(getTabWeight());
            if (this.gridMode == -1) this.gridMode = getResources().getInteger(this.getDefaultGroupSelection());
        }
		if (isSyncEnabled()) {
			((SyncActivity) getActivity()).getSynchronizer().addCollectionListener(this);
			((SyncActivity) getActivity()).getSynchronizer().addDocumentListener(this);
		}
		// A single worker keeps reloads ordered, so a later query's result cannot be applied
		// before an earlier one's.
		this.executor = Executors.newFixedThreadPool(1);
	}

    /** Returns true if a document type filter is applied. */
    public boolean hasDocumentTypeFilter() {
        return this.filterDocumentType > 0;
    }

	/**
	 * Convenience entry that keeps the group bar hidden by default. setupFilterGroups may still
	 * show it from the resource flag.
	 */
	public final void setupView(Bundle state, View root) {
		this.setupViews(state, root, false);
	}

	/**
	 * Order matters. rootView must be set before setupFilterGroups reads it. refreshLayout and
	 * collectionView must exist before setupRefresh and setupMultiChoice use them. The base class
	 * setup runs last, with the finished collection view.
	 */
	public final void setupViews(Bundle state, View root, boolean groupBarVisibleByDefault) {
		this.rootView = (ViewGroup) root;

		// configure button bar
        this.setupFilterGroups(groupBarVisibleByDefault);

		/* make sure that the options menu is recreated */
		this.setHasOptionsMenu(true);

		// configure swipe to refresh area
		this.refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh_container);
		// Layouts without an inline refresh container may supply a ViewStub, which is inflated on
		// first use.
		if (this.refreshLayout == null) {
			ViewStub refreshContainerStub = (ViewStub) root.findViewById(
					R.id.pull_to_refresh_container_list_stub);
			if (refreshContainerStub != null) {
				this.refreshLayout = (SwipeRefreshLayout) refreshContainerStub.inflate();
			}
		}
		// setup main collection view
		this.collectionView = (ProgressableRecyclerView) root.findViewById(
				R.id.main_collection_view);
		if (this.collectionView != null) {
			// Grid mode starts with one column. Once laid out, DimensionUtils receives the view,
			// this listener and the minimum item width to recompute the span count.
			if (this.gridMode == 0) {
				this.layoutManager = new GridLayoutManager(getActivity(), 1);
				this.collectionView.setLayoutManager(this.layoutManager);
				this.collectionView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								int minSize = (int) BaseLicenseFragment.this.collectionView.getContext()
										.getResources()
										.getDimension(R.dimen.collection_list_doc_item_width);
								DimensionUtils.updateGridSpanCount(
										BaseLicenseFragment.this.collectionView,
										this,
										minSize);
							}
						}
				);
			} else {
				this.layoutManager = new LinearLayoutManager(getActivity());
				this.collectionView.setLayoutManager(this.layoutManager);
			}
		}

		// setup swipe to refresh
		this.setupRefresh();
		this.setupMultiChoice();

		// setup back button
		this.backButton = (TextView) ((ToolbarHost)getActivity()).getToolbar().findViewById(R.id.button_back);

		// Only the selected tab refreshes its back button, title and sync indicator now. Other
		// tabs do it when shown.
		if (((TablistoActivity) getActivity()).isTabSelected(getTabWeight())) this.refreshData();

		super.setupView(state, root, this.collectionView);
	}

	/**
	 * Grid and list modes use different window background colors. refreshView applies the result
	 * to the decor view.
	 */
	public final int getBackgroundColor() {
		if (this.gridMode == 0) {
			return ContextCompat.getColor(this.getContext(), R.color.BackgroundBaseLibrary);
		}
		return ContextCompat.getColor(this.getContext(), R.color.LicenseListBackgroundColor);
	}

	/**
	 * Builds the filter group bar from the integer array resource. The visibility set from the
	 * argument is overwritten a few lines down by the tab_library_filter_groups_supported flag.
	 */
	private void setupFilterGroups(boolean groupBarVisibleByDefault) {
		ViewGroup groupBar = (ViewGroup) this.rootView.findViewById(R.id.group_bar_main);
		if (groupBar != null) groupBar.setVisibility(groupBarVisibleByDefault ? View.VISIBLE:View.GONE);

		// create a custom group handler
		int[] options = this.getResources().getIntArray(R.array.tab_library_filter_groups);
		// GroupSelectView takes a List of Integer, so the int array is boxed element by element.
		ArrayList<Integer> list = new ArrayList<>();
		for (int i : options) {
			list.add(i);
		}
		this.filterGroupHandler = new GroupSelectView(
				groupBar, this, list, this.filterGroup);
		/* only show group bar if the tab supports filter groups */
		groupBar.setVisibility(
				!this.getResources().getBoolean(R.bool.tab_library_filter_groups_supported) ?
						View.GONE:View.VISIBLE
		);
	}

	/**
	 * The ordering flag from resources decides whether the multi-choice handler allows reordering.
	 * Without a collection view no handler is created and startMultiChoice would have nothing to
	 * call.
	 */
	protected void setupMultiChoice() {
		if (this.collectionView != null) {
			this.multiChoiceHandler = new MultiChoiceModeHandler(
					this,
					this.collectionView,
					getResources().getBoolean(R.bool.tab_support_ordering_of_licenses),
					true);
		}
	}

	/**
	 * Mirrors registerScrollListener's condition, so removal happens only where adding did.
	 */
	private void unregisterScrollListener() {
		if (this.isSyncEnabled() && this.collectionView != null) this.collectionView.removeOnScrollListener(this.scrollListener);
	}

	/**
	 * The posted check runs after the next layout pass, when children exist, so the pull gesture's
	 * enabled state is correct before any scroll happens.
	 */
	private void registerScrollListener() {
		if (this.isSyncEnabled() && this.collectionView != null) {
			this.collectionView.addOnScrollListener(this.scrollListener);
			this.collectionView.post(new Runnable() {
				@Override
				public void run() {
					updateRefreshEnabled();
				}
			});
		}
	}

	/**
	 * Ignored when there is no collection view. Otherwise it binds the adapter, listens for drags,
	 * creates the progress reporter that download callbacks use and starts the first reload.
	 */
	public final void setLicenseAdapter(AbstractLicenseAdapter adapter) {
		if (this.collectionView != null) {
			this.licenseAdapter = adapter;
			this.collectionView.setAdapter(adapter);
			adapter.addDragListener(this);
			this.licenseUpdater = new DownloadProgressReporter(this.collectionView,
                    adapter);
			this.reloadLicenses();
		}
	}

	/**
	 * Pull-to-refresh starts disabled. updateRefreshEnabled turns it on only at the list top and
	 * only when refreshAllowed is set.
	 */
	public final void setupRefresh() {
		if (this.refreshLayout != null) {
			this.refreshLayout.setEnabled(false);
			this.refreshLayout.setOnRefreshListener(this);
			this.refreshLayout.setColorSchemeResources(R.color.PullToRefresh1,
                    R.color.PullToRefresh2, R.color.PullToRefresh3,
                    R.color.PullToRefresh4);
		}
	}

	/**
	 * Uses a banner container from the layout if there is one, or inflates one with attachToRoot
	 * false, which does not add it to rootView. Banners saved in the state are shown first.
	 */
	public final void setupHeaderBanners(LayoutInflater inflater, Bundle state) {
        this.headerBannerContainer = (HeaderBannerContainerView) this.rootView.findViewById(
                R.id.header_banner_container);
		if (this.headerBannersEnabled && this.headerBannerContainer == null) {
			this.headerBannerContainer = (HeaderBannerContainerView) inflater
					.inflate(R.layout.header_banner, this.rootView, false);
		}
		if (this.headerBannerContainer != null) this.headerBannerContainer.setVisibility(
                this.headerBannersEnabled ? View.VISIBLE:View.GONE);
		if (this.headerBannersEnabled) {
            ArrayList<HeaderBanner> defaultBanners = null;
            if (state != null) defaultBanners = state.getParcelableArrayList("headerBannersList");
            this.updateHeaderBanners(defaultBanners);
		}
	}

	/**
	 * Falls back to default banners when none are given. The container is updated only when the
	 * set changed or the container shows a different count.
	 */
	private void updateHeaderBanners(ArrayList<HeaderBanner> banners) {
		if (!this.headerBannersEnabled) {
            this.headerBannerContainer.setVisibility(View.GONE);
        } else {
            // when no user header banners are loaded, try to get default ones
            if (banners == null || banners.size() == 0) banners =
                    HeaderBannerLoader.loadDefaults(this.getActivity());

            // banners configured
            if (banners != null && banners.size() > 0) {
                boolean changed = true;
                // check if banners have changed
                if (this.headerBanners != null && this.headerBanners.size() == banners.size()) {
                    // The set counts as unchanged when sizes match and every current banner has an
                    // isSameBanner match, so [A, B] replaced by [B, A] is unchanged. When
                    // headerBanners is still null, changed stays true and the size check after ||
                    // is not evaluated.
                    changed = false;
                    for (HeaderBanner headerBanner : this.headerBanners) {
                        boolean found = false;
                        for (HeaderBanner loadedBanner : banners) {
                            if (headerBanner.isSameBanner(loadedBanner)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            changed = true;
                            break;
                        }
                    }
                }
                // banners changed or the displayed banners differ from the stored ones
                if (changed || this.headerBannerContainer.getDisplayedHeaderBannersSize() !=
                        this.headerBanners.size()) {
                    this.headerBanners = banners;
                    this.headerBannerContainer.setHeaderBanners(banners);
                }
            }
        }
	}

	@Override
	public final void onHeaderBannersLoaded(boolean success, ArrayList<HeaderBanner> banners) {
		// A failed load passes null, which makes updateHeaderBanners fall back to the default
		// banners.
		if (this.headerBannersEnabled) this.updateHeaderBanners(success ? banners:null);
	}

	@Override
	public final void onButtonClicked(String url) {
		ManualLauncher.openOverviewBrowser(this.getActivity(), url);
	}

	/**
	 * Enables the pull gesture for an empty list, or when item 0 is the first visible item and its
	 * top sits exactly at the top padding. Example: scrolled by one pixel, the top no longer
	 * matches, so the gesture is disabled. The layout manager cast follows gridMode, as set up in
	 * setupViews.
	 */
	protected final void updateRefreshEnabled() {
		boolean enable = false;

		if (this.collectionView == null) {
			enable = false;
		} else if (this.collectionView.getChildCount() == 0) {
			enable = true;
		} else if (this.collectionView.getChildCount() > 0) {
			boolean firstItem = false;
			if (this.gridMode == 0) {
				firstItem = ((GridLayoutManager) this.collectionView.getLayoutManager())
						.findFirstVisibleItemPosition() == 0;
			} else {
				firstItem = ((LinearLayoutManager) this.collectionView.getLayoutManager())
						.findFirstVisibleItemPosition() == 0;
			}
			View view = this.collectionView.getChildAt(0);
			boolean topEdge = view.getTop() == this.collectionView.getPaddingTop();
			enable = firstItem && topEdge;
		}
		if (this.refreshLayout != null) this.refreshLayout.setEnabled(enable && this.refreshAllowed);
	}

	/**
	 * Flips between grid (0) and list. The choice is stored per tab unless the weight is -1, and
	 * refreshView then rebuilds the views with the new layout manager. The scroll listener is
	 * removed first and added again in onResume.
	 */
	public final void toggleGridList() {
		this.unregisterScrollListener();
		if (this.gridMode == 0) {
			this.gridMode = 1;
		} else {
			this.gridMode = 0;
		}
		if (this.getTabWeight() != -1f) {
            this.viewModes.setCollectionType(this.getTabWeight(), this.gridMode);
        }
		this.refreshView();
	}

	/**
	 * Re-attaches the scroll listener removed in onPause, and restarts banner rotation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.registerScrollListener();
		// After 500 ms the window background is cleared to color 0, which is fully transparent.
		// The isAdded check covers a fragment detached during the delay.
		this.getView().postDelayed(new Runnable() {
            @Override
            public void run() {
				if (isAdded() && getActivity().getWindow() != null &&
						getActivity().getWindow().getDecorView() != null) {
					getActivity().getWindow().getDecorView().setBackgroundColor(0);
				}
            }
        }, 500L);
		this.resumeHeaderBanner();
	}

	private void resumeHeaderBanner() {
		if (this.headerBannerContainer != null) {
			this.headerBannerContainer.startRotation(false);
		}
	}

	private void pauseHeaderBanner() {
		if (this.headerBannerContainer != null) {
			this.headerBannerContainer.stopRotation();
		}
	}

	/**
	 * For the current tab it sets the window color and detaches and re-attaches the fragment so
	 * its views are rebuilt. For every tab it rebuilds the spinner labels, the filter bar and the
	 * list, and asks for the menu to be recreated.
	 */
	private void refreshView() {
		if (this.isCurrentTab()) {
			if (this.getActivity().getWindow() != null &&
					this.getActivity().getWindow().getDecorView() != null) {
				this.getActivity().getWindow().getDecorView().setBackgroundColor(
						this.getBackgroundColor());
			}
			// re-attach the fragment so that its views are recreated
			this.getActivity().getSupportFragmentManager().beginTransaction()
					.detach(this)
					.attach(this)
					.commit();
		}
		this.setupSpinnerAdapter();
		this.updateViews(this.rootView);
		// Passes the bar's current visibility, so rebuilding the filter groups keeps it as it was.
		this.setupFilterGroups(this.rootView.findViewById(R.id.group_bar_main)
				.getVisibility() == View.VISIBLE);
        this.reloadLicenses();
		if (this.getActivity() != null) {
			this.getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Stops banner rotation and scroll updates until onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.pauseHeaderBanner();
		this.unregisterScrollListener();
	}

	/**
	 * Registers for data and license events only when sync is enabled. Banner tabs also refresh
	 * the current user and listen for library events. onStop removes all these registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (this.isSyncEnabled()) {
			DataManager.getInstance(this.getActivity()).addListener(this);
			LicenseManager.getInstance().addListener(this);
		}
		this.updateRefreshIndicator();
		User user = AccountManager.getUser(this.getActivity());
		if (this.headerBannersEnabled) {
			((SyncActivity)this.getActivity()).getSynchronizer().refreshUser(user);
			((SyncActivity)this.getActivity()).getSynchronizer().addLibraryListener(this);
			this.headerBannerContainer.setListener(this);
		}
	}

	/**
	 * Binding to the sync service is asynchronous, so the indicator updates in the callback. It
	 * spins only when refreshAllowed is set and the first sync manager is running or its notifier
	 * is loading.
	 */
	private void updateRefreshIndicator() {
		if (!this.isAdded()) return;

		((SyncActivity) this.getActivity()).getSynchronizer().bindAndRun(this.getActivity(),
                new SynchronizationServiceManager.SynchronizationCallback() {
                    @Override
                    public void onService(SynchronizationService synchronizationService) {
						if (refreshLayout != null) {
							SyncManager syncManager = synchronizationService.getFirstSyncManager();
							refreshLayout.setRefreshing(refreshAllowed &&
									(syncManager.running.get() ||
											syncManager.notifier.loading));
						}
                    }
                }
        );
	}

	/**
	 * DataManager may not exist at this point, hence the null check. The other removals do not
	 * depend on whether the listeners were added.
	 */
	@Override
	public void onStop() {
		if (DataManager.getInstance(this.getActivity()) != null) {
			DataManager.getInstance(this.getActivity()).removeListener(this);
		}
		LicenseManager.getInstance().removeListener(this);
		((SyncActivity) this.getActivity()).getSynchronizer().removeLibraryListener(this);
		super.onStop();
	}

	/**
	 * After shutdown, queued reload tasks still run, but reloadLicenses submits no new ones. The
	 * collection and document listeners from onCreate are removed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.executor.shutdown();
		((SyncActivity) this.getActivity()).getSynchronizer().removeCollectionListener(this);
		((SyncActivity) this.getActivity()).getSynchronizer().removeDocumentListener(this);
		AccountManager.getAccountManager(this.getActivity()).removeListener(this);
	}

    /* MENU OPTIONS HOOKS */

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_document_type_spinner);
		if (item != null) {
			if (this.getTabWeight() == 2f || this.getTabWeight() == 3f) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}
		MenuItem switcher = menu.findItem(R.id.menu_switch_grid_list);
		if (switcher != null) {
			if (this.gridMode == 0) {
				switcher.setIcon(R.drawable.ic_action_view_as_list);
				switcher.setTitle(R.string.menu_switch_to_list);
			} else {
				switcher.setIcon(R.drawable.ic_action_view_as_grid);
				switcher.setTitle(R.string.menu_switch_to_grid);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.searchMenuItem = menu.findItem(R.id.menu_search);
		if (this.searchMenuItem != null) this.setupSearchView(menu);
	}

	/* SEARCH VIEW INITIALIZATION */

	private void setupSearchView(final Menu menu) {
	    if (!this.isAdded()) return;

	    this.searchView = (SearchView) this.searchMenuItem.getActionView();
		if (this.searchView != null) {
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			this.searchView.setLayoutParams(layoutParams);
			// The expanded search field is capped at 380 dp, converted to pixels for this screen.
			this.searchView.setMaxWidth((int) DimensionUtils.dpToPixels(this.getActivity(), 380));
			this.searchView.setIconifiedByDefault(true);
			this.searchView.setQueryHint(this.getString(R.string.hint_search_filter));
			if (isSearchEnabled()) this.setupSearchSpinner();
			this.searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					onSearchExpanded(menu);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					onSearchCollapsed(menu);
					return true;
				}
			});
			this.searchMenuItem.setActionView(this.searchView);
			final String query = this.searchString;
			if (query != null) {
				this.searchMenuItem.expandActionView();
			} else {
				this.animateHeaderBanner(false);
			}
			// set the query and its listener once the search view is set up
			this.searchView.post(new Runnable() {
				@Override
				public void run() {
					searchView.setQuery(query, false);
					searchView.setOnQueryTextListener(BaseLicenseFragment.this);
				}
			});
		}
	}

	/**
	 * Adds a two-entry spinner to the search plate. Entry 0 keeps searching titles in this list.
	 * Entry 1 hands the current text, or "" when there is none, to the activity's content search
	 * and collapses the search here.
	 */
	private void setupSearchSpinner() {
		this.searchSpinner = new Spinner(this.getActivity());
		this.searchSpinner.setGravity(Gravity.RIGHT);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(),
				R.layout.search_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(this.getString(R.string.main_search_title));
		adapter.add(this.getString(R.string.main_search_content));
		this.searchSpinner.setAdapter(adapter);
		this.searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				if (pos == 1) {
					((TablistoActivity) getActivity()).showSearchAllPdf(
							searchString == null ? "":searchString);
					collapseSearch();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// The first child of the search plate, the text field, is aligned to the top so the added
		// spinner sits beside it.
		adapter.notifyDataSetChanged();

		ViewGroup searchPlate = (ViewGroup) this.searchView.findViewById(
				R.id.search_plate);
		if (searchPlate != null) {
			View editText = searchPlate.getChildAt(0);
			if (editText != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
				params.gravity = Gravity.TOP;
				editText.setLayoutParams(params);
			}
			searchPlate.addView(this.searchSpinner);
		}
	}

    @Override
    public final void onRefresh2() {

    }

	/* SEARCH TOGGLE HANDLING */

	public final void onSearchExpanded(Menu menu) {
		((ToolbarHost) this.getActivity()).setToolbarTitleText("");
		if (this.searchSpinner != null) this.searchSpinner.setSelection(0);
		MenuItem item = menu.findItem(R.id.menu_document_type_spinner);
		if (item != null) item.setVisible(false);
		this.animateHeaderBanner(true);
	}

	/**
	 * Drops the query and reloads the full list, slides the banners back, and restores the
	 * document type item on tab weights 2 and 3. The posted runnable repeats the refresh once the
	 * collapse has finished, and only if the fragment is still attached.
	 */
	public final void onSearchCollapsed(Menu menu) {
		// restore
		this.clearSearch();
		this.refreshData();
		this.animateHeaderBanner(false);

		if (this.getTabWeight() == 2f || this.getTabWeight() == 3f) {
			MenuItem item = menu.findItem(R.id.menu_document_type_spinner);
			if (item != null) item.setVisible(true);
		}

		((TablistoMenuActivity)this.getActivity()).showHelpIntroIfNeeded();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (BaseLicenseFragment.this.isAdded()) {
					BaseLicenseFragment.this.refreshData();
					((TablistoMenuActivity)BaseLicenseFragment.this.getActivity()).showHelpIntroIfNeeded();
				}
			}
		});
	}

	/* SEARCH QUERY LISTENER METHODS */

	@Override
	public final boolean onQueryTextChange(String filter) {
		if (this.licenseAdapter != null) {
			if (this.searchString == null || filter == null || !this.searchString.equals(filter)) {
				this.searchString = filter;
				this.reloadLicenses();
				if (this.licenseAdapter.getDataCount() == 0) {
					if (this.toast != null) this.toast.cancel();
					ManualLauncher.showSnackbarShort(this.rootView, R.string.message_search_no_results_found);
				} else {
					if (this.toast != null) this.toast.cancel();
				}
			}
		}
		return false;
	}

	/**
	 * The list already follows the typed text, so a submit needs nothing more.
	 */
	@Override
	public final boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * The text listener is detached first. A reload happens only if a search was active, since
	 * null marks no search.
	 */
	private void clearSearch() {
		this.searchView.setOnQueryTextListener(null);
		if (this.searchString != null) {
			this.searchString = null;
			this.reloadLicenses();
		}
	}

    /* ACTIONBAR SPINNER HANDLING */

	public final void startMultiChoice() {
		this.multiChoiceHandler.startMultiChoiceMode();
	}

	/**
	 * Builds the label list from the document types and their extensions. setupDocTypeSpinner
	 * attaches whatever adapter was built last, so this must run first.
	 */
	public final void setupSpinnerAdapter() {
		List options = DocumentParser.getDocTypeLabels(this.getActivity(),
				this.licenseHelper.getDocumentTypes(this.getActivity()),
				this.licenseHelper.getDocumentTypeExtensions(this.getActivity()));
		this.docTypeAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item,
				android.R.id.text1, options);
		this.docTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Binds the menu item's spinner to the label adapter. Selections only record the position, in
	 * onItemSelected.
	 */
	public final void setupDocTypeSpinner(Menu menu) {
	    MenuItem item = menu.findItem(R.id.menu_document_type_spinner);
	    if (item != null) {
		    this.docTypeSpinner = (Spinner) item.getActionView();
		    this.docTypeSpinner.setAdapter(this.docTypeAdapter);
		    this.docTypeSpinner.setOnItemSelectedListener(this);
	    }
	}

	/**
	 * Reapplies the position from saved state or from setDocumentType. Negative positions are
	 * skipped.
	 */
	public final void restoreDocTypeSpinner() {
		if (this.docTypeSpinner != null && this.docTypeSpinnerPosition >= 0) {
			this.docTypeSpinner.setSelection(this.docTypeSpinnerPosition);
			this.docTypeSpinner.invalidate();
		}
	}

	/**
	 * True while the search view is expanded, so the next menu action collapses it.
	 */
	public final boolean isSearchCollapsible() {
		return this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded();
	}

	/**
	 * Returns true whenever a search item exists, even if it was not expanded.
	 */
	public final boolean collapseSearch() {
		boolean collapsedSearch = false;
		if (this.searchMenuItem != null) {
			this.searchMenuItem.collapseActionView();
			collapsedSearch = true;
		}
		return collapsedSearch;
	}

	/**
	 * Any item other than search collapses an open search. It reports the event as handled
	 * whenever a search item exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_search) return this.collapseSearch();
		return false;
	}

    /* SAVE + RESTORE INSTANCE STATE */

	@Override
	public void onSaveInstanceState(Bundle state) {
	    super.onSaveInstanceState(state);
	    this.setUserVisibleHint(true);
	    if (this.licenseAdapter != null) this.licenseAdapter.saveState(state);
		state.putInt("filterDocumentType", this.filterDocumentType);
		state.putString("filterDocumentTypeExtension", this.filterDocumentTypeExtension);
		state.putInt("BUNDLE_FILTER_GROUP", this.filterGroup);
		state.putString("searchString", this.searchString);
        state.putInt("filterContainerId", this.filterContainerId);
        if (this.docTypeSpinner != null) {
            state.putInt("saveDocTypeSpinnerPosition", this.docTypeSpinner.getSelectedItemPosition());
        }
		if (this.headerBanners != null) state.putParcelableArrayList("headerBannersList", this.headerBanners);
    }

	/**
	 * Passes the bundle to the adapter, which reads back what saveState wrote in
	 * onSaveInstanceState.
	 */
	public final void restoreState(Bundle state) {
		if (this.licenseAdapter != null) this.licenseAdapter.restoreState(state);
	}

    /* DRAWABLE LOADING + HANDLING */

    @SuppressLint("NewApi")
    public final void loadDrawableInto(View view, final int resource) {
        final WeakReference<View> weakView = new WeakReference<>(view);
        final Context context = view.getContext();

        new AsyncTask<Point, Integer, Drawable>() {
            @Override
            protected Drawable doInBackground(Point[] point) {
                return this.loadDrawable();
            }

            @Override
            @TargetApi(16)
            protected void onPostExecute(Drawable drawable) {
                this.applyDrawable(drawable);
            }

            private Drawable loadDrawable() {
                if (isAdded()) {
                    return ContextCompat.getDrawable(context, resource);
                }
                return null;
            }

            @TargetApi(16)
            private void applyDrawable(Drawable drawable) {
	            if (isAdded() && weakView.get() != null) {
		            if (drawable != null) {
		                View view = weakView.get();
		                if (view instanceof ImageView) {
		                    ImageView imageView = (ImageView) view;
		                    imageView.setImageDrawable(drawable);
		                } else {
		                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		                        view.setBackground(drawable);
		                    } else {
		                        view.setBackgroundDrawable(drawable);
		                    }
		                }
		            }
				}
            }
        }.execute(new Point[0]);
    }

    /* LICENSE LOADING + HANDLING */

	public abstract void loadLicenses(List<License> licenses, ArrayMap<Integer,Integer> lastUpdates,
                                      SparseIntArray states);
	public abstract int getDefaultGroupSelection();
	protected abstract boolean isSyncEnabled();
	public abstract int getSortMode();
    public abstract int getDefaultFilterState();
	public abstract int getMaxFilterState();

	/**
	 * External refresh requests reuse the normal reload path, including the deferral for hidden
	 * tabs.
	 */
	@Override
	public final void refresh() {
		this.reloadLicenses();
	}

	/**
	 * Shows the post-it when the shown count is at or below postItThreshold and no document type
	 * filter is set. Example: threshold 0 with an empty list fades it in, and 3 licenses fade it
	 * out. Each fade runs only on an actual visibility change.
	 */
	public final void updatePostItVisibility() {
		if (this.isAdded() && this.getView() != null) {
			LinearLayout postIt = (LinearLayout) this.getView().findViewById(R.id.post_it);
			int count = this.licenseAdapter.getDataCount();
			// the coffee table counts all licenses from its configured state on
			int shownCount = this instanceof CoffeeTableFragment
					? LicenseManager.getInstance().getLicenses(
							this.getResources().getInteger(R.integer.tab_coffee_table_show_license_state_from),
							500).size()
					: count;
			if (shownCount <= this.postItThreshold && this.filterDocumentType == 0) {
				if (this.filterDocumentType == 0 && postIt != null && postIt.getVisibility() != View.VISIBLE) {
					postIt.setVisibility(View.VISIBLE);
					postIt.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in_fast));
				}
			} else if (postIt != null && postIt.getVisibility() == View.VISIBLE) {
				postIt.setVisibility(View.GONE);
				postIt.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast));
			}
		}
	}

	/**
	 * Scrolls back to the first item when the tab is reset, if the list has any items.
	 */
	@Override
	public void onTabReset() {
		if (this.collectionView != null && this.licenseAdapter.getDataCount() > 0) {
			this.collectionView.smoothScrollToPosition(0);
		}
	}

	/**
	 * The pull gesture starts a sync on the activity. The spinner is then driven by sync callbacks
	 * through updateRefreshIndicator.
	 */
	@Override
	public final void onRefresh() {
		if (this.isAdded()) {
			((SyncActivity) this.getActivity()).startSync();
		}
	}

	/**
	 * Data updates matter only to tabs with sync enabled and a built list.
	 */
	@Override
	public void onUpdate() {
		if (this.isSyncEnabled() && this.collectionView != null) {
			this.reloadLicenses();
		}
	}

	/**
	 * Runs a reload that was deferred while the tab was hidden, then resyncs the refresh
	 * indicator.
	 */
	@Override
	public void onTabShown() {
		super.onTabShown();
		if (this.needsReload) {
			this.reloadLicenses();
			this.needsReload = false;
		}
		this.updateRefreshIndicator();
	}

	/* LICENSE LOADING */

	public void reloadLicenses() {
	    if (this.getActivity() == null || AccountManager.getUser(this.getActivity()) == null || AccountManager.getUser(this.getActivity()).isEmptyUser() ||
			    this.licenseAdapter == null) {
		    this.loadLicenses(new ArrayList<License>(), null, null);
			return;
	    }

	    if (!this.isCurrentTab()) {
            this.needsReload = true;
            return;
        }

	    // Both are passed to the license query and then handed unchanged to loadLicenses together
	    // with the list.
	    final ArrayMap<Integer,Integer> lastUpdates = new ArrayMap<>();
		final SparseIntArray states = new SparseIntArray();
		final List<License> licenses;
		boolean containerMode = false;
		boolean selectionMode = false;
		int filteredContainerId = -1;
		// Only one mode is passed to the query, in this precedence: selection mode without a type
		// filter, then a container filter, then container grouping. Example: selectionMode with
		// filterDocumentType 3 skips the first branch, so a set filterContainerId applies.
		if (this.selectionMode && this.filterDocumentType <= 0) {
			selectionMode = true;
		} else if (this.filterContainerId >= 0) {
			filteredContainerId = this.filterContainerId;
		} else if (this.containerMode) {
			containerMode = true;
		}

        // A document type of 0 uses the unfiltered query. Any other value filters by that type,
        // with the same state range and mode flags.
        if (this.filterDocumentType == 0) {
            licenses = LicenseManager.getInstance().getLicensesFiltered(
						this.minState, this.maxState, maxDate, containerMode, lastUpdates,
	                    selectionMode, states, filteredContainerId);
        } else {
            licenses = LicenseManager.getInstance().getLicensesFilteredByDocument(
						this.minState, this.maxState, maxDate, this.filterDocumentType, containerMode,
	                    lastUpdates, selectionMode, states, filteredContainerId);
        }
		AsyncTask<Void, Void, List<License>> task = new AsyncTask<Void, Void, List<License>>() {
			@Override
			protected List<License> doInBackground(Void[] params) {
				// Licenses without a container get the default folder attached. This runs on the
				// executor thread before sorting.
				for (License lic : licenses) {
					if (lic.getContainer() == null) {
						new StringBuilder("Found a license without a container: ERROR (should be impossible). Lic ")
								.append(lic);
						licenseManager.attachContainer(lic, lic.getUser(), AppConfig.getDefaultFolderName(),
                                true);
					}
				}
				return filterAndSort(licenses);
			}

            @Override
            protected void onPostExecute(List<License> licenses) {
                // Runs on the main thread. The adapter is loaded first, so syncDownloadStates sees
                // the new items.
                loadLicenses(licenses, lastUpdates, states);
				syncDownloadStates();
				if (isCurrentTab()) refreshData();
            }
        };
		// After onDestroy the task is not submitted, so the list keeps its last content.
		if (!this.executor.isShutdown()) task.executeOnExecutor(this.executor, new Void[0]);
    }

    /**
     * An empty or null search string skips title filtering. Sort mode -1 uses DataManager's date
     * sort, and any other mode uses sortComparator.
     */
    private List<License> filterAndSort(List<License> licenses2) {
        if (!TextUtils.isEmpty(this.searchString)) {
            licenses2 = LicenseManager.getInstance().filterByTitle(licenses2, this.searchString);
        }
        if (this.getSortMode() == -1) {
            DataManager.sortByDate(licenses2);
        } else {
            Collections.sort(licenses2, this.sortComparator);
        }

        return licenses2;
    }

    /**
     * For each license it cancels the task keyed by its uid and resets the saved reading state.
     * Local-only documents have their download state cleared and are rescheduled with 500. Others
     * lose their local copy and are rescheduled with 50. An SQLException skips only the reading
     * state reset for that license.
     */
    private void resetDocumentStates(ArrayList<License> licenses) {
		for (License lic : licenses) {
			TaskManager.getInstance().cancelTask(lic.getUid());
			try {
				DocumentReadingState state = DatabaseManager.getHelper().getDocumentReadingStateDao().findReadingState(
						lic.getDocument().getUid(),
						lic.getDocument().getEAN(), lic.getDocument().getEANExtra(),
						lic.getDocument().getUser().getUid());
				if (state != null) {
					state.resetSavedValuesAndCommit(DatabaseManager.getHelper());
				}
			} catch (SQLException e) {}

			if (DataManager.getInstance(this.getActivity()) != null) {
				if (lic.getDocument() != null && lic.getDocument().isLocalOnlyDocument()) {
					DataManager.getInstance(this.getActivity()).clearDownloadState(lic.getUser()
                            .getUid(), lic.getUid());
					DataManager.getInstance(this.getActivity()).scheduleDownload(lic, 500);
				} else {
					DataManager.getInstance(this.getActivity()).removeLocalCopy(lic.getUid());
					DataManager.getInstance(this.getActivity()).scheduleDownload(lic, 50);
				}
			}
		}
	}

    /* SPINNER LISTENER METHODS */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        this.docTypeSpinnerPosition = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

	/* MultiChoice and contextual action bar methods */

	public final void updateTaggedViews() {
		if (this.collectionView != null) {
			List<License> licenses = this.licenseAdapter.getItems();
			for (License license : licenses) {
				this.collectionView.findViewWithTag(license.getUid());
			}
		}
	}

	/* LICENSE ITEM LISTENER METHODS */

	@Override
	public void onItemClick(View view, int position) {
	    License lic = (License) this.licenseAdapter.getTypeIcon(position);

        /* prevent NPE on edge cases */
        if (lic != null && DataManager.getInstance(this.getActivity()) != null) {

	    	List<License> containerLicenses = null;
	    	if (this.containerMode) {
			    List<License> licenses = LicenseManager.getInstance().getLicensesInContainer(
					    lic.getContainer(), this.minState, this.maxState);
			    int docType = this.filterDocumentType;
			    AccountManager.getUser(this.getActivity()).getUid();
			    containerLicenses = LicenseManager.getInstance().filterByDocumentFlag(licenses, docType);
		    }

            // In selection mode without a type filter, a click picks that license's document type
            // as the filter instead of opening anything.
            if (this.selectionMode && this.filterDocumentType <= 0) {
                this.setDocumentType(DocumentParser.getDocumentTypeOf(lic));
            } else if (containerLicenses != null && containerLicenses.size() > 1 &&
                        this.filterContainerId < 0) {
                // if more, open virtual folder view
		    	this.openContainer(lic);
            } else {
                handleLicenseClick(lic);
            }
        }
    }

	/**
	 * Hook called by refreshView after the spinner adapter is rebuilt. It does nothing here.
	 */
	public void updateViews(View view) {
	}

    /**
     * The branch order is significant, and the first match wins. Expired comes first, then state
     * 50 (unarchive dialog), then a running download (cancel confirmation), then an available
     * update (archive dialog, action 2). Any state other than 40 and 45 goes through
     * DataManager.openDocument, which downloads it. States 40 and 45 open the document.
     */
    private void handleLicenseClick(License lic) {
        // check whether the document can be opened
        boolean isOpenable = DataManager.getInstance(this.getActivity()).isOpenable(
                lic.getDocument());

        if (lic.isExpired()) {
	        this.showExpireDialog(lic);
        } else if (lic.getState() == 50) {

            // ask for unarchive and open
            UnArchiveLicenseDialogFragment.createWithLicense(lic.getUid(), lic.getDocument()
                    .isPdfDocument() && getResources()
                    .getBoolean(R.bool.reader_notebook_supported)).show(
                    this.getActivity().getSupportFragmentManager(),
                    UnArchiveLicenseDialogFragment.UNARCHIVE_DIALOG_TAG);

        // downloading
        } else if (lic.isDownloading()) {
            // ask to cancel the download
            this.confirmCancelDownload(lic);

        // update available
        } else if (lic.hasUpdateAvailable() && !lic.isNewAndUndownloaded()) {
            this.showArchiveDialog(null, 2, false, lic);

        } else if (lic.getState() != 40 && lic.getState() != 45) {
            // Opens only when the document is openable and tryOpenDocument succeeds. The new-label
            // clear and last-opened date are then recorded when the visible state is not 0, or on
            // tab weight 2 even when it is already 0.
            if (isOpenable && this.tryOpenDocument(lic.getDocument()) &&
                    (lic.getVisibleState() != 0 || this.getTabWeight() == 2f)) {
                // clear new label
                lic.setVisibleState(0);
                DataManager.getInstance(this.getActivity()).setLastOpened(lic.getUid(),
                        new Date());
            }
        } else {
            // These states go straight to the activity with no extra data and content page -1.
            OpenDocumentRef ref = new OpenDocumentRef(lic, 0);
            ref.extraData = null;
            ref.contentPageNumber = -1;
            this.notifyDocumentOpened(ref);
        }
    }

    /**
     * Restricts the list to the clicked license's container. refreshView rebuilds the views and
     * reloads, and the back button appears.
     */
    private void openContainer(License lic) {
    	this.filterContainerId = lic.getContainer().getId();
    	this.refreshView();
    }

    /**
     * Does nothing at the top level. Otherwise it returns to the whole collection and rebuilds.
     */
    private void clearContainerFilter() {
    	if (this.filterContainerId >= 0) {
    		this.filterContainerId = -1; // clear  filter
    		this.refreshView();
    	}
    }

	/**
	 * The spinner position is the type's index in the type list, or -1 when absent, in which case
	 * restoreDocTypeSpinner leaves the spinner alone.
	 */
	private void setDocumentType(int docType) {
        this.filterDocumentType = docType;
        this.docTypeSpinnerPosition = this.licenseHelper.getDocumentTypes(this.getActivity()).indexOf(docType);
        this.refreshView();
    }

	/**
	 * Clears the type and extension filter and points the spinner at entry 0 before rebuilding.
	 */
	private void resetFilter() {
		this.filterDocumentType = 0;
		this.filterDocumentTypeExtension = null;
		this.docTypeSpinnerPosition = 0;
		this.refreshView();
	}

    /**
     * Undoes one level per call and returns true when something was undone. It collapses an open
     * search first, then leaves an open container, then clears a type filter chosen in selection
     * mode. The back button calls it.
     */
    @Override
    public final boolean isSortable() {
    	if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
    		this.collapseSearch();
    		return true;
    	} else if (this.filterContainerId >= 0) {
    		this.clearContainerFilter();
    		return true;
    	} else if (this.selectionMode && this.filterDocumentType > 0) {
    		this.resetFilter();
    		return true;
    	}
    	return false;
    }

	/**
	 * A changed user reloads the list. Banner tabs visible to the user also refresh the user on a
	 * change or when mode is 2.
	 */
	@Override
	public void onUserAuthenticationChanged(User user, boolean success, int mode,
			boolean userChanged, boolean interactive, UserContract contract) {
		if (userChanged) this.reloadLicenses();
		if ((userChanged || mode == 2) && this.headerBannersEnabled && this.getUserVisibleHint()) {
			((SyncActivity) this.getActivity()).getSynchronizer().refreshUser(user);
		}
	}

	/* VIEW/ADAPTER REFRESH METHODS */

	@Override
	public final void refreshData() {
		this.updateBackButton();
		this.updateTitle();
		this.updateRefreshIndicator();
	}

	/**
	 * The progress bar shows only at the top level, with no container and no type filter. The
	 * click listener is set again on each call and does nothing while multi-choice mode is active.
	 */
	private void updateBackButton() {
		boolean topLevel = this.filterContainerId < 0 &&
				(this.filterDocumentType <= 0);
		((TablistoMenuActivity) this.getActivity()).setProgressBarVisible(topLevel);
		if (this.backButton != null) {
			this.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// only allow these handlers when the multi choice mode is not active
					if (!isActionModeActive()) {
						isSortable();
					}
				}
			});
			// Precedence: an active search hides the button. A container id above 0 shows the
			// document type label. A type filter shows the library label. Labels are upper-cased
			// with German locale rules.
			if (this.searchString != null) {
				this.backButton.setVisibility(View.GONE);
			} else if (this.filterContainerId > 0) {
				// show back button when not first page
				String ls = DocumentParser.getDocTypeLabel(
						this.getActivity(), this.filterDocumentType,
						this.filterDocumentTypeExtension, true).toUpperCase(Locale.GERMAN);
				this.backButton.setText(ls);
				this.backButton.setVisibility(View.VISIBLE);
			} else if (this.filterDocumentType > 0) {
				String ls = this.getString(R.string.my_library).toUpperCase(
						Locale.GERMAN);
				this.backButton.setText(ls);
				this.backButton.setVisibility(View.VISIBLE);
			} else {
				this.backButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hook for subclasses, called from refreshData. It does nothing here.
	 */
	protected void updateTitle() {

	}

	/* CustomDialog listener interface and related methods */

	public final void moveSelectedToLibrary(SparseBooleanArray checked) {
		List<License> licenses = this.licenseAdapter.getItems();
		List<String> uids = new ArrayList<>();
		boolean hasError = false;
		int count = 0;
		for (License lic : licenses) {
			if (checked.get(count)) {
				if (lic.getState() >= this.getResources().getInteger(R.integer.tab_library_shows_license_states_from)) {
					uids.add(lic.getUid());
					lic.setVisibleState(1);
					lic.commit(DatabaseManager.getHelper().getLicenseDao());
				} else {
					hasError = true;
				}
			}
			count++;
		}

		User user = AccountManager.getUser(this.getActivity());
		if (!uids.isEmpty() && user != null) {
			ApiClientYmExchange.getApiClient(this.getActivity())
                    .updatelicenseTable(user.getLoginHash(), uids, "library", new Callback() {
				@Override
				public void success(Object o, Response response) {
				}
				@Override
				public void failure(RetrofitError retrofitError) {
				}
			});
		}

		this.reloadLicenses();

		if (hasError) {
			SimpleMessageDialogFragment e = SimpleMessageDialogFragment.createMessageOnly(
					this.getResources().getString(
							R.string.license_move_to_library_error));
			e.show(this.getFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
		}
	}

	/**
	 * With lic null, the checked adapter items are collected, so checked must not be null then.
	 * Action 2 sends only lic's uid, so lic must be set for it. handleLicenseClick passes null for
	 * checked with action 2.
	 */
	public final void showArchiveDialog(SparseBooleanArray checked, int action,
			boolean showArchivedInfo, License lic) {
		ArrayList<License> docs = new ArrayList<>();
		if (lic == null) {
			List<License> licenses = this.licenseAdapter.getItems();
			int count = 0;
			for (License l : licenses) {
				if (checked.get(count)) {
					docs.add(l);
				}
				count++;
			}
		}

        /* add the licenses of the selected containers */
		if (showArchivedInfo && this.filterContainerId <= 0) {

			ArrayList<License> tmpList = new ArrayList<License>(docs);
			for (Iterator<License> iter = tmpList.iterator(); iter.hasNext();) {
				License docFolder = iter.next();
				List<License> licenses = LicenseManager.getInstance().getLicensesInContainer(
						docFolder.getContainer(), this.minState, this.maxState);
				for (License containerLic : licenses) {
					if (!docs.contains(containerLic) &&
							(action != 0 || containerLic.getState() != 50)) {
						docs.add(containerLic);
					}
				}
				if (action == 0 && docFolder.getState() == 50) {
					iter.remove();
				}
			}
			int docType = this.filterDocumentType;
			AccountManager.getUser(this.getActivity()).getUid();
            docs = (ArrayList<License>) LicenseManager.getInstance().filterByDocumentFlag(docs, docType);
        }

		ArrayList<String> ids = new ArrayList<>();
		if (action == 2) {
			ids.add(lic.getUid());
		} else {
			for (License lic2 : docs) {
				ids.add(lic2.getUid());
			}
		}
		ArchiveUpdateDeleteDialogFragment.newInstance(action, ids)
				.show(this.getFragmentManager(), ArchiveUpdateDeleteDialogFragment.TAG);
	}

	/**
	 * Returns true only after DataManager.openDocument was called, which requires an activity, an
	 * account manager instance, an openable document and a user authenticated at the server.
	 */
	private boolean tryOpenDocument(Document document) {
		if (this.getActivity() != null && AccountManager.getInstance(this.getActivity()) != null &&
                DataManager.getInstance(this.getActivity()).isOpenable(document)) {
			User user = AccountManager.getUser(this.getActivity());
			if (user.isAuthenticatedAtServer(AccountManager.getInstance(this.getActivity()))) {
				DataManager.getInstance(this.getActivity()).openDocument(this.getActivity(), user,
                        document);
				return true;
			}
		}
        return false;
	}

	/* LICENSE LISTENER CALLBACK METHODS */

	@Override
	public void onItemChanged(String licenseUid, int progress, int max) {
		if (this.isSyncEnabled() && this.collectionView != null) {
			License license = LicenseManager.getInstance().getLicense(licenseUid);
			if (license != null) this.licenseUpdater.reportItemProgress(
                    licenseUid,
                    DownloadProgressReporter.stateToCategory(license.getState()),
                    progress,
                    max,
                    LicenseManager2.getDownloadStatusText(license.getState(), this.getActivity()));
		}
	}

	@Override
	public void onItemRemoved(final String licenseUid, int oldState, final int newState) {
	    if (this.isSyncEnabled() && this.collectionView != null && oldState != newState) {
		    if (newState != 45) {
			    this.licenseUpdater.reportItemProgress(
                    licenseUid, DownloadProgressReporter.stateToCategory(newState), 0, 1,
                    LicenseManager2.getDownloadStatusText(newState, this.getActivity()));

			    // reset the progress indicator after a short delay
			    if (newState == 40) {
				    this.getView().postDelayed(new Runnable() {
					    @Override
					    public void run() {
						    if (isAdded()) licenseUpdater.reportItemProgress(
                                licenseUid, 0, 0, 1, LicenseManager2.getDownloadStatusText(newState,
                                getActivity()));
					    }
				    }, 1500L);
			    }
		    }
			// reload the item after delay
			this.collectionView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) reloadLicenses();
				}
			}, 1000L);
		}
	}

	/**
	 * Each displayed license's state is first refreshed from the database. States strictly between 25 and 39 (26
	 * through 38) get a 0/1 progress entry; all other states have their progress removed.
	 */
	public final void syncDownloadStates() {
		// Requires licenseAdapter to be set. reloadLicenses calls this only after loadLicenses has
		// filled it.
		final DataManager data = DataManager.getInstance(this.getActivity());
		for (License lic : this.licenseAdapter.getItems()) {
			data.refreshLicense(lic.getUid());

			if (lic.getState() > 25 &&
                    lic.getState() < 39) {
				this.licenseAdapter.setProgress(lic.getUid(), DownloadProgressReporter.stateToCategory(lic.getState()),
                        0, 1);
			} else {
				this.licenseAdapter.removeProgress(lic.getUid());
			}
		}
	}

	/**
	 * Reloads only when the license exists and its state is within this tab's range.
	 */
	@Override
	public final void onGroupSelected(String licenseUid) {
		if (this.isSyncEnabled() && this.collectionView != null) {
			License license = LicenseManager.getInstance().getLicense(licenseUid);
			if (license != null && this.isStateInRange(license.getState())) {
				this.reloadLicenses();
			}
		}
	}

	/**
	 * Inclusive at both ends. Example: with a range of 40 to 50, states 40 and 50 are in and 39 is
	 * out.
	 */
	private boolean isStateInRange(int state) {
		return (state >= this.minState && state <= this.maxState);
	}

	/* USER LISTENER */

	@Override
	public void onUserUpdated(final User user, boolean refreshBooks) {
		if (this.getActivity() != null && user.equals(AccountManager.getUser(this.getActivity()))) {
			if (refreshBooks) this.reloadLicenses();
			this.updateRefreshIndicator();
		}
	}

	@Override
	public final void onUserSelected(User user) {
		if (this.getActivity() != null && user.equals(AccountManager.getUser(this.getActivity()))) {
			this.updateRefreshIndicator();
		}
	}

	@Override
	public final void setUserActive(User user, boolean refreshBooks) {
		if (this.getActivity() != null && user.equals(AccountManager.getUser(this.getActivity()))) {
			this.updateRefreshIndicator();
			this.reloadLicenses();
		}
	}

	@Override
	public final void onUserAdded(int totalCount, int index, final User user) {

	}

	@Override
	public final void onClear() {
	}

	/**
	 * Sync progress changes only update the pull-to-refresh spinner.
	 */
	public final void onSyncStateChanged() {
		this.updateRefreshIndicator();
	}

	/**
	 * False before setupMultiChoice has created a handler.
	 */
	public final boolean isActionModeActive() {
		return this.multiChoiceHandler != null && this.multiChoiceHandler.isActionModeActive();
	}

	/* GROUP SELECTION METHODS */

	private void setFilterGroup(int group) {
		this.filterGroup = group;
		this.minState = getDefaultFilterState();
		if (this.filterGroup == 1 && this.minState < 40) {
			this.minState = 40;
		}
	}

	@Override
	public final void onItemClick(int group) {
		this.setFilterGroup(group);
		this.reloadLicenses();
	}

	// DRAG LISTENER
	@Override
	public void onUpdateAdapterLicensesAfterDrag(License lic,
			int positionTo) {
	}

	@Override
	public void onFileResult(int mode, File file) {

	}

	/* DOCUMENT/ATTACHMENT LISTENER METHODS */

	@Override
    public final void onAttachmentsChanged(int action, ArrayList<Parcelable> params, String licenseUid) {
		if (action == 2 && licenseUid != null) {
			License license = LicenseManager.getInstance().getLicense(licenseUid);
			if (license != null && license.getDocument() != null) {
				DataManager.getInstance(this.getActivity()).abortDownload(
						AccountManager.getUser(this.getActivity()).getUid(), licenseUid,
						license.getDocument().getFileExtension());
			}
		}
	}

	@Override
	public final void onAttachmentsRemoved(int action, ArrayList<Parcelable> params, String licenseUid) {

	}

	@Override
	public void onAttachmentsMoved(int action, ArrayList<Parcelable> params, String licenseUid,
			int position) {}

    /**
     * Checked positions are indexes into the given list, not into the adapter. The picked licenses
     * are queued into the default folder.
     */
    public final void saveCheckedLicenses(List<License> licenses, SparseBooleanArray checked) {
        ArrayList<License> toSave = new ArrayList<License>();
        int i = 0;
        for (License lic : licenses) {
            if (checked.get(i)) {
                toSave.add(lic);
            }
            ++i;
        }
        DataManager.getInstance(this.getActivity()).queueLicenses(toSave, AppConfig.getDefaultFolderName());
    }

	@Override
	public final void onLicensesChanged(List<License> updatedLicenses) {
		if (this.isSyncEnabled() && this.collectionView != null) {
			boolean change = false;
			for (License l : updatedLicenses) {
				if (this.isStateInRange(l.getState())) {
					change = true;
					break;
				}
			}

			if (change) {
				this.reloadLicenses();
			}
		}
	}

	/* DIALOG CALLBACKS */

	@Override
	public final void setItems(ArrayList<String> licenseUids) {
		ArrayList<License> licenses = new ArrayList<License>();
        final LicenseManager licences = LicenseManager.getInstance();
        if (licences != null) {
            for (String uid : licenseUids) {
                licenses.add(licences.getLicense(uid));
            }
            if (this.licenseAdapter != null && licenses.size() > 0) {
                this.resetDocumentStates(licenses);
                this.licenseAdapter.notifyDataSetChanged();
            }
        }
	}

	@Override
	public final void refreshItems() {
		if (this.licenseAdapter != null) {
			this.licenseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void removeItems(final ArrayList<String> toRemove) {
        final ArrayList<License> licenses = new ArrayList<License>();
        final LicenseManager licences = LicenseManager.getInstance();
        if (licences != null) {
            for (String uid : toRemove) {
                licenses.add(licences.getLicense(uid));
            }
            if (licenses.size() > 0) {
                if (DataManager.getInstance(this.getActivity()) != null) {
                    DataManager.getInstance(this.getActivity()).removeLicenses(this.getActivity(),
                            AccountManager.getUser(this.getActivity()), licenses, false);
                }

                User user = AccountManager.getUser(this.getActivity());
				if (!toRemove.isEmpty() && user != null) {
                    ApiClientYmExchange.getApiClient(this.getActivity())
                            .updatelicenseTable(user.getLoginHash(), toRemove, "remove",
                                    new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            this.syncLicenses();
                        }

                        private void syncLicenses() {
                            for (License license : licenses) {
                                DataManager.getInstance(BaseLicenseFragment.this.getActivity());
                                DataManager.updateRemoteState(
                                        license,
                                        AccountManager.getUid()
                                );
                            }
                        }

						@Override
						public void failure(RetrofitError retrofitError) {
							String title;
							String message;

							// network error
							if (retrofitError.getKind() == RetrofitError.Kind.NETWORK &&
									retrofitError.getCause() instanceof UnknownHostException) {
								title = getString(
										R.string.dialog_update_license_table_no_internet_error_title);
								message = getString(
										R.string.dialog_update_license_table_no_internet_error_message);

								// http error
							} else {
								// Stays 0 when the error carries no response, so the message then
								// shows status 0.
								int status = 0;
								if (retrofitError.getResponse() != null) {
									status = retrofitError.getResponse().getStatus();
								}

								title =
								getString(
										R.string.dialog_update_license_table_error_title);
								message = getString(
										R.string.dialog_update_license_table_error_message,
										status);
							}

							// error/info dialog
							SimpleMessageDialogFragment e = SimpleMessageDialogFragment
                                    .createErrorMessage(
											title,
											message);
							e.show(getActivity().getSupportFragmentManager(),
                                    SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);

							for (License license : licenses) {
								DataManager.getInstance(getActivity()).scheduleDownload(license, 20);
								license.setVisibleState(1);
								license.commit(DatabaseManager.getHelper().getLicenseDao());
							}
						}
					});
                }

                if (this.licenseAdapter != null) {
					this.licenseAdapter.notifyDataSetChanged();
				}
            }
        }
	}

	@Override
	public final void clear() {
		if (this.licenseAdapter != null) {
			this.licenseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onTextCopied(final String licenseUid) {
        if (LicenseManager.getInstance() != null) {
            final License license = LicenseManager.getInstance().getLicense(licenseUid);
            if (license != null) {
                this.tryOpenDocument(license.getDocument());
            }
			if (this.licenseAdapter != null) {
				this.licenseAdapter.notifyDataSetChanged();
			}
        }
	}

	@Override
	public final void onTextShared(final String licenseUid) {
        if (LicenseManager.getInstance() != null) {
            final License license = LicenseManager.getInstance().getLicense(licenseUid);
            if (license != null) this.openDocument(license);
			if (this.licenseAdapter != null) this.licenseAdapter.notifyDataSetChanged();
        }
	}

	@Override
	public final void removeItem(String licenseUid) {
        License license = LicenseManager.getInstance().getLicense(licenseUid);
        if (license != null) this.tryOpenDocument(license.getDocument());
	}

	@Override
	public final void addItem(String licenseUid) {

	}

	@Override
	public void onUserAuthenticationHTTPRequestError(int status, String title, String message,
			boolean showErrorAlerts) {
		if (this.headerBannersEnabled && this.getUserVisibleHint()) {
			((SyncActivity) this.getActivity()).getSynchronizer().refreshUser(
					AccountManager.getUser(this.getActivity()));
		}
	}

	@Override
	public void onUserAuthenticationFailed(int reason) {
		if (this.headerBannersEnabled && this.getUserVisibleHint()) {
			((SyncActivity) this.getActivity()).getSynchronizer().refreshUser(
					AccountManager.getUser(this.getActivity()));
		}
	}

	/**
	 * Fades out, reloads, then fades back in. A hardware layer is used during the fade on Jelly
	 * Bean and later, and dropped at the end. When a fade is already running, it only reloads, so
	 * animations do not stack.
	 */
	public final void fadeOutAndReload() {
		if (this.collectionView != null) {
			if (!this.animating) {
				Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
				if (AppConfig.supportsJellyBean()) {
					this.collectionView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						collectionView.setLayerType(View.LAYER_TYPE_NONE, null);
						reloadLicenses();
						fadeIn();
					}
				});
				this.collectionView.startAnimation(animation);
			} else {
				this.reloadLicenses();
			}
		}
	}

	/**
	 * Clears animating when the fade-in ends, which lets the next fadeOutAndReload animate again.
	 */
	public void fadeIn() {
		if (this.collectionView != null) {
			if (AppConfig.supportsJellyBean()) {
				this.collectionView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_in_fast);
			animation.setStartOffset(0L);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					collectionView.setLayerType(View.LAYER_TYPE_NONE, null);
					animating = false;
				}
			});
			this.collectionView.startAnimation(animation);
		}
	}

	/**
	 * Hands the license to the activity with no extra data and content page -1. Same as the states
	 * 40 and 45 path in handleLicenseClick.
	 */
	private void openDocument(License license) {
		OpenDocumentRef ref = new OpenDocumentRef(license, 0);
		ref.extraData = null;
		ref.contentPageNumber = -1;
		this.notifyDocumentOpened(ref);
	}

	private void notifyDocumentOpened(OpenDocumentRef ref) {
		((DocumentOpenListener) this.getActivity()).onDocumentOpened(ref);
	}

    /**
     * Asks with a yes or no dialog using code 2 and the license uid. The answer goes to the
     * dialog's callbacks, not to this method.
     */
    private void confirmCancelDownload(License lic) {
        ArrayList<Parcelable> params = null;

        // show dialog
        String message = this.getString(R.string.message_cancel_download);
        SimpleChoiceDialogFragment.newWithParcelables(
                2, params,
                lic.getUid(), this.getResources()
                        .getString(R.string.message_cancel_download_title),
                message, this.getString(R.string.yes), this
                        .getString(R.string.no))
                .show(this.getFragmentManager(), SimpleChoiceDialogFragment.CHOICE_DIALOG_TAG);
    }

    /* Properties */

    public void setDocumentFilter(int id, String mimeType) {
        this.filterDocumentType = id;
        this.filterDocumentTypeExtension = mimeType;
    }

    @Override
    public void injectDependencies() {
        if (this.collectionView != null && this.licenseAdapter.getDataCount() > 0) {
            if (this.collectionView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) this.collectionView.getLayoutManager();
                int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
                View view = layoutManager.findViewByPosition(lastVisibleIndex);
                if (view != null) {
                    int bottom = view.getHeight() + ((RecyclerView.LayoutParams) view.getLayoutParams()).bottomMargin;
                    layoutManager.scrollToPositionWithOffset(lastVisibleIndex, bottom);
                }
            }
        }
    }

    @Override
    public void scrollUp() {
        if (this.collectionView != null && this.licenseAdapter.getDataCount() > 0) {
            if (this.collectionView.getLayoutManager() instanceof GridLayoutManager) {
                int spanCount = ((GridLayoutManager)this.collectionView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int columnCount = ((GridLayoutManager)this.collectionView.getLayoutManager()).findLastCompletelyVisibleItemPosition() -
                        ((GridLayoutManager)this.collectionView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int newPos = spanCount - columnCount;
                if (newPos < 0) newPos = 0;
                this.collectionView.scrollToPosition(newPos);
            }
        }
    }


    /**
     * Both buttons scroll by one step and then recompute their own visibility, and a fling does
     * the same. recyclerView must not be null, since the fling listener is set on it
     * unconditionally.
     */
    public final void setupEdgeButtons(final YMScrollRecyclerView recyclerView,
                                       final ImageButton prevButton, final ImageButton nextButton) {
        if (prevButton != null) {
	        prevButton.setImageResource(R.drawable.icon_previous);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView != null) {
	                    recyclerView.scrollToPrevious();
		                BaseLicenseFragment.this.updateEdgeButtons(recyclerView, prevButton, nextButton);
                    }
                }
            });
        }
        if (nextButton != null) {
	        nextButton.setImageResource(R.drawable.icon_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView != null) {
	                    recyclerView.scrollToNext();
		                BaseLicenseFragment.this.updateEdgeButtons(recyclerView, prevButton, nextButton);
                    }
                }
            });
        }
        recyclerView.setOnCustomFlingListener(new YMScrollRecyclerView.OnCustomFlingListener() {
            @Override
            public void onFling() {
                BaseLicenseFragment.this.updateEdgeButtons(recyclerView, prevButton, nextButton);
            }
        });
    }

    /**
     * Posted so the positions reflect the layout after the scroll. Previous hides when the list is
     * empty or item 0 is fully visible. Next hides only when the last item is fully visible.
     * Example: with 10 items and item 9 fully visible, next hides, while -1 (nothing fully
     * visible) keeps it shown.
     */
    public final void updateEdgeButtons(final YMScrollRecyclerView recyclerView,
                                        final ImageButton prevButton, final ImageButton nextButton) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
	            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
	            if (manager.getItemCount() != 0 && manager.findFirstCompletelyVisibleItemPosition() != 0) {
		            prevButton.setVisibility(View.VISIBLE);
	            } else {
		            prevButton.setVisibility(View.GONE);
	            }
	            if (manager.findLastCompletelyVisibleItemPosition() != -1 && manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
		            nextButton.setVisibility(View.GONE);
	            } else {
		            nextButton.setVisibility(View.VISIBLE);
	            }
            }
        });
    }

	/**
	 * The message is the expiry text, a blank line and the confirmation text. The answer is
	 * handled by the dialog's callbacks.
	 */
	private void showExpireDialog(License lic) {
		final String choiceTitle = this.getString(R.string.license_expire_title);
		final String choiceMessage = this.getString(
				R.string.license_expire_message) + "\n" +
				"\n" +
				this.getString(R.string.license_expire_confirm);
		SimpleChoiceDialogFragment.newWithExtraString(
				lic.getUid(), choiceTitle,
				choiceMessage, true).show
				(this.getActivity().getSupportFragmentManager(), SimpleChoiceDialogFragment
						.CHOICE_DIALOG_TAG);
	}

	/**
	 * Slides the list's top margin between 0 and minus the banner height over 250 ms. It runs only
	 * when the current margin is not already at the target. Example: with a 120 px banner at
	 * interpolated time 0.5, sliding out gives -60, and sliding back gives -120 + 60 = -60.
	 */
	private void animateHeaderBanner(final boolean animateIn) {
		if (this.headerBannersEnabled && this.headerBannerContainer != null &&
				this.collectionView != null) {
			try {
				// The banners count as hidden when the margin's magnitude equals the banner
				// height.
				boolean animatedState = Math.abs(
						((RelativeLayout.LayoutParams) this.collectionView.getLayoutParams())
								.topMargin) ==
						this.headerBannerContainer.getHeight();
				if (animateIn && !animatedState || !animateIn && animatedState) {

					Animation animation = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							RelativeLayout.LayoutParams layoutParams =
									(RelativeLayout.LayoutParams) collectionView.getLayoutParams();
							if (animateIn) {
								layoutParams.topMargin = (int) -(headerBannerContainer.getHeight() *
										interpolatedTime);
							} else {
								layoutParams.topMargin = -headerBannerContainer.getHeight() + (int) (
										headerBannerContainer.getHeight() *
												interpolatedTime);
							}
							collectionView.setLayoutParams(layoutParams);
						}
					};
					animation.setDuration(250L);
					this.collectionView.startAnimation(animation);
				}
			} catch (ClassCastException e) {
				// layout params of the collection view are not RelativeLayout params
			}
		}
	}
}
