/*
 * Ends the session with an empty POST and swallows any failure, so callers never see an error.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

// ── logout ────────────────────────────────────────────────────────────────
internal suspend fun Api.logout() {
    // Failures are ignored: logout is best effort
    withContext<Unit>(Dispatchers.IO) {
        runCatching {
            // The response is closed unread, and if execute throws there is nothing to close.
            client.newCall(
                reqBuilder("/app/api/logout")
                    .post(FormBody.Builder().build())
                    .build(),
            ).execute().close()
        }
    }
}
