/*
 * What a user does with the app, through MainActivity, against stubs/ShopServer.
 */
package pe.ixnerel.listener

import android.app.Notification
import android.app.NotificationManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatDelegate
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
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

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.data.PendingPayment
import pe.ixnerel.listener.network.ApiClient
import pe.ixnerel.listener.service.IxnerelNotificationListener
import pe.ixnerel.listener.service.ListenerForegroundService
import pe.ixnerel.listener.worker.HeartbeatWorker

import shopserver.ShopServer

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ShopServer("123456", "Bodega Rosa").start()
    /**
     * A getter rather than a stored value, so it always reaches the database that reset() made
     * fresh for this test.
     */
    private val dao get() = LocalDatabase.getInstance(app).pendingDao()

    // Each test has a new application; the process-wide singletons start over with it
    @Before
    fun reset() {
        // Clearing these static fields by reflection makes the next getInstance build WorkManager
        // and the database again against this test's application.
        for ((owner, f) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", LocalDatabase::class.java to "instance"))
            owner.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        // NotificationManagerCompat caches the listeners until the setting changes
        listeners("")
    }

    @After
    fun stop() = server.stop()

    /**
     * Writes the secure setting that lists enabled listeners: an empty string means none, and a
     * package/class entry grants this app access.
     */
    private fun listeners(value: String) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", value)

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Pairs through the screen and waits for a toast starting with "Vinculado a"; 123456 is the
     * server's code.
     */
    private fun paired() = screen().get().type("etServerUrl", server.url).type("etPairCode", "123456").tap("btnPair", "Vinculado a")

    /**
     * Rows with empty text and postedAt 1; only the amount matters to the tests.
     */
    private fun queue(amount: Double) = dao.insert(PendingPayment("yape", amount, null, "", 1))

    @Test
    fun statusFromStoredStateAndQueue() {
        // Pairing also stores last_contact_ok, which is why the status reads "hace 0 s".
        ApiClient.pairDevice(app, server.url, "123456", "caja")
        queue(5.0)
        queue(7.0)
        val a = screen().get()
        val ids = listOf("tvBusinessBanner", "tvPairState", "tvConnectionStatus", "tvConnectionPill", "tvServiceHint", "tvNotifBadge", "tvBatteryBadge", "tvPermStatus")
        assertEquals(
            listOf("Bodega Rosa · ${Build.MODEL}", "Estado: Vinculado a Bodega Rosa", "Conexión OK · hace 0 s", "Conectado en vivo",
                "Escuchando Yape y Plin en segundo plano", "Pendiente", "Pendiente", "Notificaciones: Pendiente | Batería sin restricción: Pendiente"),
            ids.map(a::text),
        )
        // Polled with settle until it reads 2, one for each row queued above.
        assertTrue(settle { a.text("tvPendingQueue") == "Cola pendiente offline: 2 pagos" })
        // Granting notification access and the battery exemption, then building a new screen,
        // changes both badges from Pendiente.
        listeners("${app.packageName}/${IxnerelNotificationListener::class.java.name}")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf("Activo", "Sin restricción"), listOf("tvNotifBadge", "tvBatteryBadge").map(screen().get()::text))
    }

    // Light at first, so the first tap stores "dark"
    @Test
    fun themeButtonStoresRecreatesAndIsKept() {
        val screen = screen()
        val first = screen.get().tap("btnThemeToggle")
        // The tap recreates the activity; once the main looper has run, the controller's get()
        // returns the new instance.
        assertTrue(settle { screen.get() !== first })
        assertEquals("dark" to AppCompatDelegate.MODE_NIGHT_YES, ApiClient.prefs(app).getString("ixnerel_android_theme", null) to AppCompatDelegate.getDefaultNightMode())
        // Resetting the night mode and opening a screen again shows that the stored dark choice is
        // applied again on start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        screen()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun panelThenSaveUrlAndTestConnection() {
        val a = screen().get().tap("tvToggleAdvanced")
        assertEquals(true to "Ocultar servidor personalizado", a.view("etServerUrl").isShown to a.text("tvToggleAdvanced"))
        // A blank URL is refused with a toast, and the stored base URL stays at the default.
        a.type("etServerUrl", " ").tap("btnSaveUrl", "Ingresa la URL del servidor")
        assertEquals(ApiClient.DEFAULT_BASE_URL, ApiClient.getBaseUrl(app))
        // Saving a valid URL also tests it; the successful ping sets last_contact_ok, giving "hace
        // 0 s".
        assertEquals("Conexión OK · hace 0 s", a.type("etServerUrl", server.url).tap("btnSaveUrl", "Conexión OK").text("tvConnectionStatus"))
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        queue(5.0)
        val b = paired().tap("btnTestConnection", "Conexión OK y señal enviada")
        // The heartbeat carries 80 from the shadowed battery, the flag that pairing set, no
        // notification access, and the one queued row.
        assertEquals(listOf(80, true, false, 1), listOf("battery_pct", "listener_enabled", "notification_access", "pending").map(server.heartbeats[0]::get))
        server.stop()
        // With the server stopped, the connection test fails and the pill shows "Sin señal".
        assertEquals("Sin señal", b.tap("btnTestConnection", "Sin conexión: ").text("tvConnectionPill"))
        assertEquals(false to "Servidor personalizado (avanzado)", a.tap("tvToggleAdvanced").view("etServerUrl").isShown to a.text("tvToggleAdvanced"))
    }

    @Test
    fun pairRefusesShortAndWrongCode() {
        // The screen refuses five digits before any request is made; the wrong six-digit code
        // reaches the server, and its 403 error text is shown.
        screen().get().type("etServerUrl", server.url).type("etPairCode", "12345").tap("btnPair", "Ingresa el código de 6 dígitos")
            .type("etPairCode", "654321").tap("btnPair", "Error: Código de vinculación inválido")
        val b = paired()
        // Pairing turns the listener on, so the switch is checked and the foreground service is
        // started.
        assertTrue((b.view("switchListenerActive") as CompoundButton).isChecked)
        assertEquals(ListenerForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    // Paired and off; while the server is down, rows stay
    @Test
    fun syncNowAndSwitchOnUploadTheQueue() {
        ApiClient.pairDevice(app, server.url, "123456", "caja")
        ApiClient.setListenerEnabled(app, false)
        queue(12.5)
        queue(3.0)
        val a = screen().get().tap("btnSyncNow", "Sincronización encolada")
        // Uploaded in queue order, 12.5 before 3.0.
        assertTrue(settle { dao.countUnsynced() == 0 && server.payments.map { it.getDouble("amount") } == listOf(12.5, 3.0) })
        queue(1.0)
        a.tap("switchListenerActive", "Lector activado")
        assertEquals(true to ListenerForegroundService::class.java.name, ApiClient.isListenerEnabled(app) to shadowOf(app).nextStartedService.component?.className)
        // The 1.0 row, queued after the first sync, reaches the server once the switch is on,
        // which makes three payments.
        assertTrue(settle { server.payments.size == 3 })
        // Runs the service's start command directly to read the notification it put in the
        // foreground.
        val n = shadowOf(Robolectric.buildService(ListenerForegroundService::class.java).create().startCommand(0, 1).get()).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId)
        assertEquals(listOf(true, "Lector de pagos activo", true), listOf(n.flags and Notification.FLAG_ONGOING_EVENT != 0, n.extras.getString(Notification.EXTRA_TITLE), channel != null))
        a.tap("switchListenerActive", "Lector pausado")
        assertEquals(listOf(false, ListenerForegroundService::class.java.name, "Lector pausado"),
            listOf(ApiClient.isListenerEnabled(app), shadowOf(app).nextStoppedService.component?.className, a.text("tvConnectionPill")))
        // With the server down the sync fails, last_error is set, and the 2.0 row stays unsynced.
        server.stop()
        queue(2.0)
        a.tap("btnSyncNow")
        assertTrue(settle { ApiClient.getLastError(app) != null })
        assertEquals(1, dao.countUnsynced())
    }

    @Test
    fun capturesYapeAndPlinPaymentsOnlyWhileOn() {
        val yape = "Juan Pérez te envió S/ 25.50"
        val plin = "Plin: recibiste S/ 1,200.00 de Ana Ruiz"
        // A Yape payment, the same text from another app, an outgoing Yape payment, and a Plin
        // payment from a bank.
        val posts = listOf("com.bcp.innovacxion.yapeapp" to yape, "com.whatsapp" to yape, "com.bcp.innovacxion.yapeapp" to "Yapeaste S/ 10.00", "pe.com.interbank.mobilebanking" to plin)
        val listener = Robolectric.buildService(IxnerelNotificationListener::class.java).create().get()
        // Each post runs once with the listener off and once with it on; only the second pass may
        // queue rows.
        for (on in listOf(false, true)) {
            ApiClient.setListenerEnabled(app, on)
            for ((pkg, text) in posts) listener.onNotificationPosted(
                StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification.Builder(app, "x").setContentText(text).build(), Process.myUserHandle(), null, 7))
        }
        // Only two rows result, with ids 1 and 2 and postTime 7, and their senders are parsed from
        // either side of the amount.
        assertEquals(listOf(PendingPayment("yape", 25.5, "Juan Pérez", yape, 7, 1), PendingPayment("plin", 1200.0, "Ana Ruiz", plin, 7, 2)), dao.unsynced())
    }

    // A retry puts the work back in the queue after its first attempt
    private fun heartbeat(): State {
        val work = OneTimeWorkRequestBuilder<HeartbeatWorker>().build().also { WorkManager.getInstance(app).enqueue(it) }
        val info = { WorkManager.getInstance(app).getWorkInfoById(work.id).get() }
        // Waits until the worker has run at least once and left RUNNING; the state it then reports
        // is SUCCEEDED or, after a retry, ENQUEUED.
        settle { info().runAttemptCount > 0 && info().state != State.RUNNING }
        return info().state
    }

    @Test
    fun heartbeatScheduledOnceAndSentWhenPaired() {
        // The unique work's single id; getting the same id after a second screen shows that the
        // schedule is kept rather than replaced.
        val scheduled = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ixnerel_heartbeat").get().single().id }
        screen()
        val first = scheduled()
        // Unpaired, the worker succeeds without sending anything.
        assertEquals(State.SUCCEEDED, heartbeat())
        paired()
        assertEquals(listOf(first, State.SUCCEEDED, 1), listOf(scheduled(), heartbeat(), server.heartbeats.size))
        server.stop()
        // A refused heartbeat asks for a retry, which leaves the work ENQUEUED.
        assertEquals(State.ENQUEUED, heartbeat())
    }

    @Test
    fun permissionButtonsOpenSettings() {
        val a = screen().get().tap("btnNotifPerm")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)
        val intent = shadowOf(a.tap("btnBatteryPerm")).nextStartedActivity
        // The battery request names this package in a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:pe.ixnerel.listener", intent.action to intent.dataString)
    }
}
