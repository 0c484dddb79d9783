/*
 * Tests connecting from Home through ConnectVpnService and the core engine, as well as the config
 * builder and link resolution. reset puts the controller, the engine and the tunnel builder back
 * to a disconnected state before each test, because they are reached without an instance and so
 * their state outlives a test. A connect is driven by hand: the activity asks for a service start,
 * and runStartedService takes that intent off the app and delivers it. Checks read the engine's
 * running config through vnext, and read the tunnel's addresses, routes, DNS and excluded apps
 * from the shadow builder.
 */
package pro.zenrobex.connectvpn

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.ui.HomeActivity
import pro.zenrobex.connectvpn.ui.RenewActivity
import pro.zenrobex.connectvpn.vpn.ConnectVpnService
import pro.zenrobex.connectvpn.vpn.VpnController
import pro.zenrobex.connectvpn.vpn.VpnState
import pro.zenrobex.connectvpn.vpn.XrayCore
import pro.zenrobex.connectvpn.widget.ConnectVpnWidgetProvider
import stubs.engine.CoreEngine
import stubs.tun.ShadowTunBuilder

/** Job 8: connect / disconnect from Home through the VPN service and the core. */
class ConnectTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        VpnController.setState(VpnState.DISCONNECTED)
        CoreEngine.stop()
        ShadowTunBuilder.established = null
    }

    /**
     * Follows the running config to the first outbound's first vnext server. It throws when the
     * engine is not running, because running is non-null-asserted.
     */
    private fun vnext() = CoreEngine.running!!.getJSONArray("outbounds").getJSONObject(0)
        .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)

    /**
     * The link's host, port and user info must equal the vnext address, the port and the first
     * user's id, which shows that the engine runs the config built from that link.
     */
    private fun assertEngineRuns(link: String) {
        val uri = Uri.parse(link)
        val server = vnext()
        assertEquals(uri.host, server.getString("address"))
        assertEquals(uri.port, server.getInt("port"))
        assertEquals(uri.userInfo, server.getJSONArray("users").getJSONObject(0).getString("id"))
    }

    /** Runs the service for the next intent the app started (one instance, as on a device). */
    private var service: org.robolectric.android.controller.ServiceController<ConnectVpnService>? = null
    /**
     * Checks the action of the next service intent the app started. The first call creates the
     * service and later calls reuse it, so every command reaches the same instance and any
     * stopping state carries over between commands.
     */
    private fun runStartedService(action: String) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        service = (service ?: Robolectric.buildService(ConnectVpnService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    @Test
    fun connectsTheChosenLocationAndDisconnects() {
        signedIn()
        // Only one of the two saved packages is installed, and the tunnel below excludes just that
        // one plus the app itself, so a saved package that is not installed is left out.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.bank" })
        Session.setExcludedApps(setOf("com.example.bank", "com.example.gone"))
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = awm.createWidget(ConnectVpnWidgetProvider::class.java, R.layout.widget_connectvpn)
        val home = launch(HomeActivity::class.java)
        val list = home.findViewById<ViewGroup>(R.id.locations_list)
        // Three location rows come from the server. Clicking index 1 stores its link as the
        // selected sub link, which must name Netherlands.
        waitUntil { list.childCount == 3 }
        list.getChildAt(1).performClick()
        val chosen = Session.selectedSubLink!!
        assertTrue(chosen.contains("Netherlands"))

        // A non-null prepare result means VPN consent is needed, so Home starts the consent intent
        // for a result before any service start.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        home.click(R.id.connect_btn)
        val consent = shadowOf(home).let { s -> var i: Intent? = null; waitUntil { s.nextStartedActivityForResult?.also { i = it.intent } != null }; i!! }
        // Answering RESULT_OK lets Home go on and request the connect service start.
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null)
        runStartedService(ConnectVpnService.ACTION_CONNECT)
        waitUntil { VpnController.state.value == VpnState.CONNECTED }
        assertEngineRuns(chosen)
        val tunnel = ShadowTunBuilder.established!!
        assertEquals(listOf("10.10.0.2/32", "fd00:1:1:1::1/128"), tunnel.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tunnel.routes)
        assertEquals(listOf("1.1.1.1"), tunnel.dnsServers)
        // The app's own package is excluded along with the installed package.
        assertEquals(setOf(app.packageName, "com.example.bank"), tunnel.excludedApps)
        val status = home.findViewById<TextView>(R.id.status)
        assertEquals(home.getString(R.string.connected), status.text.toString())
        // Once connected, the widget's ping text turns into a value ending in ms, updated without
        // any action from the test.
        waitUntil { awm.getViewFor(widgetId).findViewById<TextView>(R.id.widget_ping).text.endsWith("ms") }
        assertTrue(awm.getViewFor(widgetId).findViewById<TextView>(R.id.widget_location).text.contains("Netherlands"))

        // A connect that comes while the core is still stopping runs once it has stopped.
        home.click(R.id.connect_btn)
        // Pressing connect while connected asks for a disconnect.
        runStartedService(ConnectVpnService.ACTION_DISCONNECT)
        // start is called right after the disconnect command is delivered, before the core has
        // stopped, and the test then waits until the engine is running again.
        VpnController.start(app)
        runStartedService(ConnectVpnService.ACTION_CONNECT)
        waitUntil { VpnController.state.value == VpnState.CONNECTED && CoreEngine.running != null }

        // After the subscription has run out, the tunnel can still be stopped.
        server.accounts.getValue("user@example.com").expiryMs = System.currentTimeMillis() - 1
        // The account's expiry is now in the past, so the refresh makes Home show the buy button.
        home.click(R.id.refresh_btn)
        waitUntil { home.shown(R.id.buy_btn) }
        // Even with the subscription expired, pressing connect while connected issues a disconnect
        // command.
        home.click(R.id.connect_btn)
        runStartedService(ConnectVpnService.ACTION_DISCONNECT)
        waitUntil { CoreEngine.running == null && VpnController.state.value == VpnState.DISCONNECTED }
        assertEquals(home.getString(R.string.tap_to_connect), status.text.toString())
        // The widget's ping text returns to its not-connected text after the disconnect.
        waitUntil { awm.getViewFor(widgetId).findViewById<TextView>(R.id.widget_ping).text.toString() == "Пинг: нет подключения" }
    }

    @Test
    fun withoutSubscriptionOrWithABadLinkNothingConnects() {
        signedIn(verified = false) // no trial, no subscription
        val home = launch(HomeActivity::class.java)
        // Without a subscription, connect shows a toast and opens RenewActivity, and no service
        // start is asked for.
        home.click(R.id.connect_btn)
        waitForToast(home.getString(R.string.no_subscription))
        assertEquals(RenewActivity::class.java.name, nextStarted(home).component?.className)
        assertNull(shadowOf(app).nextStartedService)

        // A link the core can't take: the tunnel comes up, the core refuses, the service disconnects.
        Session.selectedSubLink = "vless://h.example:443#NoUser"
        // Calling start directly asks for the service with the link set above.
        VpnController.start(app)
        runStartedService(ConnectVpnService.ACTION_CONNECT)
        // The tunnel is established first, then the state falls back to disconnected when the core
        // refuses the link.
        waitUntil { ShadowTunBuilder.established != null && VpnController.state.value == VpnState.DISCONNECTED }
        assertNull(CoreEngine.running)
        assertFalse(Session.vpnConnected)
    }

    @Test
    fun coreConfigRules() {
        val id = "0b5a1c8e-1111-2222-3333-444455556666"
        // stream builds a config for one id, host and port 8443 with the given query, and returns
        // the first outbound's streamSettings.
        fun stream(q: String) = XrayCore.buildConfig("vless://$id@h.example:8443?$q", 7)
            .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        val tls = stream("security=tls&fp=chrome").getJSONObject("tlsSettings")
        // With TLS and no sni parameter, serverName falls back to the link's host, h.example.
        assertEquals("h.example", tls.getString("serverName"))
        assertEquals("chrome", tls.getString("fingerprint"))
        // For reality, serverName comes from sni, publicKey from pbk and shortId from sid.
        val reality = stream("security=reality&sni=cdn.example&pbk=KEY&sid=ab").getJSONObject("realitySettings")
        assertEquals(listOf("cdn.example", "KEY", "ab"), listOf("serverName", "publicKey", "shortId").map(reality::getString))
        assertEquals("/ray", stream("type=ws&path=/ray&host=w.example").getJSONObject("wsSettings").getString("path"))
        assertEquals("svc", stream("type=grpc&serviceName=svc").getJSONObject("grpcSettings").getString("serviceName"))
        // A link without a port gets port 443.
        assertEquals(443, XrayCore.buildConfig("vless://$id@h.example", 7).getJSONArray("outbounds")
            .getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        // Three links are each rejected by buildConfig with IllegalArgumentException: one with no
        // user id, one with an empty host and one with the vmess scheme. start returns false for
        // each of them instead of throwing.
        for (bad in listOf("vless://h.example:443", "vless://$id@:443", "vmess://$id@h.example:443")) {
            assertThrows(bad, IllegalArgumentException::class.java) { XrayCore.buildConfig(bad, 7) }
            assertTrue(bad, !XrayCore.start(bad, 7))
        }
    }

    @Test
    fun subscriptionLinksResolveToTheFirstVlessLine() {
        signedIn()
        val acc = server.accounts.getValue("user@example.com")
        val sub = server.subscriptionUrl(acc)
        val plain = "vless://id@h.example:443?type=tcp#X"
        runBlocking {
            // A link that is already a vless line is returned unchanged.
            assertEquals(plain, VpnController.resolveVlessLink(plain, "vless"))
            // A sub link is fetched from the server, and the first vless line of its body is
            // returned.
            assertEquals(server.vlessLinks(acc).first(), VpnController.resolveVlessLink(sub, "sub"))
            // A "sub" link is fetched whatever its form; any other type must be an http(s) URL.
            val upper = sub.replaceFirst("http", "HTTP")
            assertEquals(server.vlessLinks(acc).first(), VpnController.resolveVlessLink(upper, "sub"))
            // With type raw, the uppercase HTTP scheme does not count as an http(s) URL, so
            // nothing resolves.
            assertNull(VpnController.resolveVlessLink(upper, "raw"))
        }
        // With no location chosen, the service connects through the subscription URL.
        Session.subLink = sub
        // With selectedSubLink null, the service resolves Session.subLink, and the engine ends up
        // running the subscription's first vless line.
        Session.selectedSubLink = null
        VpnController.start(app)
        runStartedService(ConnectVpnService.ACTION_CONNECT)
        waitUntil { VpnController.state.value == VpnState.CONNECTED }
        assertEngineRuns(server.vlessLinks(acc).first())
    }
}
