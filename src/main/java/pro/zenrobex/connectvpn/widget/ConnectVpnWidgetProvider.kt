/*
 * Receives app-widget broadcasts, calls Session.ensureInit before each updater call, then forwards
 * the work to ConnectVpnWidgetUpdater. Enable, update and the custom refresh action redraw every
 * widget and ask for a ping refresh. Disable, package replacement and locale change redraw without
 * one, and the toggle action goes to handleToggle.
 */
package pro.zenrobex.connectvpn.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import pro.zenrobex.connectvpn.data.Session

class ConnectVpnWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Custom actions are matched only in onReceive's when, so these strings must equal the
         * actions of intents sent here.
         */
        const val ACTION_REFRESH = "pro.zenrobex.connectvpn.widget.ACTION_REFRESH"
        const val ACTION_TOGGLE = "pro.zenrobex.connectvpn.widget.ACTION_TOGGLE"
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Session.ensureInit(context)
        ConnectVpnWidgetUpdater.updateAll(context, refreshPing = true)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Session.ensureInit(context)
        ConnectVpnWidgetUpdater.updateAll(context, refreshPing = false)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Session.ensureInit(context)
        ConnectVpnWidgetUpdater.updateAll(context, refreshPing = true)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // super dispatches standard widget broadcasts to onUpdate, onEnabled and onDisabled, so
        // the when below handles only the other actions.
        super.onReceive(context, intent)
        Session.ensureInit(context)
        // A null intent or an unlisted action matches no branch and does nothing beyond super.
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_LOCALE_CHANGED -> ConnectVpnWidgetUpdater.updateAll(context, refreshPing = false)
            ACTION_REFRESH -> ConnectVpnWidgetUpdater.updateAll(context, refreshPing = true)
            ACTION_TOGGLE -> ConnectVpnWidgetUpdater.handleToggle(context)
        }
    }
}
