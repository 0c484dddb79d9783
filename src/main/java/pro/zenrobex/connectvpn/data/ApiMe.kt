/*
 * Fetches the current user by GET on the IO dispatcher and returns the parsed profile.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── me ────────────────────────────────────────────────────────────────────
internal suspend fun Api.me(): Profile = withContext(Dispatchers.IO) {
    client.newCall(reqBuilder("/app/api/me").get().build()).execute().use { resp ->
        val root = body(resp)
        // A non-2xx status and a missing or false ok field both count as failure.
        if (!resp.isSuccessful || !root.optBoolean("ok")) {
            throw apiError(resp, root, "Не авторизован")
        }
        parseUser(root.getJSONObject("user"))
    }
}
