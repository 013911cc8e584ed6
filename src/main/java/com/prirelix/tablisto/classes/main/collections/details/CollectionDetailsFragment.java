package com.prirelix.tablisto.classes.main.collections.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.friends.FriendsDialogFragment;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.collection.CollectionInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.collection.DocumentInfoExtended;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.classes.sync.SynchronizationService;
import com.prirelix.tablisto.reader.document.OpenDocumentRef;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.CollectionCache;
import unnamed.CollectionHelper;
import unnamed.CollectionSyncManager;
import unnamed.DocumentOpenListener;
import unnamed.LicenseManager;
import unnamed.R;
import unnamed.SynchronizationServiceManager;

/**
 * Details dialog of one document of a collection: the collection is given by its uid and the
 * document by its uid or position. Subclasses say where collections and documents come from
 * (memory cache or database). The document's extended info (buy options, rating, ...) is
 * requested from the server when it is not cached yet.
 */
public abstract class CollectionDetailsFragment extends CollectionDetailsButtonsFragment {

    /**
     * Implemented by the host activity.
     */
    public interface CallbackListener {
        /**
         * Asks the host to show the tab with the given weight.
         */
        void onProgressChanged(float tabId);
    }

    protected CollectionInfo collectionInfo;
    protected CollectionCache collectionCache;

    private String collectionUid;
    private String selectedDocumentUid;
    private int selectedPosition;

    protected abstract CollectionInfo loadCollectionInfo(String collectionId);

    protected abstract List<DocumentInfo> getDocumentList();

    /**
     * Completes the documents just read (e.g. with their authors).
     */
    protected abstract void addDocuments(List<DocumentInfo> documents);

    protected abstract DocumentInfo findDocumentInfo(String collectionId, String documentId);

    public abstract int getSortOrder();

    /**
     * Requests the collection's content when it is not there yet.
     */
    public abstract void updateOtherEditions(boolean hasFocus);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collectionCache = CollectionCache.getInstance();
        if (getArguments() != null) {
            collectionUid = getArguments().getString("PARAM_COLLECTION_INFO_UID");
            selectedDocumentUid = getArguments().getString("PARAM_SELECTED_DOCUMENT_INFO_UID");
            selectedPosition = getArguments().getInt("PARAM_SELECTED_DOCUMENT_INFO_POSITION", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.collection_details, container, false);
        bindViews();
        setupScrolling(rootView, rootView);
        loadContent();
        return rootView;
    }

    /**
     * Reads the collection and shows the selected document; without it the progress wheel shows
     * until the content arrives.
     */
    private void loadContent() {
        collectionInfo = loadCollectionInfo(collectionUid);
        if (collectionInfo == null) {
            setProgressWheelVisible(true);
            return;
        }
        collectionTitleView.setText(overwriteTitle != null ? overwriteTitle : collectionInfo.getTitle());

        List<DocumentInfo> documents = getDocumentList();
        if (documents != null) {
            addDocuments(documents);
        }
        DocumentInfo selected = null;
        if (selectedDocumentUid != null) {
            selected = findDocumentInfo(collectionUid, selectedDocumentUid);
        }
        if (selected == null && documents != null && selectedPosition >= 0 && selectedPosition < documents.size()) {
            selected = documents.get(selectedPosition);
        }
        if (selected == null) {
            setProgressWheelVisible(true);
        } else {
            setProgressWheelVisible(false);
            showDocument(selected);
        }
    }

    private void showDocument(DocumentInfo selected) {
        DocumentInfoExtended extended = collectionCache.getExtended(selected.getUid());
        document = extended != null ? extended : selected;
        selectedDocumentUid = selected.getUid();
        refreshViews(true);
        if (extended == null) {
            setExtendedProgressVisible(true);
            requestDocumentDownload(selected, overwriteUid, checkOverwrite);
        } else {
            setExtendedProgressVisible(false);
        }
    }

    /* COLLECTION CALLBACK */

    @Override
    public void onCollectionSelected(String key, String path, int page, boolean loading) {
        if (isAdded() && loading && document == null && key != null && key.equals(collectionUid)) {
            setProgressWheelVisible(true);
        }
    }

