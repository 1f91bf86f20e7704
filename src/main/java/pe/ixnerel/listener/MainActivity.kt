/*
 * Drives the app's single setup and status screen. It loads the saved server URL and listener flag
 * into the views, pairs the device with a six-digit code, and starts or pauses the foreground
 * listener service. It also queues sync work and opens the notification-access and
 * battery-exemption settings. State is kept through ApiClient preferences rather than in the
 * activity, so each handler writes there first and then calls refreshStatus to redraw the banners,
 * pills and pending count from the stored values. Network and database calls run on Dispatchers.IO
 * inside lifecycleScope, and their results are applied back on the main thread.
 */
package pe.ixnerel.listener

import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.network.ApiClient
import pe.ixnerel.listener.service.IxnerelNotificationListener
import pe.ixnerel.listener.service.ListenerForegroundService
import pe.ixnerel.listener.util.DeviceStatus
import pe.ixnerel.listener.worker.HeartbeatWorker
import pe.ixnerel.listener.worker.SyncWorker

class MainActivity : AppCompatActivity() {

    /**
     * These view references are bound in onCreate after setContentView; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var etServerUrl: EditText
    private lateinit var etPairCode: EditText
    private lateinit var layoutAdvancedServer: LinearLayout
    private lateinit var tvToggleAdvanced: TextView

    private lateinit var tvBusinessBanner: TextView
    private lateinit var tvConnectionPill: TextView
    private lateinit var tvPairState: TextView
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvServiceHint: TextView

    private lateinit var tvNotifBadge: TextView
    private lateinit var tvBatteryBadge: TextView
    private lateinit var tvPermStatus: TextView
    private lateinit var tvPendingQueue: TextView

    private lateinit var switchListener: SwitchMaterial

    // Set while the switch is changed from code so the change listener ignores it
    private var suppressSwitchCallback = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored night mode is applied before super.onCreate so the first layout inflation
        // already uses it instead of inflating once and then switching.
        applySavedTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etServerUrl = findViewById(R.id.etServerUrl)
        etPairCode = findViewById(R.id.etPairCode)
        layoutAdvancedServer = findViewById(R.id.layoutAdvancedServer)
        tvToggleAdvanced = findViewById(R.id.tvToggleAdvanced)

        tvBusinessBanner = findViewById(R.id.tvBusinessBanner)
        tvConnectionPill = findViewById(R.id.tvConnectionPill)
        tvPairState = findViewById(R.id.tvPairState)
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus)
        tvServiceHint = findViewById(R.id.tvServiceHint)

        tvNotifBadge = findViewById(R.id.tvNotifBadge)
        tvBatteryBadge = findViewById(R.id.tvBatteryBadge)
        tvPermStatus = findViewById(R.id.tvPermStatus)
        tvPendingQueue = findViewById(R.id.tvPendingQueue)

        switchListener = findViewById(R.id.switchListenerActive)

        etServerUrl.setText(ApiClient.getBaseUrl(this))
        suppressSwitchCallback = true
        switchListener.isChecked = ApiClient.isListenerEnabled(this)
        suppressSwitchCallback = false

        findViewById<ImageButton>(R.id.btnThemeToggle).setOnClickListener {
            toggleTheme()
        }

        tvToggleAdvanced.setOnClickListener {
            // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the click
            // shows the panel.
            val show = layoutAdvancedServer.visibility != View.VISIBLE
            layoutAdvancedServer.visibility = if (show) View.VISIBLE else View.GONE
            tvToggleAdvanced.text = if (show) {
                "Ocultar servidor personalizado"
            } else {
                "Servidor personalizado (avanzado)"
            }
        }

        findViewById<Button>(R.id.btnSaveUrl).setOnClickListener {
            val url = etServerUrl.text.toString().trim()
            // A blank URL is rejected before anything is stored, so the saved base URL is never
            // overwritten with an empty value.
            if (url.isEmpty()) {
                Toast.makeText(this, "Ingresa la URL del servidor", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The URL is saved before the test so that ping and the heartbeat inside
            // testServerConnection use the new address.
            ApiClient.setBaseUrl(this, url)
            Toast.makeText(this, "URL guardada. Probando conexión...", Toast.LENGTH_SHORT).show()
            testServerConnection()
        }

        findViewById<Button>(R.id.btnTestConnection).setOnClickListener {
            // The typed URL is only applied while the advanced panel is open, and an empty field
            // is skipped, so hidden or cleared text never replaces the saved URL.
            if (layoutAdvancedServer.visibility == View.VISIBLE) {
                val url = etServerUrl.text.toString().trim()
                if (url.isNotEmpty()) ApiClient.setBaseUrl(this, url)
            }
            testServerConnection()
        }

        findViewById<Button>(R.id.btnPair).setOnClickListener {
            // A blank field falls back to the saved base URL, so pairing works without opening the
            // advanced panel.
            val url = etServerUrl.text.toString().trim().ifEmpty { ApiClient.getBaseUrl(this) }
            val code = etPairCode.text.toString()
            // Only the length is checked; the six characters are passed to pairDevice as typed.
            if (code.length != 6) {
                Toast.makeText(this, "Ingresa el código de 6 dígitos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val res = withContext(Dispatchers.IO) {
                    // The pairing call runs on the IO dispatcher and returns a Result whose
                    // success value is the business name shown in the toast.
                    ApiClient.pairDevice(this@MainActivity, url, code, Build.MODEL ?: "Android Caja")
                }
                res.onSuccess { business ->
                    Toast.makeText(this@MainActivity, "Vinculado a $business", Toast.LENGTH_LONG).show()
                    // The flag mutes the change listener, so checking the switch here does not
                    // repeat the listener's toast, rebind and sync enqueue; services are started
                    // explicitly just below.
                    suppressSwitchCallback = true
                    switchListener.isChecked = true
                    suppressSwitchCallback = false
                    startPersistentServices()
                    refreshStatus()
                }
                res.onFailure { e ->
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    refreshStatus()
                }
            }
        }

        findViewById<Button>(R.id.btnNotifPerm).setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        findViewById<Button>(R.id.btnBatteryPerm).setOnClickListener {
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }

        // The preference is written first so the service and workers started below read the new
        // flag.
        switchListener.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitchCallback) return@setOnCheckedChangeListener

            ApiClient.setListenerEnabled(this, isChecked)
            if (isChecked) {
                startPersistentServices()
                // Any exception from requestRebind is swallowed so the toggle still finishes,
                // queues a sync and refreshes the status.
                runCatching {
                    NotificationListenerService.requestRebind(
                        ComponentName(this, IxnerelNotificationListener::class.java)
                    )
                }
                WorkManager.getInstance(this).enqueue(OneTimeWorkRequestBuilder<SyncWorker>().build())
                Toast.makeText(this, "Lector activado y reconectando", Toast.LENGTH_SHORT).show()
            } else {
                // Pausing only stops the foreground service; the periodic heartbeat work stays
                // scheduled.
                stopService(Intent(this, ListenerForegroundService::class.java))
                Toast.makeText(this, "Lector pausado", Toast.LENGTH_SHORT).show()
            }
            refreshStatus()
        }

        findViewById<Button>(R.id.btnSyncNow).setOnClickListener {
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequestBuilder<SyncWorker>().build())
            Toast.makeText(this, "Sincronización encolada", Toast.LENGTH_SHORT).show()
            refreshStatus()
        }

        // Scheduling runs on every onCreate; the KEEP policy in scheduleHeartbeat leaves an
        // existing schedule as it is.
        scheduleHeartbeat()
        // Services are started at launch only when the listener is enabled and a device token
        // shows the device is paired.
        if (ApiClient.isListenerEnabled(this) && !ApiClient.getDeviceToken(this).isNullOrBlank()) {
            startPersistentServices()
        }

        // Refresh the status every 5 s while the activity is resumed
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop when the activity leaves RESUMED and restarts it
            // on the next resume, so polling stops while the screen is not in front.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    refreshStatus()
                    delay(5_000)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    private fun applySavedTheme() {
        // A missing or unrecognised value falls back to following the system setting.
        val mode = when (ApiClient.prefs(this).getString(KEY_ANDROID_THEME, "system")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun toggleTheme() {
        // The current mode is read from the applied configuration, not from the stored preference,
        // so under "system" with a dark device the first tap stores "light".
        val current = if (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            "dark"
        } else {
            "light"
        }
        val next = if (current == "dark") "light" else "dark"
        ApiClient.prefs(this).edit().putString(KEY_ANDROID_THEME, next).apply()
        // Changing the default night mode makes AppCompat recreate running activities, so onCreate
        // runs again with the new theme.
        AppCompatDelegate.setDefaultNightMode(if (next == "dark") AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    private fun testServerConnection() {
        lifecycleScope.launch {
            // The IO block returns a Pair of ping success and heartbeat result, which is
            // destructured here for the toast.
            val (ok, sent) = withContext(Dispatchers.IO) {
                val okResult = ApiClient.ping(this@MainActivity).isSuccess
                val batteryPct = DeviceStatus.readBatteryPct(this@MainActivity)
                val notifOk = DeviceStatus.isNotificationAccessGranted(this@MainActivity)
                val pending = LocalDatabase.getInstance(this@MainActivity).pendingDao().countUnsynced()
                // Without a device token no heartbeat is attempted and sent stays false, so a
                // successful ping shows plain "Conexión OK".
                val heartbeatSent = if (ApiClient.getDeviceToken(this@MainActivity).isNullOrBlank()) {
                    false
                } else {
                    ApiClient.sendHeartbeat(
                        this@MainActivity,
                        batteryPct,
                        ApiClient.isListenerEnabled(this@MainActivity),
                        notifOk,
                        pending,
                    )
                }
                okResult to heartbeatSent
            }
            if (ok) {
                val heartbeatMsg = if (sent) " y señal enviada" else ""
                Toast.makeText(this@MainActivity, "Conexión OK$heartbeatMsg", Toast.LENGTH_SHORT).show()
            } else {
                // The stored last error is preferred, and a fixed message is used when none is
                // recorded.
                val err = ApiClient.getLastError(this@MainActivity) ?: "No responde"
                Toast.makeText(this@MainActivity, "Sin conexión: $err", Toast.LENGTH_LONG).show()
            }
            refreshStatus()
        }
    }

    private fun startPersistentServices() {
        // On API 26 and later this starts a foreground service, which must then call
        // startForeground promptly or the system stops it.
        ContextCompat.startForegroundService(this, Intent(this, ListenerForegroundService::class.java))
    }

    private fun scheduleHeartbeat() {
        // Fifteen minutes is the smallest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES).build()
        // Unique work under a fixed name with KEEP means repeated calls do not stack duplicate
        // heartbeats or reset the running schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ixnerel_heartbeat",
            ExistingPeriodicWorkPolicy.KEEP,
            req,
        )
    }

    /**
     * Tinting the background keeps the drawable's shape while only its colour changes per state.
     */
    private fun stylePill(view: TextView, label: String, fgColorRes: Int, bgColorRes: Int) {
        view.text = label
        view.setTextColor(ContextCompat.getColor(this, fgColorRes))
        view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, bgColorRes))
    }

    /**
     * Reads only stored preferences and device checks on the main thread; only the pending count
     * query is moved to IO.
     */
    private fun refreshStatus() {
        val businessName = ApiClient.getBusinessName(this)
        // Pairing is judged only by a non-blank device token; the business name is shown as
        // stored.
        val paired = !ApiClient.getDeviceToken(this).isNullOrBlank()
        tvBusinessBanner.text = if (paired) {
            "$businessName · ${Build.MODEL ?: "Caja"}"
        } else {
            "Sin negocio vinculado"
        }
        tvPairState.text = if (paired) "Estado: Vinculado a $businessName" else "Estado: Sin vincular"

        val enabled = ApiClient.isListenerEnabled(this)
        tvServiceHint.text = if (enabled) {
            "Escuchando Yape y Plin en segundo plano"
        } else {
            "Lector pausado: no registrará pagos hasta reactivarlo"
        }

        val lastContactOk = ApiClient.getLastContactOk(this)
        val lastError = ApiClient.getLastError(this)
        // A stored error takes precedence over a last-contact time; for example, a contact 30,500
        // ms ago shows "hace 30 s", and coerceAtLeast(0) keeps a clock set backwards from giving a
        // negative age.
        tvConnectionStatus.text = when {
            lastError != null -> "Sin conexión: $lastError"
            lastContactOk > 0L -> "Conexión OK · hace ${(System.currentTimeMillis() - lastContactOk).div(1000).coerceAtLeast(0)} s"
            else -> "Conexión: Sin verificar aún"
        }

        when {
            !paired -> stylePill(tvConnectionPill, "Sin vincular", R.color.ixnerel_warn, R.color.ixnerel_warn_bg)
            !enabled -> stylePill(tvConnectionPill, "Lector pausado", R.color.ixnerel_warn, R.color.ixnerel_warn_bg)
            lastError != null -> stylePill(tvConnectionPill, "Sin señal", R.color.ixnerel_err, R.color.ixnerel_err_bg)
            lastContactOk > 0L -> stylePill(tvConnectionPill, "Conectado en vivo", R.color.ixnerel_ok, R.color.ixnerel_ok_bg)
            else -> stylePill(tvConnectionPill, "Conectando...", R.color.ixnerel_warn, R.color.ixnerel_warn_bg)
        }

        // Both permission checks run on every refresh, so the badges update after the user returns
        // from the settings screens.
        val notifOk = DeviceStatus.isNotificationAccessGranted(this)
        val batOk = DeviceStatus.isBatteryExempted(this)

        stylePill(
            tvNotifBadge,
            if (notifOk) "Activo" else "Pendiente",
            if (notifOk) R.color.ixnerel_ok else R.color.ixnerel_warn,
            if (notifOk) R.color.ixnerel_ok_bg else R.color.ixnerel_warn_bg,
        )
        stylePill(
            tvBatteryBadge,
            if (batOk) "Sin restricción" else "Pendiente",
            if (batOk) R.color.ixnerel_ok else R.color.ixnerel_warn,
            if (batOk) R.color.ixnerel_ok_bg else R.color.ixnerel_warn_bg,
        )

        tvPermStatus.text =
            "Notificaciones: ${if (notifOk) "OK" else "Pendiente"} | Batería sin restricción: ${if (batOk) "OK" else "Pendiente"}"

        // Each refresh launches its own query coroutine; it is tied to lifecycleScope and is
        // cancelled if the activity is destroyed before it finishes.
        lifecycleScope.launch {
            val n = withContext(Dispatchers.IO) {
                LocalDatabase.getInstance(this@MainActivity).pendingDao().countUnsynced()
            }
            tvPendingQueue.text = "Cola pendiente offline: $n pagos"
        }
    }

    private companion object {
        /**
         * The same key is read by applySavedTheme and written by toggleTheme, with values "light"
         * or "dark".
         */
        const val KEY_ANDROID_THEME = "ixnerel_android_theme"
    }
}
