/*
 * Supplies the device id kept by Session and a printable device name built from Build fields.
 * generateId prefers ANDROID_ID with an "aid-" prefix and otherwise uses a random UUID. The two
 * checks tell these forms apart.
 */
package pro.zenrobex.connectvpn.data

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.util.UUID

/** Идентификатор и имя устройства. */
object DeviceIdentity {

    fun id(): String = Session.deviceId()

    fun name(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val composed = when {
            model.isBlank() -> manufacturer
            manufacturer.isBlank() -> model
            // For example, manufacturer "Google" and model "Google Pixel" give "Google Pixel"
            // rather than repeating the brand.
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }
        val safe = composed.replace(Regex("[^\\x20-\\x7E]"), "").trim()
        return safe.ifBlank { "Android" }.take(120)
    }

    internal fun generateId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()
        if (androidId.isNotEmpty() && androidId.lowercase() !in brokenAndroidIds) {
            return "aid-$androidId"
        }
        return UUID.randomUUID().toString()
    }

    private val brokenAndroidIds = setOf(
        "9774d56d682e549c",
    )

    internal fun isStableId(id: String): Boolean = id.startsWith("aid-")

    /**
     * A random UUID has four dashes, so it counts as ephemeral, while "aid-" ids never do.
     */
    internal fun isEphemeralInstallId(id: String): Boolean =
        !isStableId(id) && id.count { it == '-' } >= 4
}