    @Override
    public void onCollectionsUpdated(CollectionSyncManager.SyncRequest request, boolean complete, boolean empty,
                                     boolean finished, boolean filter, boolean cached,
                                     ArrayList<CollectionInfo> collections) {
        if (!isAdded() || !finished) {
            return;
        }
        if (document != null && (("DOC_" + document.getUid()).equals(request.collectionUid))) {
            DocumentInfoExtended extended = collectionCache.getExtended(document.getUid());
            if (extended != null) {
                document = extended;
                setLoadError(false);
                refreshViews(false);
            } else {
                setLoadError(true);
            }
            setExtendedProgressVisible(false);
        } else if (document == null && collectionUid != null && collectionUid.equals(request.collectionUid)) {
            loadContent();
            if (document == null) {
                setProgressWheelVisible(false);
                setLoadError(true);
            }
        }
    }

    /* HOOKS OF THE DOWNLOAD AND BUTTON PARTS */

    /**
     * The collection shown, as its key, e.g. "AUT_12" for the documents of author 12.
     */
    @Override
    public String getCurrentUserId() {
        return collectionUid;
    }

    /**
     * Asks the server for the document's current details (and with it, the user's licence for
     * it).
     */
    @Override
    public boolean requestDocumentDownload(final DocumentInfo documentInfo, String overwritingOldUid, boolean equalVersion) {
        if (documentInfo == null || getActivity() == null) {
            return false;
        }
        final User user = AccountManager.getUser(getActivity());
        final boolean preview = previewsOnly;
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncDocument(documentInfo.getUid(), user, preview, true);
            }
        });
        return true;
    }

    /**
     * Download progress (request) or a finished state change of one of the shown document's
     * licences.
     */
    @Override
    public void updateLicenseState(String licenseId, boolean request, int progress, int max) {
        License license = LicenseManager.getInstance().getLicense(licenseId);
        if (document == null || license == null || license.getDocument() == null
                || !document.eanEquals(license.getDocument().getEAN(), license.getDocument().getEANExtra())) {
            return;
        }
        if (request) {
            downloadInfoLayout.setProgress(max, progress);
        } else {
            updateDocumentView();
        }
    }

    /**
     * Opens the downloaded full document, or with preview its sample; returns whether it opened.
     */
    @Override
    public boolean populateAuthors(boolean preview) {
        License license = LicenseManager.getInstance().findLicenseByEan(document.getEan(), document.getEanExtra(),
                0, preview ? 1 : 0, 0);
        if (license == null) {
            license = LicenseManager.getInstance().findLicenseByEan(document.getEan(), document.getEanExtra(),
                    1, preview ? 1 : 0, 0);
        }
        if (license == null || !license.isAvailable() || !(getActivity() instanceof DocumentOpenListener)) {
            return false;
        }
        ((DocumentOpenListener) getActivity()).onDocumentOpened(new OpenDocumentRef(license, 0));
        broadcastDismiss();
        return true;
    }

    /**
     * Reads the sample: opens it when it is downloaded, else downloads it.
     */
    @Override
    public void setupToolbar() {
        if (!populateAuthors(true)) {
            startDownload(true, false, false, false);
        }
    }

    @Override
    public void openFriendsList() {
        FriendsDialogFragment.newInstance(document.getUid()).show(getFragmentManager(), FriendsDialogFragment.class.getSimpleName());
    }

    @Override
    public void openAuthorSearch(String authorId, String authorName) {
        openCollection(CollectionInfo.PREFIX_AUTHOR_LIST + authorId, authorName);
    }

    @Override
    public void openSeriesEdition(String subscriptionId, String title) {
        openCollection(CollectionInfo.PREFIX_SUBSCRIPTIONS + subscriptionId, title);
    }

    @Override
    public void openBundleEdition(String bundleId, String title) {
        openCollection(CollectionInfo.PREFIX_BUNDLE + bundleId, title);
    }

    @Override
    public void openPublisher(String publisherId, String publisherName) {
        openCollection(CollectionInfo.PREFIX_PUBLISHER_LIST + publisherId, publisherName);
    }

    /**
     * Opens the details of another collection on top of this one; its back button shows this
     * collection's title.
     */
    private void openCollection(String key, String title) {
        CollectionDetailsInMemoryFragment.newInstance(1, key, 0, null, title, null,
                collectionTitleView.getText().toString(), previewsOnly, false)
                .show(getFragmentManager(), CollectionDownloadFragment.TAG);
    }

    /* SYNC REQUESTS FOR THE KINDS OF COLLECTION KEYS */

    private interface SyncCall {
        void run(CollectionSyncManager syncManager);
    }

    private void withSyncManager(final SyncCall call) {
        ((SyncActivity) getActivity()).getSynchronizer().bindAndRun(getActivity(),
                new SynchronizationServiceManager.SynchronizationCallback() {
                    @Override
                    public void onService(SynchronizationService service) {
                        call.run(service.getDataSyncer());
                    }
                });
    }

    private String searchValue() {
        return CollectionHelper.extractSearchValue(collectionInfo.getUid());
    }

    /**
     * The next page, or the first one when the list starts again.
     */
    private int nextPage(boolean fromStart) {
        return fromStart ? 0 : getSortOrder() + 1;
    }

    /** Documents of an author. */
    protected final void updatePublisher(final boolean prioritized) {
        final User user = AccountManager.getUser(getActivity());
        final String uid = searchValue();
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncAuthor(uid, user, 0, prioritized);
            }
        });
    }

    /** Documents of a publisher. */
    protected final void syncCollectionPage(final boolean prioritized) {
        final User user = AccountManager.getUser(getActivity());
        final String uid = searchValue();
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncPublisher(uid, user, 0, prioritized);
            }
        });
    }

    /** Documents of a subscription (series). */
    protected final void syncDocumentList(final String subscriptionUid, final boolean prioritized, boolean fromStart) {
        final User user = AccountManager.getUser(getActivity());
        final int page = nextPage(fromStart);
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncSubscription(subscriptionUid, user, page, prioritized);
            }
        });
    }

    /** Documents of a bundle. */
    protected final void syncCollectionLicenses(final boolean prioritized) {
        final User user = AccountManager.getUser(getActivity());
        final String uid = searchValue();
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncBundle(uid, user, 0, prioritized);
            }
        });
    }

    /**
     * The search the key stands for. The key holds the search's fields in the order
     * CollectionHelper.buildSearchKey writes them, so the search is stored under the same key.
     */
    protected final void syncCollectionDetails(final boolean prioritized) {
        final User user = AccountManager.getUser(getActivity());
        final String[] f = collectionInfo.getUid().substring(CollectionInfo.PREFIX_SEARCH.length()).split(":", -1);
        if (f.length < 11) {
            return;
        }
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncSearch(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[9],
                        user, 0, f[4], f[5], "1".equals(f[6]), f[7], f[8], Integer.parseInt(f[10]), prioritized);
            }
        });
    }

    /** The given documents. */
    protected final void syncDocumentIds(final List<String> documentUids, final boolean isPreview) {
        final User user = AccountManager.getUser(getActivity());
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncCustomDocuments(documentUids, user, isPreview, true);
            }
        });
    }

    /** Documents related to a document. */
    protected final void syncDocumentById(final String documentUid, final boolean prioritized, boolean fromStart) {
        final User user = AccountManager.getUser(getActivity());
        final int page = nextPage(fromStart);
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncRelated(documentUid, user, page, null, prioritized);
            }
        });
    }

    /** The user's own documents. */
    protected final void updatePagesInfo() {
        final User user = AccountManager.getUser(getActivity());
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncMyDocuments(user);
            }
        });
    }

    /** What the user's friends read. */
    protected final void updateSocial() {
        final User user = AccountManager.getUser(getActivity());
        withSyncManager(new SyncCall() {
            @Override
            public void run(CollectionSyncManager syncManager) {
                syncManager.syncFriends(user, true);
            }
        });
    }
}
