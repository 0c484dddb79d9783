package pro.zenrobex.connectvpn.data

/** Ошибка API с кодом HTTP и необязательным кодом ошибки. */
class ApiException(
    message: String,
    val httpCode: Int = 0,
    val errorCode: String? = null,
) : Exception(message)
