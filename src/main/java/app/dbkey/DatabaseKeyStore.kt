/*
 * Keeps a 32-byte random database key on the device, stored in private shared preferences only in
 * encrypted form. An AES-256 GCM wrapper key held in the Android Keystore encrypts that key, and
 * the ciphertext and IV are saved as Base64 strings. getOrCreateKey first tries to load and
 * decrypt the stored key, and only when nothing is stored does it generate, wrap and save a fresh
 * one. The Keystore is loaded once, lazily, and shared by every wrapper-key lookup on an instance.
 */
package app.dbkey

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DatabaseKeyStore(private val appContext: Context) {

    /**
     * Loading the Keystore waits until the first wrapper-key lookup and is then reused by every
     * later call on this instance.
     */
    private val keyStoreLazy = lazy { loadKeyStore() }

    private fun generateRandomKey(): ByteArray? {
        return try {
            // Any failure here is logged and turned into null, which getOrCreateKey reports as a
            // generation failure.
            ByteArray(32).also { SecureRandom().nextBytes(it) }  // 256-bit key
        } catch (e: Exception) {
            Log.e("DatabaseKeyStore", "Error generating random key", e)
            null
        }
    }

    private fun getKeyStore(): KeyStore = keyStoreLazy.value

    private fun getOrCreateWrapperKey(): SecretKey? {
        return try {
            // The wrapper key is created only when its alias is absent; later calls read the
            // existing entry, so ciphertext saved earlier stays decryptable, and an entry that is
            // not a secret key yields null.
            if (!getKeyStore().containsAlias(WRAPPER_KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE
                )
                val builder = KeyGenParameterSpec.Builder(
                    WRAPPER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)

                // The StrongBox flag exists only from Android P, so older devices skip it and get
                // the default Keystore backing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(false)
                }

                val spec = builder.build()
                keyGenerator.init(spec)
                keyGenerator.generateKey()
            } else {
                (getKeyStore().getEntry(WRAPPER_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
            }
        } catch (e: Exception) {
            Log.e("DatabaseKeyStore", "Error creating wrapper key", e)
            null
        }
    }

    private fun loadKeyStore(): KeyStore {
        return KeyStore.getInstance(ANDROID_KEY_STORE).also { it.load(null) }
    }

    private fun loadEncryptedKey(): ByteArray? {
        return try {
            val prefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
            // Either preference being absent means no key was stored yet; this null return is the
            // only path that lets getOrCreateKey make a new key.
            val encodedEncryptedKey = prefs.getString(PREF_ENCRYPTED_KEY, null) ?: return null
            val encodedIv = prefs.getString(PREF_KEY_IV, null) ?: return null
            val encryptedKey = Base64.decode(encodedEncryptedKey, Base64.NO_WRAP)
            val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
            val wrapperKey = getOrCreateWrapperKey() ?: throw IllegalStateException("No wrapper key")
            Cipher.getInstance(TRANSFORMATION).apply {
                // GCM checks the 128-bit tag while decrypting, so a wrong wrapper key or altered
                // ciphertext throws instead of returning wrong bytes.
                init(Cipher.DECRYPT_MODE, wrapperKey, GCMParameterSpec(128, iv))
            }.doFinal(encryptedKey)
        } catch (e: Exception) {
            Log.e("DatabaseKeyStore", "Error loading encrypted key", e)
            // Rethrown instead of returning null, so getOrCreateKey fails rather than generating a
            // new key over one that exists but cannot be read.
            throw e
        }
    }

    private fun saveEncryptedKey(databaseKey: ByteArray): Boolean {
        return try {
            val wrapperKey = getOrCreateWrapperKey() ?: return false
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher picks one during init; it is read afterwards and
            // saved next to the ciphertext for later decryption.
            cipher.init(Cipher.ENCRYPT_MODE, wrapperKey)
            val iv = cipher.iv
            // For a 32-byte key this gives 48 bytes: 32 encrypted bytes followed by the 16-byte
            // tag.
            val encryptedKey = cipher.doFinal(databaseKey)
            appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().apply {
                putString(PREF_ENCRYPTED_KEY, Base64.encodeToString(encryptedKey, Base64.NO_WRAP))
                putString(PREF_KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                // apply writes asynchronously, so returning true means the edit was queued, not
                // that it reached storage.
                apply()
            }
            true
        } catch (e: Exception) {
            Log.e("DatabaseKeyStore", "Error saving encrypted key", e)
            false
        }
    }

    fun getOrCreateKey(): ByteArray? {
        return try {
            // Only a missing stored key leads to a new key. A stored key that fails to load (keystore
            // error or failed decryption) is an error, so it is never overwritten.
            val existing = loadEncryptedKey()
            if (existing != null) {
                Log.d("DatabaseKeyStore", "Loaded existing database key")
                existing
            } else {
                val newKey = generateRandomKey()
                if (newKey == null) {
                    Log.e("DatabaseKeyStore", "Failed to generate random key")
                    return null
                }
                // The new key is returned only after a successful save; otherwise null, so a key
                // that could not be stored for later recovery is never handed out.
                if (saveEncryptedKey(newKey)) {
                    Log.d("DatabaseKeyStore", "Generated and saved new database key")
                    newKey
                } else {
                    Log.e("DatabaseKeyStore", "Failed to save encrypted key")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseKeyStore", "Error in getOrCreateKey", e)
            null
        }
    }

    companion object {
        private const val PREF_FILE_NAME = "org.lorrovo.database.key.prefs"
        private const val PREF_ENCRYPTED_KEY = "encrypted_key"
        private const val PREF_KEY_IV = "key_iv"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val WRAPPER_KEY_ALIAS = "org.lorrovo.database.key.wrapper"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
