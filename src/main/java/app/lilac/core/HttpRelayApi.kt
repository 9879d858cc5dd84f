/*
 * Implements RelayApi over plain HTTP. Each call builds its URL from the relay base with trailing
 * slashes trimmed, then runs it through the private http helper on the IO dispatcher. It then
 * requires one exact status code, and check throws IllegalStateException with that code and the
 * body on any other. Because the match is exact, createBox rejects a 200 and the other calls
 * reject a 201 or 204. Deposit and ack both POST to the same box path and differ only in their
 * body: raw blob bytes versus a JSON object of token and ids.
 */
package app.lilac.core

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HttpRelayApi : RelayApi {
    override suspend fun createBox(relayUrl: String): BoxCredentials {
        val (code, body) = http("POST", "${relayUrl.trimEnd('/')}/box")
        check(code == 201) { "createBox failed: HTTP $code $body" }
        val json = JSONObject(body)
        return BoxCredentials(
            relayUrl.trimEnd('/'),
            json.getString("box"),
            json.getString("token"),
        )
    }

    override suspend fun deposit(relayUrl: String, box: String, blob: ByteArray) {
        val (code, body) = http("POST", "${relayUrl.trimEnd('/')}/box/$box", blob)
        check(code == 200) { "deposit failed: HTTP $code $body" }
    }

    override suspend fun collect(
        relayUrl: String,
        box: String,
        token: String,
    ): List<RelayMessage> {
        val (code, body) =
            http("GET", "${relayUrl.trimEnd('/')}/box/$box?token=$token")
        check(code == 200) { "collect failed: HTTP $code $body" }
        val arr = JSONObject(body).getJSONArray("messages")
        // Each array element becomes one RelayMessage, with data decoded as NO_WRAP base64; a
        // missing id or data field throws JSONException.
        return (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            RelayMessage(m.getString("id"), Base64.decode(m.getString("data"), Base64.NO_WRAP))
        }
    }

    override suspend fun ack(relayUrl: String, box: String, token: String, ids: List<String>) {
        val payload = JSONObject().put("token", token).put("ids", JSONArray(ids)).toString()
        val (code, body) = http(
            "POST", "${relayUrl.trimEnd('/')}/box/$box",
            payload.toByteArray(Charsets.UTF_8),
        )
        check(code == 200) { "ack failed: HTTP $code $body" }
    }

    /** Returns (status, body text). A non-2xx response is returned, not thrown. */
    private suspend fun http(method: String, url: String, body: ByteArray? = null): Pair<Int, String> = withContext(
        Dispatchers.IO,
    ) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Statuses of 400 and up are read from errorStream, which may be null, so text falls
            // back to empty.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            Pair(code, text)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect()
        }
    }
}
