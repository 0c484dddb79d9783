/*
 * Registers with email and password on the IO dispatcher, saves the token from the reply, then
 * returns the parsed user profile.
 */
package pro.zenrobex.connectvpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody

/**
 * Регистрация по email и паролю.
 * Сохраняет токен и возвращает профиль.
 */
suspend fun Api.register(email: String, password: String): Profile = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("email", email.trim())
        .add("password", password)
        .build()
    Api.client.newCall(
        Api.reqBuilder("/app/api/register").post(form).build(),
    ).execute().use { r ->
        val j = Api.body(r)
        if (!r.isSuccessful || !j.optBoolean("ok")) {
            throw Api.apiError(r, j, "Ошибка регистрации")
        }
        // The token is stored before the user is parsed, so it stays saved even if a missing user
        // object makes getJSONObject throw.
        Api.saveToken(j)
        Api.parseUser(j.getJSONObject("user"))
    }
}
