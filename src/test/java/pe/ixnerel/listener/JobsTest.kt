/*
 * One test a job (shared/JOBS.md) through MainActivity as the app joins it, against the stand-in
 * server from stubs/, with the error paths they rest on.
 */
package pe.ixnerel.listener

import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.widget.CompoundButton

import androidx.work.impl.WorkManagerImpl

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.data.PendingPayment
import pe.ixnerel.listener.network.ApiClient
import pe.ixnerel.listener.service.ListenerForegroundService

import shopserver.ShopServer

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ShopServer("123456", "Bodega Rosa").start()
    private val dao get() = LocalDatabase.getInstance(app).pendingDao()
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    // Each test has a new application; the process-wide singletons start over with it
    @Before
    fun reset() {
        for ((owner, f) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", LocalDatabase::class.java to "instance"))
            owner.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    // The 5 s refresh loop of a resumed screen would outlive the test
    @After
    fun stop() {
        server.stop()
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }

    private fun paired() = screen().get().type("etServerUrl", server.url).type("etPairCode", "123456").tap("btnPair", "Vinculado a")

    private fun queue(amount: Double) = dao.insert(PendingPayment("yape", amount, null, "", 1))

    @Test
    fun j1StatusFromStoredStateAndQueue() {
        ApiClient.prefs(app).edit().putString("device_token", "t").putString("business_name", "Bodega Rosa")
            .putBoolean("listener_enabled", true).putLong("last_contact_ok", System.currentTimeMillis()).apply()
        queue(5.0)
        queue(7.0)
        val a = screen().get()
        val ids = listOf("tvBusinessBanner", "tvPairState", "tvConnectionStatus", "tvConnectionPill", "tvServiceHint", "tvNotifBadge", "tvBatteryBadge", "tvPermStatus")
        assertEquals(
            listOf("Bodega Rosa · ${Build.MODEL}", "Estado: Vinculado a Bodega Rosa", "Conexión OK · hace 0 s", "Conectado en vivo",
                "Escuchando Yape y Plin en segundo plano", "Pendiente", "Pendiente", "Notificaciones: Pendiente | Batería sin restricción: Pendiente"),
            ids.map(a::text),
        )
        assertTrue(settle { a.text("tvPendingQueue") == "Cola pendiente offline: 2 pagos" })
    }

    @Test
    fun j3PanelShowsAndHides() {
        val a = screen().get().tap("tvToggleAdvanced")
        assertEquals(true to "Ocultar servidor personalizado", a.view("etServerUrl").isShown to a.text("tvToggleAdvanced"))
        a.tap("tvToggleAdvanced")
        assertEquals(false to "Servidor personalizado (avanzado)", a.view("etServerUrl").isShown to a.text("tvToggleAdvanced"))
    }

    @Test
    fun j4j5SaveUrlThenTestConnectionAndHeartbeat() {
        val a = screen().get().type("etServerUrl", " ").tap("btnSaveUrl", "Ingresa la URL del servidor")
        assertEquals(ApiClient.DEFAULT_BASE_URL, ApiClient.getBaseUrl(app))
        assertEquals("Conexión OK · hace 0 s", a.type("etServerUrl", server.url).tap("btnSaveUrl", "Conexión OK").text("tvConnectionStatus"))
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        queue(5.0)
        val b = paired().tap("btnTestConnection", "Conexión OK y señal enviada")
        assertEquals(listOf(80, true, false, 1), listOf("battery_pct", "listener_enabled", "notification_access", "pending").map(server.heartbeats[0]::get))
        server.stop()
        assertEquals("Sin señal", b.tap("btnTestConnection", "Sin conexión: ").text("tvConnectionPill"))
    }

    @Test
    fun j6PairRefusesShortAndWrongCode() {
        screen().get().type("etServerUrl", server.url).type("etPairCode", "12345").tap("btnPair", "Ingresa el código de 6 dígitos")
            .type("etPairCode", "654321").tap("btnPair", "Error: Código de vinculación inválido")
        assertEquals(null, ApiClient.getDeviceToken(app))
        val b = paired()
        assertEquals("Bodega Rosa · ${Build.MODEL}", b.text("tvBusinessBanner"))
        assertTrue((b.view("switchListenerActive") as CompoundButton).isChecked)
        assertEquals(ListenerForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun j12j13PermissionButtonsOpenSettings() {
        val a = screen().get().tap("btnNotifPerm")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)
        val intent = shadowOf(a.tap("btnBatteryPerm")).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:pe.ixnerel.listener", intent.action to intent.dataString)
    }
}
