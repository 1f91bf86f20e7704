/*
 * The link to the shop's server, whose state is kept in one preferences file. Calls block.
 */
package pe.ixnerel.listener.network

import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import pe.ixnerel.listener.data.PendingPayment

/**
 * All state lives in the one file prefs opens, so the listener, the workers and the screen all
 * read the same pairing and status.
 */
object ApiClient {

    // The shop server's usual name on its LAN
    const val DEFAULT_BASE_URL = "http://ixnerel.local:8000"

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ixnerel_listener", Context.MODE_PRIVATE)

    /**
     * A stored URL wins; until setBaseUrl is called, the LAN default is used.
     */
    fun getBaseUrl(ctx: Context): String = prefs(ctx).getString("base_url", null) ?: DEFAULT_BASE_URL

    // Without a trailing slash, paths can be appended as they are
    fun setBaseUrl(ctx: Context, url: String) = prefs(ctx).edit().putString("base_url", url.trim().trimEnd('/')).apply()

    fun isListenerEnabled(ctx: Context) = prefs(ctx).getBoolean("listener_enabled", false)

    fun setListenerEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("listener_enabled", enabled).apply()

    fun getDeviceToken(ctx: Context): String? = prefs(ctx).getString("device_token", null)

    fun getBusinessName(ctx: Context): String? = prefs(ctx).getString("business_name", null)

    fun getLastContactOk(ctx: Context) = prefs(ctx).getLong("last_contact_ok", 0L)

    fun getLastError(ctx: Context): String? = prefs(ctx).getString("last_error", null)

    // The flag is set here because MainActivity checks its switch with the change listener muted
    fun pairDevice(ctx: Context, url: String, code: String, deviceName: String): Result<String> {
        // The URL is saved before the request, so it stays even when the code is refused.
        setBaseUrl(ctx, url)
        // mapCatching also turns a reply without device_token or business_name into a failure; on
        // success the token, name and flag are written in one edit.
        return post(ctx, "/api/devices/pair", JSONObject().put("code", code).put("device_name", deviceName)).mapCatching {
            prefs(ctx).edit().putString("device_token", it.getString("device_token"))
                .putString("business_name", it.getString("business_name")).putBoolean("listener_enabled", true).apply()
            it.getString("business_name")
        }
    }

    fun ping(ctx: Context) = post(ctx, "/api/ping", null)

    fun sendHeartbeat(ctx: Context, batteryPct: Int, enabled: Boolean, notifOk: Boolean, pending: Int): Boolean {
        val body = JSONObject().put("battery_pct", batteryPct).put("listener_enabled", enabled)
            .put("notification_access", notifOk).put("pending", pending)
        // Only whether post succeeded counts, not the reply's body; HeartbeatWorker retries on
        // false.
        return post(ctx, "/api/devices/heartbeat", body).isSuccess
    }

    fun uploadPayment(ctx: Context, p: PendingPayment): Boolean {
        // When sender is null, org.json's put leaves the key out instead of sending a JSON null.
        val body = JSONObject().put("app", p.app).put("amount", p.amount).put("sender", p.sender)
            .put("text", p.text).put("posted_at", p.postedAt)
        return post(ctx, "/api/payments", body).isSuccess
    }

    // POST, or GET without a body; the outcome is stored for the screen
    private fun post(ctx: Context, path: String, body: JSONObject?): Result<JSONObject> {
        return runCatching {
            val conn = URL(getBaseUrl(ctx) + path).openConnection() as HttpURLConnection
            // Before pairing no device_token is stored, so no Authorization header is sent.
            getDeviceToken(ctx)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Setting doOutput makes HttpURLConnection send a POST; without a body the request
                // stays a GET.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode waits for the reply; a refused or dropped connection throws
            // inside runCatching and ends up in last_error.
            val code = conn.responseCode
            // Codes of 400 and up come on errorStream, which may be null; an absent or blank body
            // parses as an empty object, so optString below finds no error.
            val json = JSONObject((if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText()?.ifBlank { null } ?: "{}")
            // Any code of 300 or more fails with the server's error text if one was given, else
            // for example "HTTP 500", which onFailure stores as last_error.
            check(code < 300) { json.optString("error").ifEmpty { "HTTP $code" } }
            json
        }.onSuccess { prefs(ctx).edit().putLong("last_contact_ok", System.currentTimeMillis()).remove("last_error").apply() }
            .onFailure { prefs(ctx).edit().putString("last_error", it.message ?: it.toString()).apply() }
    }
}
