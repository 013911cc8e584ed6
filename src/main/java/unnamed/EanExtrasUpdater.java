/*
 * Runs one-off maintenance jobs whose completion is recorded in AppPreferences: filling in missing
 * EAN extras, deleting license folders without a License row, pushing locally kept document uids
 * to the server wishlist, and clearing the image caches. The EAN job has several steps:
 * startEanUpdate queries documents and posts their uids through an ApiRequestTask, then
 * applyEanExtras writes the returned codes into licensed documents, the documents table and the
 * reading states. Two completion flags and notifyFinished make listeners hear success only after
 * both database passes, while a failure reports at once. The static running flag blocks a second
 * EAN run in any instance until the current one ends.
 */
package unnamed;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.DocumentReadingState;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class EanExtrasUpdater {
	
	/**
	 * Preference holder used to record finished jobs and, for the wishlist, to read the stored
	 * document uids.
	 */
	protected AppPreferences controller;
	/**
	 * Listeners told when the EAN job ends; addListener keeps duplicates out.
	 */
	private final List<UpdateFinishedListener> listeners = new ArrayList<UpdateFinishedListener>();
	/**
	 * Set to true by the documents and reading-state passes, or by the no-documents shortcut.
	 * notifyFinished needs both flags before a success can finish the job.
	 */
	private boolean readingStatesDone = false;
	private boolean documentsDone = false;
	/**
	 * Static, so it is shared by all instances. While it is true, startEanUpdate returns without
	 * doing anything, and notifyFinished clears it when the job ends, successfully or not.
	 */
	private static boolean running = false;
	
	public interface UpdateFinishedListener {
		void onFinished(boolean success);
	}

	public EanExtrasUpdater(final AppPreferences controller) {
		this.controller = controller;
	}
	
	/**
	 * Returns early if a run is in progress. A document counts as lacking an EAN extra when the
	 * column is null, empty or the literal text null.
	 */
	public final void startEanUpdate() {
		if (running) {
			return;
		} else {
			running = true;
		}
		try {
			final DocumentDao documentDao = DatabaseManager.getHelper().getDocumentDao();
			// documents whose ean extra is null, empty or "null"
            List<Document> documentsWithoutEan = documentDao.queryBuilder().where()
                    .isNull("EANExtra").or().eq("EANExtra", "")
                            .or().eq("EANExtra", "null").query();
            
            // With nothing to update, both passes count as done, so notifyFinished(true) ends the
            // job at once and marks it upgraded.
            if (documentsWithoutEan.size() > 0 ) {
            	
            	// The uids are sent as one docUIDs form field holding a JSON array string, so two
            	// documents give ["u1","u2"].
            	final JSONArray docUids = new JSONArray();
	            for (final Document doc : documentsWithoutEan) {
	                docUids.put(doc.getUid());
	            }
	    		
	            ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
	            paramMap.put("docUIDs", docUids.toString());

	            // The two-argument ServerRequest uses JSON response mode, gzip and requestAction
	            // 60, so ApiRequestTask does not send its failures to ACRA.
	            final ServerRequest serverRequest = new ServerRequest(paramMap,
	            		AppConfig.configProperties.getProperty(
	    					"url_api_exchange")
	    					+  AppConfig.configProperties.getProperty(
	    							"path_get_ean_extras")
	            );
	            
	            ApiRequestTask task = new ApiRequestTask() {
					
					@Override
					public void onResult(final ServerRequest response) {
						// A null request or a status other than OK fails the whole job. A missing
						// status or a non-array message throws JSONException, which fails it too.
						if ( response == null ) {
			                notifyFinished(false);
			            } else {
			            	JSONObject jsonResponse = response.jsonResponse;
							try {
								String status = jsonResponse
										.getString("status");
								if (!"OK".equals(status)) {
									notifyFinished(false);
									return;
								}
								if ( (status != null) && "OK".equals(status) ) {
									// apply the ean codes to licensed documents,
									// the documents table and the reading states
									JSONArray eans = jsonResponse.getJSONArray("message");
									applyEanExtras(eans);
									
								} 
							} catch (JSONException jsonexc) {
								notifyFinished(false);
							} catch (final Exception exc) {
								ACRA.getErrorReporter().handleSilentException(exc);
								notifyFinished(false);
							}
			            }
					}
					
					@Override
					public void onRequestCancelled(final ServerRequest response) {
						// A cancelled request goes through the same handling, so whatever response
						// it carries decides the outcome; a null one fails the job.
						onResult(response);
					}
				};
	            
	            // The TaskManager runs and registers the task, and the result arrives later
	            // through onResult on the main thread.
	            TaskManager.getInstance().executeTask(task, serverRequest);
            } else {
            	
            	readingStatesDone = true;
				documentsDone = true;
				notifyFinished(true);
            }
		} catch (SQLException e1) {
			// A query failure or any other exception ends the run as failed, which also clears
			// running.
			notifyFinished(false);
		} catch (final Exception exc) {
			ACRA.getErrorReporter().handleSilentException(exc);
			notifyFinished(false);
		}
		
	}
	
	
	/**
	 * Each entry is read as an object whose d value is used as a document uid and whose ex value
	 * is used as the EAN extra. The array is walked three times: first for Document objects
	 * reached through LicenseManager licenses, then for the documents table, then for the reading
	 * states. A failure in the first pass returns before the database is touched.
	 */
	private void applyEanExtras(final JSONArray extras) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		List<License> licenses;
		for (int i = 0; i < extras.length(); i++) {
			try {
				final JSONObject eanMapping = extras.getJSONObject(i);
				// "" + get("d") turns any JSON value into text, so a numeric uid 42 is looked up
				// as "42". A missing d throws JSONException and ends the job as failed.
				licenses = licenseManager.getLicensesByDocumentUid(
						"" + eanMapping.get("d"));
				
				String eanExtra = DimensionUtils.getOptionalString(eanMapping, "ex");
				
				for (final License license : licenses) {
					if (license.getDocument() != null) {
						// This pass does not filter ex, so a null or empty value is set as well;
						// the table pass below skips those.
						license.getDocument().setEANextra(eanExtra);
					}
				}
			} catch (JSONException jsonexc) {
				notifyFinished(false);
				return;
			} catch (final Exception exc) {
				ACRA.getErrorReporter().handleSilentException(exc);
				notifyFinished(false);
				return;
			}
		}
		

		final DocumentDao documentDao = DatabaseManager.getHelper().getDocumentDao();
		final DocumentReadingStateDao readingStateDao = DatabaseManager.getHelper().
				getDocumentReadingStateDao();
		try {
			
			// callBatchTasks runs the loop as one batch on the documents DAO. An exception inside
			// aborts it and lands in the catch below as a failure.
			documentDao.callBatchTasks(new Callable<Void>() {
	            public Void call() throws Exception {
	            	for (int i = 0; i < extras.length(); i++) {
						final JSONObject eanMapping;
						eanMapping = extras.getJSONObject(i);

						String eanExtra = DimensionUtils.getOptionalString(eanMapping, "ex");
						String docUid = DimensionUtils.getOptionalString(eanMapping, "d");

						// Rows are only overwritten with a non-empty code, so documents without
						// one keep their current EANExtra. If that value is still null, empty or
						// "null", the next startEanUpdate selects them again.
						if ( (eanExtra != null) && !eanExtra.isEmpty() ) {
							// update doc, provided the ean code is valid
							UpdateBuilder<Document, String> updateDocBuilder = 
				            		documentDao.updateBuilder();
				            updateDocBuilder.updateColumnValue("EANExtra", eanExtra);
				            updateDocBuilder.where().eq("UID", docUid);
				            updateDocBuilder.update();
						}
	            	} // for
	            	
	            	// Reports a partial success, which notifyFinished ignores until the
	            	// reading-state pass also sets its flag.
	            	documentsDone = true;
					notifyFinished(true);

	            	return null;
	            }
			});
			
			readingStateDao.callBatchTasks(new Callable<Void>() {
			    public Void call() throws Exception {
			    	for (int i = 0; i < extras.length(); i++) {
						final JSONObject eanMapping;
						eanMapping = extras.getJSONObject(i);

						String eanExtra = DimensionUtils.getOptionalString(eanMapping, "ex");
						String docUid = 
								DimensionUtils.getOptionalString(eanMapping, "d");

						// Every reading state for the uid has docUid cleared and the EAN extra
						// set, then is committed, so afterwards it can no longer be found by that
						// docUid. ex is not filtered here and may be null.
						if (docUid != null) {
							List<DocumentReadingState> readingStatesContainers = 
			                        readingStateDao.queryForEq(
			                        		"docUid", docUid);
							
			                for (DocumentReadingState docReadingStateContainer: readingStatesContainers) {
			                	docReadingStateContainer.setDocUid(null);
			                	docReadingStateContainer.setEANExtra(eanExtra);
			                	docReadingStateContainer.commit(DatabaseManager.getHelper());
			                }
						}
			    	}
		            // With both flags now true, this notifyFinished(true) finishes the job: the
		            // upgrade is marked and listeners are told.
		            readingStatesDone = true;
					notifyFinished(true);
					
		            return null;
			    } // call
			});

		} catch (SQLException e1) {
			notifyFinished(false);
		} catch (final Exception exc) {
			ACRA.getErrorReporter().handleSilentException(exc);
			notifyFinished(false);
		}
	}


	/**
	 * Example: success true with documentsDone true and readingStatesDone false does nothing. Once
	 * both flags are true, or on any false, the job ends: the preference is marked only on
	 * success, running is cleared and each listener gets the same flag. A failure after a partial
	 * success therefore still reaches listeners as false.
	 */
	private void notifyFinished(final boolean success) {
		boolean reallyFinished = true;
		
		if (success && (!documentsDone || !readingStatesDone)) {
			reallyFinished = false;
		}
		
		if (!reallyFinished) {
			new StringBuilder("finishedUpdating success but not done yet, docs done ? ").append(documentsDone)
					.append(", readingStates done ? ").append(readingStatesDone);
		} else {
			if (success) {
				controller.markEanExtrasUpgraded();
			}
			
			running = false;
			
			for(UpdateFinishedListener listener : listeners) {
	    		listener.onFinished(success);
	    	}
		}
	}
	
	/**
	 * Duplicates are found with equals through contains, so adding the same listener twice keeps
	 * one entry.
	 */
	public final void addListener(final UpdateFinishedListener logoutListener) {
    	if (!listeners.contains(logoutListener)) {
    		listeners.add(logoutListener);
    	}
    }
    
	/**
	 * Walks the base directory as docUid/licenseUid and deletes any license folder whose name has
	 * no License row, then marks the purge done on success. The task runs on the given executor
	 * only if that executor is not shut down; otherwise nothing runs and nothing is marked.
	 */
	public final void purgeStaleLicenseFiles(final LicenseDao licenseDao,
			final DataManager dataManager, final ExecutorService executor) {
		
		AsyncTask<Void, Void, Boolean> purgeTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(final Void... params) {
				boolean success = false;
				try {

					File basePackageDir = new File(AppConfig.getBaseDirPath());
					File[] docsDirs = basePackageDir.listFiles();

					if (null != docsDirs) {
	        			for (File productDir : docsDirs) {
	        				// A plain file in the base directory lists as null and is skipped.
	        				// Every entry inside a product directory, file or folder, is treated
	        				// as a license uid.
	        				File[] licenseDirs = productDir.listFiles();
	        				String docUid = productDir.getName();
	        				
	        				// plain files have no license dirs
	        				if (licenseDirs == null) {
	        					continue;
	        				}
	        				
	        				for (File licenseDir : licenseDirs) {
	        					String licenseUid = licenseDir.getName(); 
	        					
	        					License license = licenseDao.queryForId(licenseUid);

	        					if (license == null) {
	        						DataManager.deleteLicenseDir(docUid, licenseUid);
	        					} else {
		    						new StringBuilder().append(
		    								"licenseDir check ")
		    								.append(licenseUid)
		    								.append(" still exists.");
	        					}

	        				}
	        			}
					}
					// Reached only if the whole walk finished; an exception jumps to the catch and
					// leaves success false, so the preference is not marked.
					success = true;

				} catch (final Exception exc) {

					ACRA.getErrorReporter().handleSilentException(exc);
	        		success = false;
				}
				return success;
			}
			
			@Override
			protected void onPostExecute(final Boolean success) {
				// Runs on the main thread after the walk.
				if (success) {
					controller.markMissingLicenseFoldersDeleted();
				}
			}
			
			@Override
			protected void onCancelled() { }

		};
		
		if (!executor.isShutdown()) {
			purgeTask.executeOnExecutor(executor);
		}
	}

	/**
	 * Adds the locally stored document uids of the user to the server-side
	 * wishlist. Each document is removed locally once its request succeeds,
	 * and the my-documents collection cache is refreshed after every response.
	 * 
	 * @param context
	 *            context for the api client.
	 * @param loggedUser
	 *            the user whose documents are added.
	 */
	public final void addDocumentsToWishlist(final Context context, final User loggedUser) {
		final User user = loggedUser;

		DocumentInfoHelper helper = new DocumentInfoHelper();

		final Collection<String> doclist = DocumentInfoHelper.loadMyDocumentUids(
				user, controller.prefs);

		// One asynchronous request per stored uid is sent immediately, so responses may arrive in
		// any order.
		for (final String docuid : doclist) {
			ApiClientYmExchange.getApiClient(context).addDocumentToWishlist(docuid,
				user.getLoginHash(), user.getUid(), new Callback<YMResponse>() {

							// A failed request changes nothing: the uid stays stored locally and
							// the collection cache is not cleared.
							@Override
							public void failure(final RetrofitError error) {
							}

							@Override
							public void success(final YMResponse resp,
									final Response response) {
								handleResponse(resp);
							}

							private void handleResponse(final YMResponse resp) {
								// Removal depends on the server status. The MYDOCS_1 cache prefix
								// is cleared for every delivered response, even when the status is
								// not a success.
								if (resp.isSuccessStatus()) {
									DocumentInfoHelper.removeMyDocument(user,
											controller.prefs, docuid);
								}
								// ALWAYS refresh docuid collection cache.
								CollectionCache.getInstance().removeCollectionsStartingWith(
										"MYDOCS_1");
							}
	            });
		}
	}

	/**
	 * Clears the image loader's memory and disk caches, then records the high-res upgrade. Returns
	 * false if any of these throws IllegalStateException, while other exceptions propagate.
	 */
	public final boolean refreshData() {
	    boolean success = false;
	    
	    ImageLoader imageLoader = ImageLoader.getInstance();
	    
	    try {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            controller.markHighResImagesUpgradeDone();
            success = true;
            
        } catch (IllegalStateException e) {
            // image loader not usable; report failure
        }
	    // only mark highres done after successful file deletion
	    return success;
	}
}
