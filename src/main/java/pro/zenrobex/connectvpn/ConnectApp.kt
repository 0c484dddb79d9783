/*
 * Application subclass that, at process start, publishes itself as a global instance, then
 * initializes Session and applies the saved language.
 */
package pro.zenrobex.connectvpn

import android.app.Application
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.LanguageManager

class ConnectApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below so they can already read instance; reading it before
        // onCreate throws, since it is lateinit.
        instance = this
        Session.init(this)
        LanguageManager.applySaved()
    }

    companion object {
        lateinit var instance: ConnectApp
            private set
    }
}
