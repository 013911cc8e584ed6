/*
 * Provides an activity base that binds DownloadRequestService for progress callbacks and runs
 * in-app purchases through BillingHelper. Billing is used only when the iap option is on and an
 * iap_key is configured. Setup decrypts the key, starts the helper and, once it is ready, queries
 * owned purchases. Any purchase, whether found in that inventory or just bought, is sent to the
 * server for verification and then consumed. Purchases start from checkDocument, which first asks
 * the server for a product id and ticket, or from onNameChanged. Results go out as a local
 * "bcPurchaseFinished" broadcast. The shared fields billingReady and billingHelper gate every
 * step.
 */
package com.prirelix.tablisto.classes.main.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.prirelix.tablisto.classes.dialogs.SimpleMessageDialogFragment;
import com.prirelix.tablisto.classes.main.collections.download.DownloadRequestService;
import com.prirelix.tablisto.classes.main.gcm.TablistoGcmActivity;

import java.util.List;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequestTask;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.AesCipher;
import unnamed.BehaviourTracker;
import unnamed.BillingHelper;
import unnamed.BillingHelper.ConsumeListener;
import unnamed.BillingHelper.InventoryListener;
import unnamed.BillingHelper.PurchaseListener;
import unnamed.BillingHelper.SetupListener;
import unnamed.BillingResult;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.ManualLauncher;
import unnamed.NameChangeListener;
import android.support.v4.util.ArrayMap;
import unnamed.Purchase;
import unnamed.PurchaseHost;
import unnamed.PurchaseInventory;
import unnamed.ServerRequest;
import unnamed.TaskManager;
import unnamed.AccountManager;

public class TablistoBillingActivity extends TablistoGcmActivity implements PurchaseHost, NameChangeListener {

	/**
	 * This is set only after setup succeeds. Until then, checkDocument and onNameChanged refuse to
	 * start a purchase.
	 */
	protected boolean billingReady = false;
	private DownloadRequestService downloadService;
	/**
	 * This is true only between onServiceConnected and onServiceDisconnected. onDestroy uses it to
	 * decide whether to detach and unbind.
	 */
	private boolean serviceBound;
	/**
	 * This stays null when iap is off or setup threw, and it is set to null again in onDestroy.
	 * The async callbacks test it so they skip work once the activity is gone.
	 */
	private BillingHelper billingHelper;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// AppConfig must be initialized before configProperties is read below.
		AppConfig.initialize(this);
		super.onCreate(savedInstanceState);
		// The service is both started and bound, so it keeps running after this activity unbinds.
		// The connection arrives later through serviceConnection.
		syncIfRegistered();
		/*
		 * IAP setup
		 */
		final Boolean iapEnabled = getResources().getBoolean(R.bool.option_iap_enabled);
		final String encodedIap = AppConfig.configProperties.getProperty("iap_key");
		
