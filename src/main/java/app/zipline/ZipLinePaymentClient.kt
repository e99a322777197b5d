/*
 * Builds the postParams for a chain of payment requests, runs each one through loadData with a
 * ZipLineDataLoader, and returns the same action.combinedData object it filled. The user-token and
 * payment-auth requests send the email, plus either a PIN or location data. The transaction-token
 * request RSA-encrypts the user token with the public key, both read through resolveAttribute, and
 * sends nothing unless both are non-empty. isTokenExpired reads the ZipLineUserTokenData entry
 * from DataStore to decide whether that token's date has passed.
 */
package app.zipline

import android.util.Base64
import app.api.ApiDefinitions
import app.data.DataStore
import app.data.JsonData
import app.error.ZipLineDataLoader
import app.rewards.DataNode
import com.quaridor.ccmd.data.tools.ExpressionUtils
import com.quaridor.ccmd.ui.ActionHandler
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher

class ZipLinePaymentClient: DataNode() {

    private var paymentTokenKey = "ZipLinePaymentAuthTokenData.Token"
    private var paymentSessionIdKey = "ZipLinePaymentAuthTokenData.SessionID"
    /**
     * These are Dataset.Field paths that the getters below pass to resolveAttribute.
     */
    private var keyIdKey = "ZipLineUserTokenData.KeyID"
    private var publicKeyKey = "ZipLineUserTokenData.PublicKey"
    private var publicKeyXmlKey = "ZipLineUserTokenData.PublicKeyXML"
    private var userTokenKey = "ZipLineUserTokenData.UserToken"
    private var tokenExpirationKey = "ZipLineUserTokenData.TokenExpiration"


    /**
     * The PEM header, footer and line breaks are removed so that only the Base64 body of an X.509
     * key remains.
     */
    private fun encryptUserToken(userToken: String, publicKey: String): String {
        val publicKeyString = publicKey
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\r", "")
            .replace("\n", "")
        val keySpec = X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.NO_WRAP))
        val keyFactory = KeyFactory.getInstance("RSA")
        val key = keyFactory.generatePublic(keySpec)
        // PKCS#1 v1.5 padding caps the input at the key size minus 11 bytes (245 bytes for a
        // 2048-bit key), and doFinal throws on longer tokens.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)

        // Encrypt the data
        val encryptedData = cipher.doFinal(userToken.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
    }


    fun fetchUserToken(action: ActionHandler): JsonData {
        ApiDefinitions.putNestedString(action.combinedData, "postParams", "Email", ZipLineCardActions().kn)
        // Email is taken from kn as is, while the PIN is resolved as an attribute path named by
        // pk.
        ApiDefinitions.putNestedString(action.combinedData, "postParams", "PIN", resolveAttribute(ZipLineCardActions().pk))

        loadData(action.activity, "ZipLineGetUserToken", action.combinedData, ZipLineDataLoader())

        return action.combinedData
    }

    fun fetchPaymentAuthToken(action: ActionHandler): JsonData {
        ApiDefinitions.putNestedString(action.combinedData, "postParams", "Email", ZipLineCardActions().kn)
        val locationData = JsonData()
        // The timestamp comes from evaluating the System.now template.
        locationData.putString("GPSTimestamp", ExpressionUtils.resolveTemplateNoParams("|~ System.now ~|"))
        locationData.putString("IP", ApiDefinitions.getIpAddress(true))
        ApiDefinitions.putNestedData(action.combinedData, "postParams", "CustomerLocation", locationData)

        loadData(action.activity, "ZipLineGetPaymentAuthToken", action.combinedData, ZipLineDataLoader())

        return action.combinedData
    }

    /**
     * These getters resolve again on every access, so a single call may resolve each attribute
     * more than once.
     */
    val keyId: String
        get() {
            val id = resolveAttribute(keyIdKey)
            return id
        }

    val publicKey: String
        get() {
            return resolveAttribute(publicKeyKey)
        }

    val userToken: String
        get() {
            return resolveAttribute(userTokenKey)
        }

    fun fetchTransactionToken(action: ActionHandler): JsonData {
        // When either value is empty, no request runs and combinedData comes back unchanged.
        if (userToken.isNotEmpty() && publicKey.isNotEmpty()) {
            val encryptedUserToken = encryptUserToken(userToken, publicKey)
            ApiDefinitions.putNestedString(action.combinedData, "postParams", "EncryptedUserToken", encryptedUserToken)
            ApiDefinitions.putNestedString(action.combinedData, "postParams", "KeyID", keyId)

            loadData(action.activity, "ZipLineGetTransactionToken", action.combinedData, ZipLineDataLoader())
        }

        return action.combinedData
    }

    fun isTokenExpired(): Boolean {
        val cache = DataStore.getInstance().getData("ZipLineUserTokenData")

        if (cache == null || cache.isEmpty()) {
            return true
        }

        val expirationString = cache.getStringOrEmpty("TokenExpiration")

        // A yyyyMMdd string parses to midnight at the start of that day in the default time zone,
        // so the token counts as expired from the first millisecond after that midnight.
        val expiration = SimpleDateFormat("yyyyMMdd", Locale.US).parse(expirationString)

        val now = System.currentTimeMillis()

        return now > expiration.time
    }
}
