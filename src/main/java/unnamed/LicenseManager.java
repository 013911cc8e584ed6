/*
 * Keeps an in-memory map of licenses keyed by uid and answers queries over it by state range,
 * container, document type, EAN, date, user and title. reload clears the map and loads one user's
 * licenses, documents and containers, plus all series, from the database helper. loadLicenses then
 * relinks each license to those loaded objects before storing it, and registered Refreshable
 * listeners are told afterwards. Query methods scan the map linearly and mostly return new lists.
 * The grouping variants collapse licenses that share a container or document type into one entry.
 * The single instance is created lazily through getInstance.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.LicenseContainer;
import com.prirelix.tablisto.classes.model.Series;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public final class LicenseManager {

	/**
	 * Listeners are refreshed in the order they were added. Because this is a plain list, a
	 * listener added twice is refreshed twice, and removeListener drops only one occurrence.
	 */
	private final List<Refreshable> listeners = new ArrayList<Refreshable>();
	/**
	 * Putting a license whose uid is already present replaces the earlier one. reload reaches this
	 * map directly through the instance.
	 */
	public ArrayMap<String, License> licenses = new ArrayMap<String, License>();
	private static LicenseManager instance;

	/**
	 * Double-checked lazy creation: the lock, held on the DataManager class object, is only taken
	 * while no instance exists yet.
	 */
	public static LicenseManager getInstance(){
		if(instance == null){
			synchronized (DataManager.class){
				if(instance == null){
					instance = new LicenseManager();
				}
			}
		}

		return instance;
	}

	private LicenseManager2 licenseUpdater = new LicenseManager2();

	private LicenseManager(){

	}

	public final void addListener(Refreshable listener){
		listeners.add(listener);
	}

	public final void removeListener(Refreshable listener){
		listeners.remove(listener);
	}

	/**
	 * A refresh() implementation must not add or remove listeners, because changing an ArrayList
	 * during a for-each makes the iterator throw ConcurrentModificationException.
	 */
	private void notifyListeners(){
		for(Refreshable listener : listeners){
			listener.refresh();
		}
	}

	public final License getLicense(String uid){
		return licenses.get(uid);
	}

	/**
	 * Limit null, no grouping and containerId -1 switch off every extra filter. The result is each
	 * license whose state lies in [minState, maxState] inclusive, in map order.
	 */
	public final List<License> getLicenses(final int minState, final int maxState) {
		return getLicensesFiltered(minState, maxState, null, false, null, false,null, -1);
	}

	/**
	 * limit is a local countdown: each license added to the result decrements it, while
	 * replacements inside a group do not. pmapCountForContainers and typeCounts belong to the
	 * caller and are updated as a side effect, so counts carried in from earlier calls change
	 * which licenses count as first in their group.
	 */
	public final List<License> getLicensesFiltered(final int minState, final int maxState,
												   Long limit, boolean containerGrouping,
												   ArrayMap<Integer, Integer> pmapCountForContainers,
												   boolean documentGrouping, // by documentflags
												   SparseIntArray typeCounts, int containerId){

		final List<License> licenseList = new ArrayList<License>();
		Map<Object,License> uniqueBuffer = new ArrayMap<Object,License>();

		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);

			// Once limit reaches 0, every later license fails here. With limit 2, for example, the
			// first two accepted licenses bring it to 0 and the rest are skipped.
			boolean normalSuccess = minState <= license.getState()
					&& license.getState() <= maxState
					&& (limit != null ? limit > 0 : true);

			// only licenses in the state range take part in the grouping
			if (!normalSuccess)
				continue;

			boolean pmapUniqueSuccess = true;
			boolean buffUniqueSuccess = true;

			// Container grouping takes precedence over document grouping and the containerId
			// filter. Licenses without a container stay ungrouped and are always accepted here.
			if(containerGrouping && pmapCountForContainers != null){

				LicenseContainer cnt = license.getContainer();

				if(cnt != null) {

					// The first license of a container finds no count and is accepted. Later ones
					// raise the count and fall through to the replacement branch below.
					Integer count = pmapCountForContainers.get(cnt.getId());
					pmapUniqueSuccess = (count == null);
					pmapCountForContainers.put(cnt.getId(), (count == null) ? 1 : count+1);

					// uniqueBuffer keeps the first license seen for each key as the group's
					// representative for later comparisons.
					if(!uniqueBuffer.containsKey(cnt.getId())){
						uniqueBuffer.put(cnt.getId(), license);
					}

				}

			} else if(documentGrouping) {

				// typeCounts must be non-null whenever this branch runs.
				int type = DocumentParser.getDocumentTypeOf(license);

				// SparseIntArray.get yields 0 for an absent key, so the boxed count is never null,
				// and 0 marks the first license of a type.
				Integer count = typeCounts.get(type);
				buffUniqueSuccess = (count == 0);
				typeCounts.put(type, (count == 0) ? 1 : count+1);

				if(!uniqueBuffer.containsKey(type)){
					uniqueBuffer.put(type, license);
				}

			} else if(containerId > 0) {

				// Licenses in another container are dropped. Licenses with no container are kept.
				// The else branch below finds no representative for these, so nothing further
				// happens to them.
				LicenseContainer container = license.getContainer();

				if(container != null)
					buffUniqueSuccess = (container.getId() == containerId);

			}

			boolean unique = (pmapUniqueSuccess && buffUniqueSuccess);

			if (unique) {

				licenseList.add(license);

				if(limit != null){
					limit--;
				}

			} else {

				// Swaps within a group: when the representative is still in the result and this
				// license's document has a strictly later publication start, this license takes
				// its slot. For example, if container 7 holds A, published earlier, and then B,
				// published later, A is added first and B then replaces A at the same index. Equal
				// or missing dates leave A in place.
				License posPublisher = null;

				if(containerGrouping && pmapCountForContainers != null){

					if(license.getContainer() != null)
						posPublisher = uniqueBuffer.get(license.getContainer().getId());

				} else if(documentGrouping){

					posPublisher = uniqueBuffer.get(DocumentParser.getDocumentTypeOf(license));

				}

				if(posPublisher != null) {

					if (licenseList.contains(posPublisher)) {

						if (posPublisher.getDocument() != null && license.getDocument() != null) {

							if (license.getDocument().getPublicationStart() != null && posPublisher.getDocument().getPublicationStart() != null) {

								if (license.getDocument().getPublicationStart()
										.after(posPublisher
												.getDocument()
												.getPublicationStart())) {

									licenseList.set(licenseList.indexOf(posPublisher), license);

								}

							}

						}

					}

				}

			}
		}

		return licenseList;
	}

	/**
	 * Same grouping rules as getLicensesFiltered, with two differences. Each license's document
	 * must first match documentType, and -1 for minState or maxState disables that bound.
	 */
	public final List<License> getLicensesFilteredByDocument(final int minState, final int maxState,
														   Long limit, int documentType,
														   boolean containerGrouping,
														   ArrayMap<Integer, Integer> pmapCountForContainers,
														   boolean documentGrouping, // by documentflags
														   SparseIntArray typeCounts, int containerId){

		final List<License> licenseList = new ArrayList<License>();
		Map<Object,License> uniqueBuffer = new ArrayMap<Object,License>();

		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);

			boolean flagsSuccess = DocumentParser.matchesType(license.getDocument(), documentType);

			boolean normalSuccess = flagsSuccess && ((minState == -1) || (minState <= license.getState()))
					&& ((maxState == -1) || ((license.getState() <= maxState)))
					&& (limit != null ? limit > 0 : true);

			// only matching licenses take part in the grouping
			if (!normalSuccess)
				continue;

			boolean pmapUniqueSuccess = true;
			boolean buffUniqueSuccess = true;

			// No null check on the map here, so containerGrouping requires pmapCountForContainers
			// to be non-null.
			if(containerGrouping){

				LicenseContainer cnt = license.getContainer();

				if(cnt != null) {

					Integer count = pmapCountForContainers.get(cnt.getId());
					pmapUniqueSuccess = (count == null);
					pmapCountForContainers.put(cnt.getId(), (count == null) ? 1 : count+1);

					if(!uniqueBuffer.containsKey(cnt.getId())){
						uniqueBuffer.put(cnt.getId(), license);
					}

				}

			} else if(documentGrouping) {

				int type = DocumentParser.getDocumentTypeOf(license);

				Integer count = typeCounts.get(type);
				buffUniqueSuccess = (count == 0);
				typeCounts.put(type, (count == 0) ? 1 : count+1);

				if(!uniqueBuffer.containsKey(type)){
					uniqueBuffer.put(type, license);
				}

			} else if(containerId > 0) {

				LicenseContainer container = license.getContainer();

				if(container != null)
					buffUniqueSuccess = (container.getId() == containerId);

			}

			boolean unique = (pmapUniqueSuccess && buffUniqueSuccess);

			if (unique) {

				licenseList.add(license);

				if(limit != null){
					limit--;
				}

			} else {

				License posPublisher = null;

				if(containerGrouping){

					if(license.getContainer() != null)
						posPublisher = uniqueBuffer.get(license.getContainer().getId());

				} else if(documentGrouping){

					posPublisher = uniqueBuffer.get(DocumentParser.getDocumentTypeOf(license));

				}

				if(posPublisher != null) {

					if (licenseList.contains(posPublisher)) {

						if (posPublisher.getDocument() != null && license.getDocument() != null) {

							if (license.getDocument().getPublicationStart() != null && posPublisher.getDocument().getPublicationStart() != null) {

								if (license
										.getDocument()
										.getPublicationStart()
										.after(posPublisher
												.getDocument()
												.getPublicationStart())) {

									licenseList.set(licenseList.indexOf(posPublisher), license);

								}

							}

						}

					}

				}

			}
		}

		return licenseList;
	}

	/**
	 * Collects every license whose document uid equals uid, so the result may hold more than one
	 * entry. Licenses without a document are skipped, and a document's uid must be non-null.
	 */
	public final List<License> getLicensesByDocumentUid(final String uid)
	{
		List<License> license = new ArrayList<License>(1);

		for(int i = 0; i < licenses.size(); i++){
			License iterLicense = licenses.valueAt(i);

			if(iterLicense.getDocument() != null)
				if ( iterLicense.getDocument().getUid().equals(uid) )
					license.add(iterLicense);
		}

		return license;
	}

	/**
	 * The three int flags are tri-state: 1 requires the property to be true and -1 ignores it. Any
	 * other value, such as 0 or 2, requires it to be false. Returns the first match in map order,
	 * or null.
	 */
	public final License findLicenseByEan(String eanISBN, String externalProviderId, int withSubscription, int isPreview, int draft){

		for(int i = 0; i < licenses.size(); i++){

			License license = licenses.valueAt(i);

			if(license.getDocument() != null)
				if(license.getDocument().eanEquals(eanISBN, externalProviderId)) {
					if((license.hasAYCRContract() == (withSubscription == 1) || withSubscription == -1)
							&& (license.getDocument().isPreview() == (isPreview == 1) || isPreview == -1)
							&& (license.getDocument().isDraft() == (draft == 1) || draft == -1)){
						return license;
					}
				}
		}

		return null;
	}

	/**
	 * Strictly earlier than date; licenses without an update date are skipped. date must be
	 * non-null, and each matching license needs a user with a uid.
	 */
	public final List<License> getLicensesUpdatedBefore(final Date date)
	{
		List<License> list = new ArrayList<License>();

		for(int i = 0; i < licenses.size(); i++){
			final License license = licenses.valueAt(i);

			if(license.getLastUpdateDate() != null) {
				if (license.getLastUpdateDate().before(date)) {
					// the result of this comparison is not used, every matching license is added
					license.getUser().getUid().equals(new StringBuilder().append((String) null).toString());
					list.add(license);
				}
			}
		}

		return list;
	}

	/**
	 * Builds a list ordered newest update first for one user's licenses that have a container, a
	 * state in range and an empty textbook EAN. Licenses with a null update date are never added.
	 */
	public final List<License> getUserLicenses(int limit, int minState, int maxState, String userUID){
		List<License> list = new ArrayList<License>();

		for(int i = 0; i < licenses.size(); i++){

			final License license = licenses.valueAt(i);

			if(license.getContainer() != null){ // licenses without a container are skipped

				if(license.getState() >= minState && license.getState() <= maxState)
					if(license.getUser().getUid().equals(userUID)){

						if(license.getDocument().getEanTextBook() == null || license.getDocument().getEanTextBook().length() == 0){ // no supplement

							boolean added = false;

							// Insertion sort: the new license goes before the first entry updated
							// earlier. For example, [t5, t3] plus t4 gives [t5, t4, t3], while a
							// tie goes after the existing entry.
							for(final License containedLicense : list){
								if(containedLicense.getLastUpdateDate() != null && license.getLastUpdateDate() != null)
									if(containedLicense.getLastUpdateDate().before(license.getLastUpdateDate())){

										list.add(list.indexOf(containedLicense), license);
										added = true;
										// Leaving the loop right after the insert stops the
										// for-each iterator from running on the modified list.
										break;

									}

							}

							if(!added && license.getLastUpdateDate() != null){
								list.add(license);
							}

						}

					}

			}
		}

		// remove mass of data...
		if(list.size() <= limit){
			return list;
		} else {
			// subList is a view backed by list. A negative limit makes subList throw.
			return list.subList(0, limit);
		}
	}

	public final List<License> getLicensesInContainer(LicenseContainer container, final int minState, final int maxState){
		// Filters a snapshot of the map's values, so the returned list does not change when the
		// map does.
		return filterByContainer(new ArrayList<>(licenses.values()), container, minState, maxState);
	}

	/**
	 * Containers are matched by id, not by identity. States are inclusive, and a null container
	 * gives an empty list.
	 */
	private static List<License> filterByContainer(List<License> licenseList, final LicenseContainer container, final int minState, final int maxState){

		List<License> returnList = new ArrayList<>();

		if(container == null)
			return returnList;

		for(License license :licenseList){

			if(license.getContainer() != null)
				if (license.getContainer().getId() == container.getId()) {
					if (license.getState() >= minState && license.getState() <= maxState) {
						// the result of the type check is not used
						DocumentParser.matchesType(license.getDocument(), -1);
						returnList.add(license);
					}
				}
		}

		return returnList;
	}

	/**
	 * A flag of 0 returns the same list instance, even null, without filtering. For any other
	 * flag, a null list gives a new empty list.
	 */
	public static List<License> filterByDocumentFlag(List<License> licenseList, int documentFlag){

		if(documentFlag == 0)
			return licenseList;

		List<License> returnList = new ArrayList<>();

		if(licenseList == null)
			return returnList;

		for(License license : licenseList){

			if(DocumentParser.matchesType(license.getDocument(), documentFlag))
				returnList.add(license);

		}

		return returnList;
	}

	/**
	 * Finds only containers that are referenced by some license in the map, returning the first
	 * license's container with that id.
	 */
	public final LicenseContainer getContainerById(int id) {
		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);

			if (license.getContainer() != null && license.getContainer().getId() == id)
				return license.getContainer();

		}
		return null;
	}

	/**
	 * Selects states strictly greater than 39, so 40 and up.
	 */
	public final List<License> getFinishedLicenses() {
		List<License> licenseList = new ArrayList<>();

		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);

			if (license.getState() > 39) {
				licenseList.add(license);
			}

		}
		return licenseList;
	}

	// Unique
	public final License findLicenseByUniqueId(String localId) {
		// Every document in the map needs a non-null unique identifier, since equals is called on
		// it.
		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);
			if (license.getDocument() != null) {
				if (license.getDocument().getUniqueIdentifier().equals(localId))
					return license;
			}

		}
		return null;
	}

	/**
	 * Every license in the map needs a document. Only states 0 to 50 inclusive are returned.
	 */
	public final ArrayList<License> getLicensesByLocalOnlyUrl(String localOnlyUrl) {
		ArrayList<License> licenseList = new ArrayList<>();

		for (int i = 0; i < licenses.size(); i++) {

			final License license = licenses.valueAt(i);

			if(license.getDocument().getLocalOnlyUrl() != null) {
				if (license.getDocument().getLocalOnlyUrl().equals(localOnlyUrl)) {
					if ((license.getState() >= 0) && (license.getState() <= 50))
						licenseList.add(license);
				}
			}
		}
		return licenseList;
	}

	/**
	 * The map is cleared before anything is loaded. An empty user or a SQLException therefore
	 * leaves the map empty, yet listeners are still notified.
	 */
	public final void reload(User user) {

		final LicenseManager mngr = LicenseManager.getInstance();
		mngr.licenses.clear();

		if(!user.isEmptyUser()) {
			try {

				// All four result sets are fetched before loadLicenses, which relinks by looking
				// objects up in them. The casts need the DAOs to return ArrayList instances.
				final ArrayList<License> remoteLicenses = (ArrayList<License>)DatabaseManager.getHelper().getLicenseDao().queryForEq("user_id", user.getUid());
				final ArrayList<Document> documentsByLicenses = (ArrayList<Document>)DatabaseManager.getHelper().getDocumentDao().queryForEq("user_id", user.getUid());
				final ArrayList<LicenseContainer> checkForContainers = (ArrayList<LicenseContainer>)DatabaseManager.getHelper().getLicenseContainerDao().queryForEq("user_id", user.getUid());
				final ArrayList<Series> loadedSeries = (ArrayList<Series>)DatabaseManager.getHelper().getSeriesDao().queryForAll();

				mngr.loadLicenses(remoteLicenses, documentsByLicenses, checkForContainers, loadedSeries);

			} catch (SQLException e) {
			}
		}

		notifyListeners();

	}

	/**
	 * Linear search returning the first match; uniqueIdentifier must be non-null.
	 */
	private static Document findDocument(ArrayList<Document> allDocuments, String uniqueIdentifier){
		for(final Document document : allDocuments){
			if(uniqueIdentifier.equals(document.getUniqueIdentifier())){
				return document;
			}
		}
		return null;
	}

	private static LicenseContainer findContainer(ArrayList<LicenseContainer> allContainers, int id){
		for(final LicenseContainer licenseContainer : allContainers){
			if(id == licenseContainer.getId()){
				return licenseContainer;
			}
		}
		return null;
	}

	private static Series findSeries(ArrayList<Series> allSeries, int key){

		for(final Series series : allSeries){
			if(key == series.getGeneratedId()){
				return series;
			}
		}

		return null;
	}

	/**
	 * Keeps only licenses whose document has a stored counterpart with a non-empty EAN. It swaps
	 * in the stored document, linked back to the license, and the loaded series with the same
	 * generated id. A series or container that cannot be found becomes null on the object.
	 */
	private void loadLicenses(List<License> remoteLicenses, ArrayList<Document> documentsByLicenses, ArrayList<LicenseContainer> checkForContainers, ArrayList<Series> loadedSeries) {

		for(final License license : remoteLicenses){

			if(license.getDocument() == null) // skip licenses without a document
				continue;

			// update existing documents
			final Document existingDocument = findDocument(documentsByLicenses, license.getDocument().getUniqueIdentifier());

			if(existingDocument != null && !TextUtils.isEmpty(existingDocument.getEAN())) {

				license.setDocument(existingDocument);
				existingDocument.setLicense(license);

				if(existingDocument.getSeries() != null){
					final Series existingSeries = findSeries(loadedSeries, existingDocument.getSeries().getGeneratedId());
					existingDocument.setSeries(existingSeries);
				}

			} else {
				continue; // skip invalid documents
			}

			if(license.getContainer() != null){

				final LicenseContainer existingLicenseContainer = findContainer(checkForContainers, license.getContainer().getId());
				license.setContainer(existingLicenseContainer);

			} else {

				// provide a container if there is none
				LicenseManager2.attachContainer(license, license.getUser(), AppConfig.getDefaultFolderName(), true);

			}

			licenses.put(license.getUid(), license);

		}

	}

	/**
	 * Replaces any license with the same uid; listeners are not notified.
	 */
	public final void addLicense(License createdLicense) {
		licenses.put(createdLicense.getUid(), createdLicense);
	}

	public final void addAllLicenses(ArrayMap<String, License> preLicenseMap) {
		licenses.putAll((Map<String, License>) preLicenseMap);
	}

	public final void removeLicense(License license) {
		licenses.remove(license.getUid());
	}

	/**
	 * Frees the slot startOrder by shifting each container with sortOrder >= startOrder up by one.
	 * It considers containers of the user's licenses with states 0 to 50, excluding preLicense.
	 * With startOrder 2, orders 1, 2 and 3 become 1, 3 and 4.
	 */
	public final void reorderContainers(int startOrder, License preLicense, String userUid) {

		// collect which containers are involved to know which ones to update
		final List<License> licenses = LicenseManager.getInstance().getLicenses(0, 50);
		// A list with contains() keeps each container once, so a container shared by several
		// licenses is shifted only once.
		final List<LicenseContainer> containers = new ArrayList<LicenseContainer>();

		for(final License license : licenses){

			if(!license.equals(preLicense))
				if(license.getUser().getUid().equals(userUid))
					if(!containers.contains(license.getContainer()))
						if(license.getContainer() != null)
							if(license.getContainer().getSortOrder() >= startOrder){
								containers.add(license.getContainer());
							}

		}

		// update the container sortOrder
		for(final LicenseContainer container : containers){
			// The in-memory orders change before the batch commit, so they stay shifted even if
			// the commit throws SQLException.
			container.setSortOrder(container.getSortOrder() + 1);
		}

		final LicenseContainerDao licenseContainerDao = DatabaseManager.getHelper().getLicenseContainerDao();
		try {
			// All container commits run as one batch on the container DAO.
			licenseContainerDao.callBatchTasks(new Callable<Void>() {

				@Override
				public Void call() throws Exception {

					for(final LicenseContainer container : containers){
						container.commit(licenseContainerDao);
					}

					return null;
				}
			});

		} catch (SQLException e) {
		}
	}

	/**
	 * Case-insensitive substring match using German locale rules. filter must be non-null, and an
	 * empty filter returns the input list itself. Licenses with a null title are left out.
	 */
	public static List<License> filterByTitle(List<License> license, String filter) {
		List<License> nLicenses = new ArrayList<License>();

		final String cFilter = filter.toLowerCase(Locale.GERMAN);

		if(cFilter == null || "".equals(cFilter))
			return license;

		for (final License lic : license) {
			if (lic.getDocument().getTitle() == null)
				continue;
			if (lic.getDocument().getTitle().toLowerCase(Locale.GERMAN).contains(cFilter)) {
				nLicenses.add(lic);
			}
		}
		return nLicenses;
	}

	/**
	 * Mutates the given list in place, dropping licenses whose visible state is 1, so the list
	 * must support Iterator.remove.
	 */
	public static List<License> removeHidden(List<License> licenses) {

		Iterator<License> iter = licenses.iterator();
		while (iter.hasNext()){
			if(iter.next().getVisibleState() == 1){
				iter.remove();
			}
		}

		return licenses;
	}




}
