// Stand-in for the Play services credential provider, which can't be had here. The device has
// no Google account unless a test adds one to [accounts]; then the answer is an unsigned ID
// token made from that account and the client id.
package androidx.credentials.playservices

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import signin.CredentialCallback
import signin.CredentialConsumer
import tasks.SuccessListener

class CredentialProviderPlayServicesImpl(val context: Context) {
    fun getCredential(clientId: String, onSuccess: SuccessListener, onFailure: SuccessListener) {
        val account = accounts.firstOrNull() ?: return onFailure.onResult("No Google account on this device.")
        val claims = JSONObject().put("aud", clientId).put("email", account)
        onSuccess.onResult(part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".")
    }

    private fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        val accounts = ArrayList<String>()

        fun onCredentialResult(callback: CredentialCallback, obj: Any?) = callback.onResult(obj)

        fun onCredentialError(consumer: CredentialConsumer, obj: Any?) = consumer.accept(obj)
    }
}
