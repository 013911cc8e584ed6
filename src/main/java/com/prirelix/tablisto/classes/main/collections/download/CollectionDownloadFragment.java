/*
 * Shows a document's details in a full-screen dialog and tracks its download through a bound
 * download service. A subclass inflates `rootView` and sets `document`. It then calls
 * `bindViews()` and `refreshViews()` to fill the author, publisher, page, rating, summary, preview
 * and subscription views. `startDownload()` sends a request to the service, or queues it in
 * `pendingRequests` until the connection is up. Service and license callbacks then update the
 * status and progress bars in `downloadInfoLayout` and hand completion to the subclass's abstract
 * hooks. A local broadcast lets any one of these dialogs dismiss every open one.
 */
package com.prirelix.tablisto.classes.main.collections.download;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import unnamed.ManualLauncher;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.tablisto.YMTextView;
import com.prirelix.tablisto.classes.dialogs.RatingDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ScrollControllingDialogFragment;
import com.prirelix.tablisto.classes.dialogs.image.ImageViewPagerDialogFragment;
import com.prirelix.tablisto.classes.dialogs.image.ImageZoomScrollDialogFragment;
import com.prirelix.tablisto.classes.main.collections.DownloadInfoLayout;
import com.prirelix.tablisto.classes.main.collections.details.RatingView;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.BuyOptionSubscription;
import com.prirelix.tablisto.classes.model.collection.ContentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.collection.NoticeExtended;
import com.prirelix.tablisto.classes.model.collection.UserInfo;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.model.user.UserContract;
import com.prirelix.tablisto.classes.model.user.listener.OnUserAuthenticationChangedListener;
import com.prirelix.tablisto.classes.sync.SyncActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.AttachmentListener;
import unnamed.CollectionCache;
import unnamed.CollectionCallback;
import unnamed.CollectionHelper;
import unnamed.ContentAdapter;
import unnamed.DataManager;
import unnamed.DimensionUtils;
import unnamed.DocumentInfoHelper;
import unnamed.DocumentParser;
import unnamed.DownloadRequestCallback;
import unnamed.LicenseListener;
import unnamed.LicenseManager;
import unnamed.AccountManager;
import unnamed.ViewAnimations;

/**
 * Base dialog for the details of a collection document.
 * Shows the document info and tracks the state of its downloads.
 */
