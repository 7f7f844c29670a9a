package garrivel.co.id.garrivel.networks

import com.sidhiartha.libs.apps.logIfDebug
import com.sidhiartha.libs.networks.APIMethod
import com.sidhiartha.libs.networks.BaseAPI
import garrivel.co.id.garrivel.constants.BaseUrl
import garrivel.co.id.garrivel.constants.ConsumerKey
import org.json.JSONObject

/**
 * Describes the device-token registration request for BaseAPI to send. It is a POST to BaseUrl
 * plus pnfw/register/ with empty headers, and the parameter map is serialized as the JSON body.
 * All parameter values are fixed when the instance is constructed. A private helper builds the
 * parameters as an ordered query string for a signature value.
 */
class NotificationAPI(token: String) : BaseAPI() {

    private val headers = emptyMap<String, String>()

    /**
     * The timestamp is taken once at construction and converted to whole seconds, so 5999 ms gives
     * "5". A long-lived instance keeps sending that first value.
     */
    private val beforeSignatureParams = mapOf<String, String>("oauth_consumer_key" to ConsumerKey,  "oauth_signature_method" to "HMAC-SHA1", "oauth_timestamp" to "${System.currentTimeMillis() / 1000}", "os" to "Android", "token" to token)

    private val basePath = BaseUrl

    private val path = "pnfw/register/"

    private val method = APIMethod.POST

    override fun getHeaders(): Map<String, String> {
        return headers
    }

    override fun getBasePath(): String {
        return basePath
    }

    override fun getPath(): String {
        return path
    }

    override fun getParams(): String {
        return JSONObject(beforeSignatureParams).toString()
    }

    override fun getMethod(): APIMethod {
        return method
    }

    private fun generateSignature(): String {
        var signature = ""

        val value = "${getBasePath()}${getPath()}?${getOrderedParamsInString()}"

        logIfDebug("value $value")

        logIfDebug("signature $signature")

        return signature
    }

    private fun getOrderedParamsInString(): String {
        // Keys are written in alphabetical order. oauth_nonce is not in the map, so its lookup
        // returns an empty value.
        return "oauth_consumer_key=${getParamsValueForKey("oauth_consumer_key")}&oauth_nonce=${getParamsValueForKey("oauth_nonce")}&oauth_signature_method=${getParamsValueForKey("oauth_signature_method")}&oauth_timestamp=${getParamsValueForKey("oauth_timestamp")}&os=${getParamsValueForKey("os")}&token=${getParamsValueForKey("token")}"
    }

    /**
     * Linear scan of the map. A missing key yields an empty string, never null.
     */
    private fun getParamsValueForKey(searchKey: String): String {
        for ((key, value) in beforeSignatureParams) {
            if (key == searchKey) {
                return value
            }
        }

        return ""
    }
}
