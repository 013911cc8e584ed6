/*
 * Decides whether fingerprint login can be offered and prepares the cipher it needs.
 * canUseFingerprint checks the hardware, the app preference and a stored fingerprint user. On the
 * way, checkFingerprintSupport sets up the Android keystore, the key generator and an
 * AES/CBC/PKCS7 cipher and generates the fixed-alias key, and initCipher then binds that key to
 * the cipher for encryption. getCryptoObject wraps that same cipher, so it is meaningful only
 * after canUseFingerprint has returned true. Registered callbacks receive a title and details text
 * when the lock screen or enrolled fingerprints are missing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.prirelix.tablisto.classes.model.user.User;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class FingerprintHelper {
    /**
     * keyStore, keyGenerator and cipher stay null until checkFingerprintSupport runs and are
     * replaced on every run.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private Context context;

    private List<FingerprintCallback> callbacks = new ArrayList<>();

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    public final boolean canUseFingerprint() {
        boolean result;

        if (DimensionUtils.isFingerprintAvailable(this.context, false)) {
            boolean isFingerprintEnabled = (new AppPreferences(this.context)).isFingerprintAuthEnabled();
            // checkFingerprintSupport runs only when the preference is enabled, so only then are
            // the keystore fields set up.
            boolean hasFingerprintSupport = (isFingerprintEnabled && this.checkFingerprintSupport()) ? true : false;
            User currentUser = AccountManager.loadStoredUser();

            result = isFingerprintEnabled && hasFingerprintSupport && (currentUser != null);
        } else {
            result = false;
        }
        // Short-circuiting keeps initCipher, and its use of the keystore fields, from running
        // whenever an earlier check failed.
        result = result && initCipher(cipher, "tablisto_default_fingerprint_key");
        return result;
    }

    @TargetApi(23)
    private boolean checkFingerprintSupport(){
        // Relies on canUseFingerprint having already confirmed API 23 and a non-null manager
        // through isFingerprintAvailable.
        FingerprintManager fingerprintManager = this.context.getSystemService(FingerprintManager.class);

        // If no fingerprint sensor exists, this device doesn't support fingerprint authentication.
        if (!fingerprintManager.isHardwareDetected()){
            return false;
        }

        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e){
            return false;
        }

        try {
            this.keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e){
            return false;
        }

        try {
            this.cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e){
            return false;
        }

        // If there is no lock screen security, there is no need to prompt user for a fingerprint.
        if (!this.context.getSystemService(KeyguardManager.class).isKeyguardSecure()){
            // Both error paths notify every registered callback before returning false; with no
            // callbacks registered the failure is silent.
            for (FingerprintCallback callback : this.callbacks){
                callback.onError(context.getString(R.string.msg_fingerprint_lock_screen_not_set_up),
                        context.getString(R.string.msg_fingerprint_lock_screen_not_set_up_details));
            }
            return false;
        }

        // If no fingerprint has been enrolled, there is nothing to set up.
        if (!fingerprintManager.hasEnrolledFingerprints()){
            for (FingerprintCallback callback : this.callbacks){
                callback.onError(context.getString(R.string.msg_fingerprint_no_fingerprints_enrolled),
                        context.getString(R.string.msg_fingerprint_register_at_least_one_fingerprint));
            }
            return false;
        }

        // The key is generated on each successful check under the same alias that initCipher later
        // loads.
        return this.createKey("tablisto_default_fingerprint_key");
    }

    @TargetApi(23)
    private boolean initCipher(Cipher cipher, String keyName) {
        boolean result = false;
        try {
            // The AndroidKeyStore must be loaded, with null parameters, before getKey can read its
            // entries.
            this.keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey)this.keyStore.getKey(keyName, null));
            result = true;
        } catch (KeyPermanentlyInvalidatedException ignored) {
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            result = false;
        }
        return result;
    }

    @TargetApi(23)
    private boolean createKey(String keyName) {
        boolean result = true;
        try {
            this.keyStore.load(null);
            // The block mode and padding must match the transformation requested in
            // checkFingerprintSupport or cipher.init fails; requiring user authentication means
            // the key can be used only after the user authenticates.
            KeyGenParameterSpec.Builder keyParamBuilder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            this.keyGenerator.init(keyParamBuilder.build());
            this.keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.getMessage();
            result = false;
        }
        return result;
    }

    @TargetApi(23)
    public final FingerprintManager.CryptoObject getCryptoObject(){
        // Wraps the cipher as initialized by the last canUseFingerprint call that returned true.
        return new FingerprintManager.CryptoObject(this.cipher);
    }

    public final void addCallback(FingerprintCallback callback) {
        // Duplicates are ignored, so each callback is notified at most once per error.
        if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }
    public final void removeCallback(FingerprintCallback callback) {
        this.callbacks.remove(callback);
    }

    public interface FingerprintCallback {
        void onError(String title, String details);
    }
}