public abstract class CollectionDownloadFragment extends ScrollControllingDialogFragment 
        implements AttachmentListener,
        CollectionCallback,
        DownloadRequestCallback, 
        LicenseListener,
		View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        OnUserAuthenticationChangedListener {

    public static final String TAG = CollectionDownloadFragment.class.getSimpleName();

    protected final boolean isModal = true;

    /**
     * Closes this dialog when the shared dismiss action arrives, which `broadcastDismiss()` sends
     * from any open detail dialog, this one included. `closeActivityOnBack` is cleared first, so
     * dismissal through this path does not also ask to close the hosting activity.
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("bcDismissDetailDialogs")) {
            	closeActivityOnBack = false;
            	dismiss();
            }
		} 
	};
	
	protected boolean loading = false;

    public CollectionHelper userManager;
	protected DocumentInfoHelper subscriptionAlarms;
	public CollectionCache documentStore;
	public ViewGroup rootView; 
	public PopupMenu popupMenu;
    public DownloadInfoLayout downloadInfoLayout;
    public DownloadRequestService downloadService;	
    /**
     * Requests created while no service connection exists; `flushPendingRequests()` sends them and
     * empties the list once `onServiceConnected` runs.
     */
    protected final List<DownloadRequestReference> pendingRequests = new ArrayList<>();
    
    /**
     * True only between `onServiceConnected` and `onServiceDisconnected` or `onStop`; every call
     * on `downloadService` in this class is guarded by it.
     */
    public boolean serviceBound;
	/**
	 * Passed as the equal-version flag to `requestDocumentDownload()` when a download completes;
	 * this class never changes it from false.
	 */
	protected boolean checkOverwrite = false; 
	public DocumentInfo document;
	public String overwriteTitle = null;
	public String overwriteButtonLabel = null;
    public final String overwriteUid = null;
    /**
     * Read from the arguments in `onCreate`; only stored here, for subclasses to use.
     */
    public boolean previewsOnly;
    public ExecutorService executor;

    /**
     * Set from the arguments and cleared by the dismiss receiver; only stored here, for subclasses
     * to read.
     */
    public boolean closeActivityOnBack;
    protected String backTitle;

    // views
	protected ImageView seriesSubscriptionIcon;
	protected ImageView seriesSubscriptionDivider;
	
	protected ImageView authorSubscriptionIcon;
	protected ImageView pagesDividerIcon;
	protected ImageView audioDurationIcon;
	protected ImageView pagesIcon;
	protected RecyclerView previewRecycler;
	protected ContentAdapter previewAdapter;
	protected ViewGroup extendedProgressLayout;
	
	private Button noticeButton;
	public ViewGroup progressBarLayout;
	protected ProgressBar readingProgressBar;
	protected TextView readingPageView;
	protected TextView markedReadView;
	protected TextView docTitleView;
	protected TextView genreView;
	protected TextView byView;
	ViewGroup authorsLayout;
	protected TextView publisherView;
	protected TextView publishDateView;
	protected TextView pagesView;

	public TextView collectionTitleView;
	protected TextView previewTitleView;
	protected TextView otherEditionsView;
	protected TextView noticeTitleView;
	protected TextView noticeSimpleView;
	protected TextView noticeMessageView;
	public TextView summaryView;
	public TextView summaryTitleView;
    protected TextView socialCountView;
	public RatingView ratingView;
	public TextView syncErrorView;
	public TextView messageView;
	protected ViewGroup noticeExtendedLayout;
	protected ViewGroup socialContainer;
	protected ImageView socialIcon;
	protected View progressWheel;

	protected boolean publisherLinkEnabled;
	protected SharedPreferences preferences;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        // A single worker thread, so tasks submitted by subclasses run one at a time in order;
        // `onDestroy` shuts it down.
        executor = Executors.newFixedThreadPool(1);

        if (getArguments() != null) {
            overwriteTitle = getArguments().getString("PARAM_COLLECTION_OVERWRITE_TITLE");
            overwriteButtonLabel = getArguments().getString("PARAM_COLLECTION_OVERWRITE_DOWNLOAD_BUTTON_LABEL");

            backTitle = getArguments().getString("PARAM_BACK_TITLE");
            previewsOnly = getArguments().getBoolean("PARAM_PREVIEWS_ONLY");
            closeActivityOnBack = getArguments().getBoolean("PARAM_CLOSE_ACTIVITY_ON_BACK");
            // Selects the dialog theme: 0 (the default when the key is absent) gives the plain
            // semi-transparent theme, 1 the fade variant, and any other value the variant with no
            // enter animation.
            int openCloseAnimation = getArguments().getInt("PARAM_OPEN_CLOSE_ANIMATION", 0);
            setStyle(0, openCloseAnimation == 0 ? R.style.Theme_Semi_Transparent : openCloseAnimation == 1 ? R.style.Theme_Semi_Transparent_Fade : R.style.Theme_Semi_Transparent_No_Anim_In);
        }

		userManager = CollectionHelper.getInstance();
		subscriptionAlarms = DocumentInfoHelper.getInstance();
        documentStore = CollectionCache.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        publisherLinkEnabled = getResources().getBoolean(R.bool.collection_details_enable_publisher_link);
		// This registration is undone in `onDestroy`, so it covers the whole fragment life, not
		// just the started state.
		AccountManager.getAccountManager(getActivity())
				.addListener(this);
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app process reach it; it is unregistered in `onDestroy`.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("bcDismissDetailDialogs");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dismissReceiver, mFilter);
	}
    
    /*
     * Binds the detail views of the root view.
     */
    public void bindViews() {

        // `rootView` must already be inflated by the subclass before this runs, since every lookup
        // below reads from it.
        setupToolbar();
        progressWheel = rootView.findViewById(R.id.main_container_progress_wheel);
		collectionTitleView = (TextView) rootView.findViewById(R.id.col_title);
		syncErrorView = (TextView) rootView.findViewById(R.id.sync_error_found_msg);
		docTitleView = (TextView) rootView.findViewById(R.id.doc_title);
		genreView = (TextView) rootView.findViewById(R.id.doc_genre);
		byView = (TextView) rootView.findViewById(R.id.doc_by);
		messageView = (TextView) rootView.findViewById(R.id.tv_message);
		
		publisherView = (TextView) rootView.findViewById(R.id.doc_publisher);
		publishDateView = (TextView) rootView.findViewById(R.id.doc_publish_date);
		
		pagesView = (TextView) rootView.findViewById(R.id.doc_number_of_pages);
		pagesDividerIcon = (ImageView) rootView.findViewById(R.id.doc_number_of_pages_divider);
		pagesIcon = (ImageView) rootView.findViewById(R.id.doc_number_of_pages_icon);
		audioDurationIcon = (ImageView) rootView.findViewById(R.id.doc_audio_duration_icon);
		socialIcon = (ImageView) rootView.findViewById(R.id.doc_social_icon);
		// Tints the social icon with the link color so it matches the clickable text styles used
		// elsewhere in the dialog.
		socialIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.TextLinkDefault), PorterDuff.Mode.MULTIPLY);
		socialCountView = (TextView) rootView.findViewById(R.id.doc_social_count);
		socialContainer = (ViewGroup) rootView.findViewById(R.id.doc_social_container);
		authorsLayout = (ViewGroup) rootView.findViewById(R.id.genre_and_authors_layout);
		authorSubscriptionIcon = (ImageView) rootView.findViewById(R.id.doc_notification_subscription_author);
		seriesSubscriptionIcon = (ImageView) rootView.findViewById(R.id.doc_notification_subscription_series);
		seriesSubscriptionDivider = (ImageView) rootView.findViewById(R.id.doc_notification_subscription_series_divider);

        progressBarLayout = (ViewGroup) rootView.findViewById(R.id.progress_bar_layout);
		downloadInfoLayout = (DownloadInfoLayout) rootView.findViewById(R.id.download_info_container);

		otherEditionsView = (TextView) rootView.findViewById(R.id.doc_other_editions);
		// When the resource flag is off, the view stays hidden; `updateOtherEditions` also checks
		// the flag and leaves it untouched.
		if (!getResources().getBoolean(R.bool.collection_details_enable_other_editions_button_on_top)) {
			otherEditionsView.setVisibility(View.GONE);
		}
		readingProgressBar = (ProgressBar) rootView.findViewById(R.id.reading_progress);
		readingPageView = (TextView) rootView.findViewById(R.id.reading_progress_page_nr);
		markedReadView = (TextView) rootView.findViewById(R.id.reading_progress_marked_as_read);
		previewTitleView = (TextView) rootView.findViewById(R.id.doc_preview_images_title);
		previewRecycler = (RecyclerView) rootView.findViewById(R.id.doc_preview_images_listview);

		extendedProgressLayout = (ViewGroup) rootView.findViewById(R.id.doc_extended_progress_bar_layout);
		
		final FragmentActivity activity = getActivity();

        // The preview strip scrolls sideways; a tap on an item passes its adapter position to
        // `showImageDialog`.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        previewRecycler.setLayoutManager(layoutManager);
        previewAdapter = new ContentAdapter(this::showImageDialog);
        previewRecycler.setAdapter(previewAdapter);

		noticeExtendedLayout = (ViewGroup) rootView.findViewById(R.id.doc_notice_extended);
		noticeSimpleView = (TextView) rootView.findViewById(R.id.doc_notice_simple);
		noticeTitleView = (TextView) rootView.findViewById(R.id.doc_notice_extended_title);
		noticeMessageView = (TextView) rootView.findViewById(R.id.doc_notice_extended_message);
		noticeButton = (Button) rootView.findViewById(R.id.doc_notice_extended_button);
		
		summaryView = (TextView) rootView.findViewById(R.id.doc_summary);
		summaryTitleView = (TextView) rootView.findViewById(R.id.doc_summary_title);
		
		ratingView = (RatingView) rootView.findViewById(R.id.doc_rating);
		
		// `setupWindow` reads `getDialog()`, so `bindViews` must run after the dialog exists.
		setupWindow();
		// Shows any download already in progress for the current document; this does nothing until
		// both a document is set and the service is bound.
		refreshDownloadStatus();
    }
    
    private void setupToolbar(){
		final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		final TextView backView = (TextView) toolbar.findViewById(R.id.button_back);
		// With a back title and the show-title flag, the title becomes a text button handled by
		// this fragment's `onClick`. With a back title but the flag off, a navigation arrow
		// forwards the back id to `onPreviewSelected`.
		if (backTitle != null){
			if (getResources().getBoolean(R.bool.collection_details_show_back_title)) {
				backView.setText(backTitle);
				backView.setVisibility(View.VISIBLE);
				backView.setOnClickListener(this);
            }else{
            	backView.setVisibility(View.GONE);
				toolbar.setNavigationIcon(R.drawable.ic_action_back);
				
				toolbar.setNavigationOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onPreviewSelected(R.id.button_back);
					}
			    });
            }
			
		} else {
			if (backView != null) {
				backView.setVisibility(View.GONE);
				backView.setText(null);
			}
		}
		
		// The close item dismisses all open detail dialogs through the local broadcast rather than
		// only this one; any other item is reported as not consumed.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean consumed = false;
				
				if (item.getItemId() == R.id.menu_close) {
					broadcastDismiss();
					consumed = true;
				}
				return consumed;
			}
		});
		
        toolbar.setTitle(R.string.collection_details);
    }
	
	/**
	 * Requires a non-null `document` and views bound by `bindViews`. The flag enables author,
	 * publisher and other-editions links; pass false to render them as plain text.
	 */
	public void refreshViews(boolean isNewDocment) {
        this.docTitleView.setText(document.getTitle());

	    populateAuthors(isNewDocment);
		updateSeriesSubscription();
		updatePagesInfo();
		updateSocial();
		updatePreviewImages();
		updatePublisher(isNewDocment);
		updateOtherEditions(isNewDocment);
		updateReadingProgress();
		updateRating();
		updateSummary();
		updateDocumentView();
		refreshDownloadStatus();
	}


    /**
     * Toggles the frame animation together with visibility, so a hidden wheel does not keep
     * animating.
     */
    public final void setProgressWheelVisible(boolean visible) {
        progressWheel.setVisibility(visible ? View.VISIBLE : View.GONE);
        ViewAnimations.setFrameAnimationRunning(progressWheel, visible);
    }

	private void updatePreviewImages() {
		if (previewTitleView != null) {
			if (document instanceof DocumentInfoExtended) {
				final DocumentInfoExtended docExt = (DocumentInfoExtended) document;
				// Previews show when the document has content entries, except for type 7, which
				// shows them only if the bundle-preview flag is set. The title view itself also
				// depends on a separate flag.
				if (docExt.getContentInfos().size() != 0 && (docExt.getDocumentType() != 7  || getResources().getBoolean(R.bool.collection_details_show_in_this_bundle_preview_images))) {
					if (getResources().getBoolean(R.bool.collection_details_show_preview_images_title)) {
						previewTitleView.setVisibility(View.VISIBLE);
					}
					previewRecycler.setVisibility(View.VISIBLE);
					
					// Type 1 is titled "in this book", type 7 "in this bundle", and every other
					// type "in this edition".
					String newTitle = docExt.getDocumentType() == 1 ? getString(R.string.in_this_book) : docExt.getDocumentType() == 7 ? getString(R.string.in_this_bundle) : getString(R.string.in_this_edition);
					previewTitleView.setText(newTitle);
					previewAdapter.setContents(docExt.getContentInfos());

				} else {
					previewTitleView.setVisibility(View.GONE);
					previewRecycler.setVisibility(View.GONE);
				}
			} else {
				previewTitleView.setVisibility(View.GONE);
				previewRecycler.setVisibility(View.GONE);
			}
		}
	}

	private void populateAuthors(boolean clickEnabled) {
		if (authorsLayout != null) {
			// Deletes author views added by an earlier call, keeping the first two children and
			// the last. For example, with 6 children it removes 3 views starting at index 2, so
			// re-rendering does not duplicate authors.
			authorsLayout.removeViews(2, authorsLayout.getChildCount() - 3);
			// populate authors
			if (document.getAuthors().size() > 0 && document.getDocumentType() == 1) {
				// Authors are listed only for type 1 documents with at least one author; otherwise
				// the "by" label is hidden and no author views are added.
				byView.setVisibility(View.VISIBLE);
				final int listSize = document.getAuthors().size();
				int i = 0;
				for (final UserInfo author : document.getAuthors()) {
					final YMTextView authorView = (YMTextView) getActivity().getLayoutInflater().inflate(R.layout.collection_details_author_tv, null);
					// Every author but the last gets a trailing comma, so authors [A, B] render as
					// "A, " and "B".
					if (i < listSize-1) {
						authorView.setText(author.getName() + ", ");
					} else {
						authorView.setText(author.getName());
					}
					authorView.setTag(author.getId());
					final String name = author.getName();
					// the author matching the current user id is not linked
					if (clickEnabled && !(CollectionHelper.isAutKey(getCurrentUserId()) && CollectionHelper.extractSearchValue(getCurrentUserId()).equals(author.getId()))) {
						authorView.setClickable(true);
						authorView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								final String author_id = "" + v.getTag();
								if (!TextUtils.isEmpty(author_id)) {
									openAuthorSearch(author_id, "" + name);
								}
							}
						});
						YMTextView.applyClickUnderline(authorView);
					} else {
						authorView.setTextColor(ContextCompat.getColor(getContext(), R.color.TextDefault));
					}
					// Inserting before the last child keeps that fixed trailing child after all
					// author views, in list order.
					authorsLayout.addView(authorView, authorsLayout.getChildCount() - 1);
					i++;
				}
			} else {
				byView.setVisibility(View.GONE);
			}
			updateAuthorSubscription();
		}
	}

	/**
	 * Author alerts need a type 1 document, a registered normal user and at least one author.
	 */
	public static boolean isAuthorSubscriptionAvailable(DocumentInfo document, User user) {
		return document.getDocumentType() == 1 && user.isRegistedNormalUser() && document.getAuthors().size() > 0;
	}
	
	/**
	 * Invisible, rather than gone, for a non-extended document keeps the icon's space reserved
	 * until the extended info arrives.
	 */
	private void updateAuthorSubscription() {
		// hidden when subscription alarms are shown as a button
		if (getResources().getBoolean(R.bool.collection_details_show_subscription_alarm_as_button)) {
			authorSubscriptionIcon.setVisibility(View.GONE);
			return;
		}
			final User user = AccountManager.getUser(getActivity());
			if (isAuthorSubscriptionAvailable(document, user)) {
				
				if (document instanceof DocumentInfoExtended) {
					
					// Shows the "on" bell when the document already has any author subscription,
					// the "off" bell otherwise; a tap hands over to the subclass's
					// `toggleSubscription`.
					int iconId =  DocumentInfoHelper.hasAnyAuthorSubscription(document) ? R.drawable.ic_action_notification_sub_on_dark : R.drawable.ic_action_notification_sub_off_dark;
					final Drawable drawable = ResourcesCompat.getDrawable(getResources(), iconId, getActivity().getTheme());
					drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.TextLinkDefault), PorterDuff.Mode.MULTIPLY);
					authorSubscriptionIcon.setImageDrawable(drawable);
					authorSubscriptionIcon.setVisibility(View.VISIBLE);
					authorSubscriptionIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							toggleSubscription();
						}
					});
				} else {
					authorSubscriptionIcon.setVisibility(View.INVISIBLE);
				}
				
			} else {
				authorSubscriptionIcon.setVisibility(View.GONE);
			}
	}


	/**
	 * Reads the type from the `document` field but the subscription list from the parameter, so
	 * the two can differ if a different document is passed.
	 */
	public final boolean isSeriesSubscriptionAvailable(DocumentInfo document, User user) {
		
		return this.document.getDocumentType() != 1 && user.isRegistedNormalUser() && document instanceof DocumentInfoExtended && ((DocumentInfoExtended) document).getBuyOptionsSubscription().size() > 0;
	}
	
	public final void updateSeriesSubscription() {
		// hidden when subscription alarms are shown as a button
		if (getResources().getBoolean(R.bool.collection_details_show_subscription_alarm_as_button)) {
			seriesSubscriptionIcon.setVisibility(View.GONE);
			seriesSubscriptionDivider.setVisibility(View.GONE);
			return;
		}
			final User user = AccountManager.getUser(getActivity());
			// Series alerts apply only to non-type-1 documents for registered normal users;
			// anything else removes both the icon and its divider.
			if (document.getDocumentType() != 1 && user.isRegistedNormalUser()) {
				
				if (document instanceof DocumentInfoExtended) {
					// An extended document with no subscription buy options keeps the icon and
					// divider invisible, still taking up their space.
					if (((DocumentInfoExtended) document).getBuyOptionsSubscription().size() == 0) {
						seriesSubscriptionIcon.setVisibility(View.INVISIBLE);
						seriesSubscriptionDivider.setVisibility(View.INVISIBLE);
						return;						
					}
					
					int iconId =  DocumentInfoHelper.hasSubscriptionNotification(document) ? R.drawable.ic_action_notification_sub_on_dark : R.drawable.ic_action_notification_sub_off_dark;
					
					final Drawable drawable = ResourcesCompat.getDrawable(getResources(), iconId, getActivity().getTheme());
					drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.TextLinkDefault), PorterDuff.Mode.MULTIPLY);
					seriesSubscriptionIcon.setImageDrawable(drawable);	
					seriesSubscriptionIcon.setVisibility(View.VISIBLE);
					seriesSubscriptionDivider.setVisibility(View.VISIBLE);
					seriesSubscriptionIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							toggleSubscription();
						}
					});
				} else {
					seriesSubscriptionIcon.setVisibility(View.INVISIBLE);
					seriesSubscriptionDivider.setVisibility(View.INVISIBLE);
				}
				
			} else {
				seriesSubscriptionIcon.setVisibility(View.GONE);
				seriesSubscriptionDivider.setVisibility(View.GONE);
			}
	}

	private void updatePagesInfo() {
		if (pagesView != null) {
			// A null display format means no file-type suffix is shown, and the middle branch
			// below is skipped.
			final String fileType = DocumentParser.toDisplayFormat(document.getFileType());
			if (document.getPageCount() > 0) {
				pagesView.setVisibility(View.VISIBLE);
				pagesDividerIcon.setVisibility(View.VISIBLE);
				// For example, a file type of "PDF" gives the suffix " (PDF)", appended after the
				// page or duration text.
				final String fileTypeInfo = fileType == null ? "" : " (" + fileType + ")";
				final String pagesCountText;
				if (DocumentParser.isAudioType(fileType)) {
					// For audio, the page count holds a duration in seconds: 125 becomes 125000 ms
					// before formatting, and the duration icon replaces the pages icon.
					pagesCountText = DimensionUtils.formatDuration(TimeUnit.SECONDS.toMillis(document.getPageCount()), 3, getContext());
					audioDurationIcon.setVisibility(View.VISIBLE);
					pagesIcon.setVisibility(View.GONE);
				} else {
					pagesCountText = getString(R.string.pages_insert, document.getPageCount());
					pagesIcon.setVisibility(View.VISIBLE);
					audioDurationIcon.setVisibility(View.GONE);
				}
				
				// show number of pages with file type, if file type available
				final String pagesText = pagesCountText + fileTypeInfo;
										
				pagesView.setText(pagesText);
			}else if (fileType != null){
				pagesView.setVisibility(View.VISIBLE);
				pagesDividerIcon.setVisibility(View.VISIBLE);
				pagesIcon.setVisibility(View.GONE);
				audioDurationIcon.setVisibility(View.GONE);
				pagesView.setText(fileType);
			}else {
				pagesView.setVisibility(View.GONE);
				pagesDividerIcon.setVisibility(View.GONE);
				pagesIcon.setVisibility(View.GONE);
				audioDurationIcon.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateSocial() {
		// Social info needs an extended document, a non-empty app id string resource and at least
		// one friend who read it; otherwise the container is hidden.
		final boolean showSocial = document instanceof DocumentInfoExtended && !TextUtils.isEmpty(getResources().getString(R.string.facebook_app_id)) && ((DocumentInfoExtended) document).getFriendsReadThisCount() > 0;
		if (showSocial) {
			socialCountView.setText(getResources().getQuantityString(R.plurals.friends_count, ((DocumentInfoExtended) document).getFriendsReadThisCount(), ((DocumentInfoExtended) document).getFriendsReadThisCount()));
			socialContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openFriendsList();
				}
				
			});
		}
		socialContainer.setVisibility(showSocial ? View.VISIBLE: View.GONE);
	}

	private void updateRating() {
	
		// With ratings enabled, an extended document gets a tap-to-rate listener even when it has
		// no rating yet. In that case the view keeps whatever visibility it had before.
		if (document instanceof DocumentInfoExtended && getResources().getBoolean(R.bool.collection_details_show_rating)) {
			final DocumentInfoExtended docExtended = (DocumentInfoExtended) document;
			if (docExtended.getRating() != null) {
				ratingView.setRating((float) docExtended.getRating().getAverage());
				ratingView.setVisibility(View.VISIBLE);
			}
			ratingView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openRatingDialog();
				}
			});
		} else {
			// Invisible keeps the rating's space reserved while ratings are enabled but extended
			// info is missing; with ratings disabled it is removed.
			ratingView.setVisibility(getResources().getBoolean(R.bool.collection_details_show_rating) ? View.INVISIBLE : View.GONE);
		}
    }
	
	protected final void openRatingDialog() {
		// The user's own rating defaults to 0 when the document is not extended or has no rating.
		final int myRating = document instanceof DocumentInfoExtended && ((DocumentInfoExtended) document).getRating() != null ? ((DocumentInfoExtended) document).getRating().getMyRating() : 0;
        RatingDialogFragment.newInstance(12, document.getEan(), document.getEanExtra(), myRating, null, null).show(getActivity().getSupportFragmentManager(), RatingDialogFragment.TAG);
	}

	public final void updateReadingProgress() {
		if (!(document instanceof DocumentInfoExtended)) {
			readingProgressBar.setVisibility(View.INVISIBLE);
			readingPageView.setVisibility(View.INVISIBLE);
			markedReadView.setVisibility(View.GONE);
			return;
		}
        DocumentInfoExtended docExtended = (DocumentInfoExtended) document;

        // A document marked done shows only the "read" label. Otherwise a positive user page count
        // fills the bar (max = page count, progress = user page count), and anything else hides
        // all three views.
        if (docExtended.isDoneReading()) {
            markedReadView.setVisibility(View.VISIBLE);
            readingProgressBar.setVisibility(View.GONE);
			readingPageView.setVisibility(View.GONE);
        } else if(docExtended.getUserPageCount() > 0) {
			readingProgressBar.setMax(docExtended.getPageCount());
			readingProgressBar.setProgress(docExtended.getUserPageCount());
			readingProgressBar.setVisibility(View.VISIBLE);

			String usageText;
			// Audio shows the listening position as a formatted duration instead of a page number.
			if (DocumentParser.isAudioType(document.getFileType())) {
				usageText = DimensionUtils.formatDuration(docExtended.getUserAudioProgress(), 3, getContext());
			} else {
				usageText = getString(R.string.page).toLowerCase() + " " + docExtended.getUserPageCount();
			}
			readingPageView.setText(usageText);
			readingPageView.setVisibility(View.VISIBLE);
			markedReadView.setVisibility(View.GONE);
		} else {
			readingProgressBar.setVisibility(View.INVISIBLE);
			readingPageView.setVisibility(View.INVISIBLE);
			markedReadView.setVisibility(View.GONE);
		}
	}
	
	private void updateOtherEditions(boolean clickable) {
		if (otherEditionsView != null && getResources().getBoolean(R.bool.collection_details_enable_other_editions_button_on_top)) {
			
			// The series link applies to extended documents with subscription buy options, unless
			// the current user id is already a subscription key. Type 7 documents get the bundle
			// link instead.
			final boolean isSeriesSubscription = document instanceof DocumentInfoExtended && ((DocumentInfoExtended) document).getBuyOptionsSubscription().size() > 0 && !CollectionHelper.isSubKey(getCurrentUserId());
			final boolean isBundle = document.getDocumentType() == 7;
			if (!isSeriesSubscription && !isBundle) {
				otherEditionsView.setVisibility(View.INVISIBLE);
			} else {
				
				if (isSeriesSubscription) {
					// Only the first subscription buy option is used for the series link.
					final BuyOptionSubscription subscription = ((DocumentInfoExtended)document).getBuyOptionsSubscription().get(0);
					final String title = subscription.getTitle();
					final String uid = subscription.getUid();
					// The listener is attached only when clickable, but a listener set by an
					// earlier clickable call is not removed here.
					if (clickable) {
						otherEditionsView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								openSeriesEdition(uid, title);
							}
						});
					}
					otherEditionsView.setText(R.string.other_editions);
				} else {
					final String title = document.getTitle();
					final String uid = document.getUid();
					if (clickable) {
						otherEditionsView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								openBundleEdition(uid, title);
							}
						});
					}
					otherEditionsView.setText("+ " + getString(R.string.in_this_bundle));
				}
				
				otherEditionsView.setVisibility(View.VISIBLE);
				if (clickable) {
					otherEditionsView.setClickable(true);
				}else{
					// A non-clickable link is shown in the plain text color so it does not look
					// tappable.
					otherEditionsView.setTextColor(ContextCompat.getColor(getContext(), R.color.TextDefault));
				}
			}
		}
	}
	
	private void updatePublisher(boolean clickEnabled) {
		if (publishDateView != null) {

            // A publisher counts only if it exists and has a non-empty name.
            final boolean hasPublisher = document.getPublisher() != null && !TextUtils.isEmpty(document.getPublisher().getName());
            String publisherTextPrefix = "";
            // The publisher link is enabled only if the caller allows clicks, the resource flag is
            // on, and the current user id is not already a publisher key.
            final boolean enabled = clickEnabled && publisherLinkEnabled && !CollectionHelper.isPubKey(getCurrentUserId());

			if (hasPublisher) {
	            publisherView.setText(document.getPublisher().getName());
	            publisherView.setTag(document.getPublisher().getId());
	            final String publisherName = document.getPublisher().getName();	
				if (enabled) {		
					publisherView.setClickable(true);
					publisherView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final String publisher_id = "" + v.getTag();
							if (!TextUtils.isEmpty(publisher_id)) {
								openPublisher(publisher_id, publisherName);
							}
						}
					});
					YMTextView.applyClickUnderline(publisherView);
                } else {
                	publisherView.setTextColor(ContextCompat.getColor(getContext(), R.color.TextDefault));
                }
                
                // insert space before published date
                publisherTextPrefix = " ";
            } else if (document.getPublishDate() != null) {
            	// With no publisher but a date, the publisher view stays in the layout with empty
            	// text, so the date appears with no leading space.
            	publisherView.setText("");
            	publisherView.setTag(null);
            } else {
            	// With neither publisher nor date, both views are hidden.
            	publisherTextPrefix = "";	
            	publisherView.setVisibility(View.GONE);
            }

            if (document.getPublishDate() != null){
                // The second argument is true for every type except 1.
                final String pubDate = DimensionUtils.formatDate(document.getPublishDate(), document.getDocumentType() != 1);
                publishDateView.setText(publisherTextPrefix + pubDate);
            }else{
            	publishDateView.setVisibility(View.GONE);
            }
		}
		
	}

	private void updateSummary() {
		if (document instanceof DocumentInfoExtended) {
			final DocumentInfoExtended docExt = (DocumentInfoExtended) document;
			// A null description is shown as an empty summary; the heading reads "summary" for
			// type 1 and "info" otherwise.
			String summary = document.getDescription() != null ? document.getDescription(): "";
			summaryTitleView.setText(docExt.getDocumentType() == 1 ? R.string.summary : R.string.info);
			summaryView.setText(summary);
			if (docExt.getAycrInfo() != null) {
				// An extended notice takes precedence over a basic one. If the info object holds
				// neither, both notice views keep their previous visibility.
				if (docExt.getAycrInfo().getNoticeExtended() != null) {
					final NoticeExtended notice = docExt.getAycrInfo().getNoticeExtended();
					this.noticeTitleView.setText(notice.getTitle());
					noticeMessageView.setText(Html.fromHtml(notice.getDescription()));
					if (notice.getButtonHref() != null) {
						noticeButton.setText(notice.getButtonLabel());
						noticeButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								ManualLauncher.openOverviewBrowser(getActivity(), notice.getButtonHref());
							}

						});
						noticeButton.setVisibility(View.VISIBLE);
						
					} else {
						noticeButton.setVisibility(View.GONE);
					}
					
					noticeExtendedLayout.setVisibility(View.VISIBLE);
					noticeSimpleView.setVisibility(View.GONE);
					
				} else if (docExt.getAycrInfo().getNoticeBasic() != null) {
					this.noticeSimpleView.setText(docExt.getAycrInfo().getNoticeBasic());
					noticeSimpleView.setVisibility(View.VISIBLE);
					noticeExtendedLayout.setVisibility(View.GONE);
				}
			} else {
				// Without the info object, both notice views are hidden.
				noticeSimpleView.setVisibility(View.GONE);
				noticeExtendedLayout.setVisibility(View.GONE);
			}
		}
	}
	
	public final void showImageDialog(int position) {

		// Does nothing for non-extended documents, since only they carry preview content.
		if (document instanceof DocumentInfoExtended) {
			final ArrayList<String> images = new ArrayList<String>();

			// The large cover always comes first, so adapter position p maps to pager index p + 1
			// before skipped entries are subtracted.
			images.add(((DocumentInfoExtended) document).getCoverUrlLarge());
			
			int index = 0;
			int skipped = 0;
			// Counts entries without an image at or before the tapped position, because they are
			// left out of the pager list.
			for (ContentInfo preview : ((DocumentInfoExtended) document).getContentInfos()) {
				if (!TextUtils.isEmpty(preview.getImageUrl())) {
					images.add(preview.getImageUrl());
				} else if (index <= position) {
					skipped++;
				}
				index++;
			}
			
			// Example: contents [A with image, B without, C with], tap on C at position 2. B is
			// skipped (1 <= 2), so the index is 2 + 1 - 1 = 2, which is C in [cover, A, C].
			int selectedIndex = position + 1 - skipped;
			ImageViewPagerDialogFragment dialog = ImageViewPagerDialogFragment.newInstance(images, selectedIndex);
			dialog.show(getActivity().getSupportFragmentManager(), ImageZoomScrollDialogFragment.TAG);
		}

	}
	
	@SuppressLint("InlinedApi")
	private void setupWindow() {
		// Full-screen window flags plus, on API 16 and up, the full-screen system UI flag hide the
		// status bar.
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// hide the status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in `onStop`, so data and sync callbacks arrive only while
		// the fragment is started; the host activity must be a `SyncActivity`.
		DataManager.getInstance(getActivity()).addListener(this);
        ((SyncActivity)getActivity()).getSynchronizer().addUserListener(this);
		// Each start both starts and binds the service; `onServiceConnected` then sets
		// `serviceBound` and flushes queued requests.
		bindDownloadService();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Undoes the receiver and listener registered in `onCreate`; shutting down the executor
        // lets queued tasks finish but accepts no new ones.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dismissReceiver);
        executor.shutdown();
        AccountManager.getAccountManager(getActivity())
        	.removeListener(this);
	}
	
	@Override
	public void onStop() {		
		super.onStop();
		// Mirrors the registrations made in `onStart`.
		DataManager.getInstance(getActivity()).removeListener(this);
        ((SyncActivity)getActivity()).getSynchronizer().removeUserListener(this);
		// The listener is removed only while a connection is up; the binding is always released.
		if (serviceBound) {
			unbindDownloadService();
		} else {
			getActivity().unbindService(serviceConnection);
		}
	}
	
	public final void setLoadError(boolean error) {
		// An error hides the extended progress and shows the retrieval message; clearing the error
		// shows the progress again and hides the message.
		setExtendedProgressVisible(!error);
		if (error) {
			messageView.setText(R.string.message_problem_retrieving_document_extended_info);
			messageView.setVisibility(View.VISIBLE);
		}else{
			messageView.setVisibility(View.GONE);
		}
	}
	
	public final void setExtendedProgressVisible(boolean visible) {
        extendedProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The animation belongs to the progress wheel inside the layout, so it is started and
        // stopped together with the layout's visibility.
        ViewAnimations.setFrameAnimationRunning(extendedProgressLayout.findViewById(R.id.progress_wheel), visible);
        
	}
	
    protected final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        	
            // The cast works only if the service returns its local binder, meaning it runs in the
            // same process.
            final DownloadRequestService.LocalBinder binder = (DownloadRequestService.LocalBinder) iBinder;
            downloadService = binder.getService();
            downloadService.addListener(CollectionDownloadFragment.this);
            serviceBound = true;
            // Queued requests are sent only after the service reference and the bound flag are
            // set, since `flushPendingRequests` calls the service directly.
            flushPendingRequests();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Detaches the listener before the reference is cleared, so the service stops calling
        	// back into this fragment.
        	downloadService.removeListener(CollectionDownloadFragment.this);
            serviceBound = false;
            downloadService = null;
        }
        
    };
    
    private void bindDownloadService() {
    	// Starting the service as well as binding keeps it running independently of this binding.
    	getActivity().startService(new Intent(getActivity(), DownloadRequestService.class));
		// bind to download service
		getActivity().bindService(new Intent(getActivity(), DownloadRequestService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
    }

    private void unbindDownloadService() {
    	// Requires a live `downloadService`; `onStop` calls this only while `serviceBound` is
    	// true.
    	downloadService.removeListener(CollectionDownloadFragment.this);
		getActivity().unbindService(serviceConnection);
		
    }
    
    public final void broadcastDismiss() {
		// Every detail dialog registered for this action dismisses itself, including the sender.
		Intent intent = new Intent("bcDismissDetailDialogs");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

    @Override
    public final void onAttachmentsChanged(int code, ArrayList<Parcelable> list, String nextVersion) {
    	// Only codes 6 and 7 start a download. The version string becomes the overwrite flag, and
    	// `Boolean.parseBoolean` gives true only for "true" in any case; null or other text gives
    	// false.
    	if (code == 7 || code == 6) {
    		startDownload(false, false, false, Boolean.parseBoolean(nextVersion));
    	}
    }

    @Override
    public final void onAttachmentsRemoved(int i, ArrayList<Parcelable> list, String extra) {

    }

    @Override
    public final void onAttachmentsMoved(int i, ArrayList<Parcelable> list, String mimeType, int actionFlags) {

    }
    
    public void startDownload(boolean isTrial, boolean myCopy, boolean request, boolean overwrite){
    	
		// Without cached extended info nothing happens; the request needs the extended document to
		// build its reference.
		final DocumentInfoExtended extended = CollectionCache.getInstance().getExtended(document.getUid());
    	
    	if (extended != null) {
    		final User user = AccountManager.getUser(getActivity());
    		
    		DownloadRequestReference reference = DownloadRequestService.createReference(
	    					isTrial,
	    					request,
	    					overwrite,
	    					user,
	    					extended
	    				);
    		
    		// Shows status 20, with its indeterminate spinner, at once when the request is for the
    		// displayed document.
    		if (document.eanEquals(reference.ean, reference.eanExtra)) {
    			updateDownloadStatus(20, -1);
    		}
    		
    		// reset progress
    		this.downloadInfoLayout.setProgress(0, 0);
			
            // Sends the request now if connected; otherwise it waits in `pendingRequests` until
            // the connection calls `flushPendingRequests`.
            if (serviceBound) {
            	downloadService.startDownload(reference, user);
    		} else {
    			pendingRequests.add(reference);
    		}

			// Binds again even when already bound, so a request made after the connection was lost
			// still reaches the service.
			bindDownloadService();
    		refreshDownloadButton();
    	}	
    }

    @Override
    public final void onDownloadStarted(DownloadRequestReference reference) {
    	if (reference != null && document != null) {
    		// A status of 80 or more is handled as finished and passed on as the license state.
    		// Lower statuses only update the display, and only when the reference is for the
    		// displayed document.
    		if (reference.status >= 80) {
    			onDownloadProgress(reference, reference.status);
    		} else if (document.eanEquals(reference.ean, reference.eanExtra)) {
    			updateDownloadStatus(reference.status, -1);
        	}
    	}
    }
    
    public void flushPendingRequests() {
		final User user = AccountManager.getUser(getActivity());
    	// Requires `downloadService` to be set; clearing afterwards ensures each queued request is
    	// sent once.
    	for (final DownloadRequestReference pending: pendingRequests) {
            downloadService.startDownload(pending, user);   		
    	}
    	pendingRequests.clear();
    	updateDocumentView();
    	refreshDownloadStatus();
    }
    
    private void refreshDownloadStatus() {
    	// Needs both a document and a bound service; otherwise the display is left unchanged.
    	if (document != null && serviceBound) {
    		DownloadRequestReference reference = downloadService.findReference(document.getEan(), document.getEanExtra());
    		
    		// For a non-terminal request, the license is refreshed and its current state, or -1
    		// when unknown, is used to choose the progress display.
    		if (reference != null && !reference.isTerminal()) {
				String licenseId = reference.licenseId;
    			DataManager.getInstance(getActivity()).refreshLicense(licenseId);
    			
    			final License license = LicenseManager.getInstance().getLicense(licenseId);
    			updateDownloadStatus(reference.status, license == null ? -1 : license.getState());
        	} else {
    			// A terminal or absent reference leaves the display as it is.
    			Object[] args = new Object[] {
    					reference,
    					reference == null ? "" : "" + reference.status
    			};
        	}
    	}
    }

    private void updateDownloadStatus(int status, int licenseStatus) {
    	if (downloadInfoLayout != null) {
            final String message = DownloadRequestService.getStatusMessage(getActivity(), status, licenseStatus);
	    	downloadInfoLayout.setStatus(message);
            // The status message is set first for every status. Statuses 20 to 50 show only the
            // indeterminate spinner.
            if (status == 20 ||
                status == 30 ||
                status == 35 ||
                status == 40 ||
                status == 45 ||
                status == 50) {

                downloadInfoLayout.setIndetProgressVisible(true);
                downloadInfoLayout.setHorProgressVisible(false);

	    	} else if (status == 60) {
				// At status 60, the horizontal bar is also shown once the license state is known
				// and at least 35. Example: state 40 shows both bars, while -1 or 30 shows only
				// the spinner.
				if (licenseStatus != -1 && licenseStatus >= 35) {
					downloadInfoLayout.setHorProgressVisible(true);
				} else {
					downloadInfoLayout.setHorProgressVisible(false);
				}
				downloadInfoLayout.setIndetProgressVisible(true);
	    	} else if (status == 70 ||
	    			status == 71 ||
	    			status == 80 ||
	    			status == 85 ||
	    			status == 90) {
	    		downloadInfoLayout.setIndetProgressVisible(false);
	    		downloadInfoLayout.setHorProgressVisible(false);
	    	} else {
	    		// Any status not listed leaves the bars as they are, though the message has
	    		// already changed.
	    		return;
	    	}
	    	
	    	// Statuses below 70 reveal the info layout at once; for 70 and above its visibility is
	    	// left to `onDownloadComplete`.
	    	if (status < 70) {
	    		setDownloadInfoVisible(true, false);
	    	}
    	}
    }

    @Override
    public final void onDownloadCancelled(DownloadRequestReference reference) {	
    	if (reference != null) {
    		onDownloadProgress(reference, reference.status);
    	}	
    }
    
    @Override
    public final void onLicenseUpdated(License license, String exampleBookId, boolean isRequest) {
        if (document != null) {
            // Looks up the request for the licensed document, which may differ from the displayed
            // one; 70 is passed as the license state for the completion path.
            DownloadRequestReference reference = serviceBound ? downloadService.findReference(license.getDocument().getEAN(), license.getDocument().getEANExtra()) : null;
            if (reference != null) {
                onDownloadProgress(reference, 70);
            }
        }
    }
    
    public void onDownloadProgress(DownloadRequestReference reference, int licenseState) {
        if (reference != null) {

        	// Drops the cached extended info for the request's document whatever it is, so the
        	// next `startDownload` or display does not use stale data.
        	documentStore.removeExtended(reference.uid);

        	// Only a request for the displayed document leads to the completion steps.
        	if (reference != null && document != null 
					&& document.eanEquals(reference.ean, reference.eanExtra)) {
        		onDownloadComplete(reference, licenseState);
        	}	
        }    	
    }

    public void onDownloadComplete(final DownloadRequestReference reference, final int licenseState) {
		// Hands the document to the subclass, then shows the given state as the status, so 70 or
		// more hides both bars.
		requestDocumentDownload(document, overwriteUid, checkOverwrite);
		updateDownloadStatus(licenseState, -1);
		updateDocumentView();
		// After 1.5 s the info layout fades out, but only if the fragment is still attached and
		// still shows the same document.
		rootView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isAdded() || document == null || !document.eanEquals(reference.ean, reference.eanExtra)) {
					return;
				}
				setDownloadInfoVisible(false, true);
			}
		}, 1500);
	}
    
    @Override
    public final void onItemRemoved(String licenseId, int usageAllowed, int status) {
    	if (serviceBound) {
    		// Acts only when the service is bound and the license and its document are known.
    		final License license = LicenseManager.getInstance().getLicense(licenseId);
    		if (license != null && license.getDocument() != null) {
	    		DownloadRequestReference reference = downloadService.findReference(license.getDocument().getEAN(), license.getDocument().getEANExtra());
	    		if (reference != null) {
					if (document != null && document.eanEquals(license.getDocument().getEAN(), license.getDocument().getEANExtra())) {
	    	    		updateDownloadStatus(reference.status, status);
					}

					// State 40 is treated as finished with 80 as the license state. States below
					// 35 or above 40 tell the subclass to update the license as not requested
					// (usage 0, status 1), and states 35 to 39 do nothing more.
					if (status == 40) {
	    				onDownloadProgress(reference, 80);
                    } else if (status < 35 || status >= 40) {
	    				updateLicenseState(licenseId, false, 0, 1);
	    			}
	    		}
    		}
    	}
    }

    @Override
    public final void onItemChanged(String licenseId, int usageAllowed, int status) {
        // Each change is passed straight to the subclass as a request, with the usage and status
        // unchanged.
        updateLicenseState(licenseId, true, usageAllowed, status);
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onGroupSelected(String enumName) {

    }

    @Override
    public void onLicensesChanged(List<License> licenses) {

    }
    
    public final void setDownloadInfoVisible(final boolean visible, boolean animate) {
		// Without animation the layout is shown or hidden at once. With animation, a fade runs
		// only if the visibility would actually change.
		if (!animate) {
            downloadInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else if ((downloadInfoLayout.getVisibility() == View.VISIBLE && !visible) 
				|| (downloadInfoLayout.getVisibility() != View.VISIBLE && visible)) {
			
			// When the fade ends, alpha goes back to 1 and the target visibility is applied
			// without animation, so a faded-out layout ends up gone rather than transparent.
			final Animator.AnimatorListener listener =  new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {	
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					if (downloadInfoLayout != null) {
						downloadInfoLayout.setAlpha(1.0f);
					}
					
					// still attached to activity?
					if (isAdded()){
						// Skipped once the fragment is detached, so a late animation end does not
						// touch a fragment no longer in an activity.
						setDownloadInfoVisible(visible, false);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			};
			
			// Fade in starts from alpha 0 and fade out from alpha 1, each over 1000 ms; on API 16
			// and up a hardware layer is used for the fade.
			if (visible) {
				downloadInfoLayout.setAlpha(0f);
				// only available after jelly bean
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					downloadInfoLayout.animate().alpha(1.0f).withLayer().setDuration(1000).setListener(listener);
				} else {
					downloadInfoLayout.animate().alpha(1.0f).setDuration(1000).setListener(listener);
				}
			} else {
				downloadInfoLayout.setAlpha(1.0f);
				// only available after jelly bean
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					downloadInfoLayout.animate().alpha(0.0f).withLayer().setDuration(1000).setListener(listener);
				} else {
					downloadInfoLayout.animate().alpha(0.0f).setDuration(1000).setListener(listener);
				}
			}
			
		}
    }
    
    @Override
    public final void onRefresh2() {
        
    }
    
    @Override
	public void onUserAuthenticationChanged(User user, boolean shouldClearDatabase, int updatedItems,
			boolean isSessionExtended, boolean notify, UserContract extendedUser) {
		// An extended session for a non-guest user closes the dialog.
		if (isSessionExtended && !user.isGuestUser()) {
			dismiss();
		}
	}
	
	@Override
	public void onUserAuthenticationHTTPRequestError(int statusCode, String errorMessage,
			String message, boolean notify) {
		
	}
	
	@Override
	public void onUserAuthenticationFailed(int updatedItems) {
		
	}

    /**
     * The toolbar's back arrow calls this with the back button id.
     */
    public abstract void onPreviewSelected(int index);
    /**
     * Called by `onItemChanged` with the reported values, and by `onItemRemoved` with fixed
     * values.
     */
    public abstract void updateLicenseState(String licenseId, boolean request, int usageAllowed, int status);
    /**
     * Called from `refreshViews`, `flushPendingRequests` and `onDownloadComplete` to redraw
     * subclass views.
     */
    protected abstract void updateDocumentView();
    /**
     * Called after each accepted `startDownload` request.
     */
    protected abstract void refreshDownloadButton();
    /**
     * Called on completion with `overwriteUid` and `checkOverwrite` for the displayed document.
     */
    public abstract boolean requestDocumentDownload(DocumentInfo document, String overwritingOldUid, boolean equalVersion);
    /**
     * Its value is tested as an author, publisher or subscription key to decide which links to
     * disable.
     */
    public abstract String getCurrentUserId();
	public abstract void openFriendsList();
	public abstract void openAuthorSearch(String authorId, String authorName);
	/**
	 * Receives the first subscription buy option's uid and title.
	 */
	public abstract void openSeriesEdition(String authorId, String authorName);
	/**
	 * Receives the displayed document's uid and title.
	 */
	public abstract void openBundleEdition(String authorId, String authorName);
	public abstract void openPublisher(String publisherEan, String publisherName);	
	protected abstract void toggleSubscription();
	protected abstract void reloadContent();
	
}