		// Without a key, billingHelper stays null and onActivityResult passes every result
		// straight to super.
		if (iapEnabled && encodedIap != null) {
			setupBilling(encodedIap);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serviceBound) {
			downloadService.clearProgressListener(this);
			// showFingerprintDialog only unbinds serviceConnection. If the binding never
			// connected, no unbind happens here.
			showFingerprintDialog();
		}
		if (billingHelper != null) {
			billingHelper.dispose();
			// Setting the field to null after dispose is what makes pending purchase and
			// verification callbacks stand down.
			billingHelper = null;
		}
	}
		
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (billingHelper == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// A false return means the result did not belong to the helper's purchase flow, so the
		// superclass handles it.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setupBilling(final String encodedIap) {
		try {
			// The configured key is stored encrypted, and the decrypted text is used as the base64
			// public key. Any failure here, whether in encoding, decryption or helper setup, is
			// reported silently through ACRA and leaves billing off.
			final String decrypt = AesCipher.decrypt(encodedIap.getBytes("UTF-8"));
			final String base64EncodedPublicKey = decrypt;
			billingHelper = new BillingHelper(this, base64EncodedPublicKey);
			billingHelper.init();
			billingHelper.startSetup(new SetupListener() {
				
				@Override
				public final void onSetupFinished(final BillingResult result) {
					// The null check covers an activity destroyed before setup finished.
					if (result.isSuccess() && TablistoBillingActivity.this.billingHelper != null) {
						billingReady = true;
						if (TablistoBillingActivity.this.billingHelper != null) {
							billingHelper.queryInventoryAsync(inventoryListener);
						}
					}
				}
			});
		} catch (final Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}

	/**
	 * Each purchase still owned at startup is sent for verification again, and each outcome ends
	 * in consumption. A purchase left unconsumed earlier is therefore handled on the next launch.
	 */
	final InventoryListener inventoryListener = new InventoryListener() {
		
		@Override
		public final void onQueryInventoryFinished(final BillingResult result,
			 final PurchaseInventory inventory) {
			if (!result.isFailure()) {
				final List<Purchase> purchases = inventory.getPurchases();
				if (purchases.size() > 0) {
					for (final Purchase purchase : purchases) {
						verifyPurchase(purchase);
					}
				}
			}
		}
	};
	
	
	/**
	 * This only reports billingReady.
	 */
	private boolean notifyLoginDialog() {
		if (!billingReady) {
			return false;
		}
		return true;
	}
	
	 /**
	  * The method returns false at once when billing is not ready. Otherwise it returns true
	  * before the server answers. Only an "OK" status starts the purchase, using iap_pid as the
	  * product and ticket as the payload. Any other status, or malformed JSON, ends silently with
	  * no broadcast.
	  */
	 @Override
	 public final boolean checkDocument(final String document) {
		 if (!notifyLoginDialog()) {
			return false;
		 }
		 final String IAP_CHECK_API_URL = AppConfig.configProperties.getProperty("url_inapp_verify_documentuid");

			final ArrayMap<String, String> paramsMap = new ArrayMap<>();
			TaskManager.addCommonParams(this, paramsMap, AccountManager.getUser(this));
			paramsMap.put("doc", document);
			final ServerRequest request = new ServerRequest(paramsMap, IAP_CHECK_API_URL);
			final TablistoBillingActivity activity = this;
			TaskManager.getInstance().executeTask(new ApiRequestTask() {

				@Override
				protected final void onResult(final ServerRequest response) {
					final JSONObject json = response.jsonResponse;
					try {
						if (json.getString("status").equals("OK")) {
							final JSONObject message = json.getJSONObject("message");
							final String sku = message.getString("iap_pid");
							final String payload = message.getString("ticket");
							launchPurchaseFlow(activity, sku, payload);
						}
					} catch (final JSONException e) {
						
					}
				}

				@Override
				protected final void onRequestCancelled(final ServerRequest request) {
					// A cancelled request goes through the same parsing as a normal result.
					onResult(request);
				}
			}, request);
		 return true;
	 }

	@Override
	public final void onNameChanged(final String name, final String payload) {
		// When billing is not ready, a failure is broadcast at once so receivers are not left
		// waiting.
		if (notifyLoginDialog()) {
			launchPurchaseFlow(this, name, payload);
		} else {
			broadcastPurchaseResult(false, name, payload);
		}
	}

	private void launchPurchaseFlow(final TablistoBillingActivity activity, final String name, final String payload) {
		final PurchaseListener li = new PurchaseListener() {

			@Override
			public final void onIabPurchaseFinished(final BillingResult result, final Purchase p) {
				// If the helper was disposed before the flow finished, the result is dropped and
				// nothing is broadcast.
				if (billingHelper != null) {
					if (result.isFailure()) {
						broadcastPurchaseResult(false, name, payload);
					} else {
						verifyPurchase(p);
					}
				}
			}
		};
		try {
			billingHelper.launchPurchaseFlow(activity, name, li, payload);
		} catch (final NullPointerException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			ManualLauncher.showToast(getApplicationContext(), R.string.iap_payment_failed_noservice);
			broadcastPurchaseResult(false, name, payload);
		}
	}
	
	private void verifyPurchase(final Purchase purchase) {
		final StringBuilder sb = new StringBuilder();
		sb.append("Verifying purchase: ");
		sb.append(purchase);
        // This URL joins two properties, whereas checkDocument reads one complete URL property.
        final String IAP_API_URL = AppConfig.configProperties.getProperty("url_api") + AppConfig.configProperties.getProperty("path_inapp_verify_payment");
		
		final ArrayMap<String, String> paramsMap = new ArrayMap<>();
		TaskManager.addCommonParams(this, paramsMap, AccountManager.getUser(this));
		
		final String receipt = purchase.receipt;
		final String signature = purchase.signature;
		// The server's "status" field alone decides whether the purchase counts as verified.
		paramsMap.put("ipaReceipt", receipt);
		paramsMap.put("sig", signature);
	
		final ServerRequest request = new ServerRequest(paramsMap, IAP_API_URL);

		TaskManager.getInstance().executeTask(new ApiRequestTask() {
			
			@Override
			protected final void onResult(final ServerRequest response) {
				
				final JSONObject json = response.jsonResponse;
				try {
					if (json.getString("status").equals("OK")) {
						onPurchaseVerified(purchase);
					} else {
						onPurchaseVerificationFailed(purchase);
					}
				} catch (final JSONException e) {
					// A malformed response is treated the same as a rejection.
					onPurchaseVerificationFailed(purchase);
				}
			}
			
			@Override
			protected final void onRequestCancelled(final ServerRequest request) {
				onResult(request);
			}
		}, request);
 	}

	/**
	 * Consumption, tracking, toast and broadcast happen only while the helper is alive. The toast
	 * and broadcast are posted to the UI thread, and the licence sync starts right after posting.
	 */
	private void onPurchaseVerified(final Purchase purchase) {
		if (billingHelper == null) {
			ACRA.getErrorReporter().handleSilentException(new Exception("onPurchaseVerified called when iabHelper was disposed of (app closed?)"));
		} else {
			BehaviourTracker.trackIapPayment(this);
			billingHelper.consumeAsync(purchase, cl);
			final TablistoBillingActivity me = this;
			runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					ManualLauncher.showToast(me.getApplicationContext(), R.string.iap_verification_success);
					broadcastPurchaseResult(true, purchase.sku, purchase.payload);
				}
			});
			onPurchaseCompleted();
		}
	}
	
	
	/**
	 * No methods are overridden, so the outcome of consuming a purchase is never acted on.
	 */
	final ConsumeListener cl = new ConsumeListener() {

	};

	/**
	 * The bought document arrives as a new licence, so the licences are synced.
	 */
	private void onPurchaseCompleted() {
		startSync();
	}

	/**
	 * Rejected purchases are consumed just like verified ones. The user gets an error dialog, and
	 * receivers get a failure broadcast.
	 */
	private void onPurchaseVerificationFailed(final Purchase purchase) {
		if (billingHelper == null) {
			ACRA.getErrorReporter().handleSilentException(new Exception("onPurchaseVerificationFailed called when iabHelper was disposed of (app closed?)"));
		} else {
			billingHelper.consumeAsync(purchase, cl);
			runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					SimpleMessageDialogFragment.createErrorMessage(getString(R.string.iap_verification_failed_title), getString(R.string.iap_verification_failed_message))
						.show(getSupportFragmentManager(), SimpleMessageDialogFragment.MESSAGE_DIALOG_TAG);
					broadcastPurchaseResult(false, purchase.sku, purchase.payload);
				}
			});
		}
		
	}

	/**
	 * Receivers must match this action and these extra keys exactly. "paramSku" carries the name
	 * or the purchase's sku.
	 */
	private void broadcastPurchaseResult(final boolean success, final String name, final String payload) {
		Intent intent = new Intent("bcPurchaseFinished");
		intent.putExtra("paramSuccess", success);
		intent.putExtra("paramSku", name);
		intent.putExtra("paramPayload", payload);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void syncIfRegistered() {
		startService(new Intent(this, DownloadRequestService.class));
		final Intent bindIntent = new Intent(this, DownloadRequestService.class);
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	private void showFingerprintDialog() {
		unbindService(serviceConnection);
	}
	
	/**
	 * The service reports progress to this activity from connection until disconnection, or until
	 * onDestroy clears the listener.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
   			// The cast requires the bound service to return its own LocalBinder.
   			final DownloadRequestService.LocalBinder binder = (DownloadRequestService.LocalBinder) service;
   			downloadService = binder.getService();
   			downloadService.progressListener = TablistoBillingActivity.this;
   			serviceBound = true;
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			downloadService.clearProgressListener(TablistoBillingActivity.this);
   			serviceBound = false;
   			downloadService = null;

		}
	};

}
