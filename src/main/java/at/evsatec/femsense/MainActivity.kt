package at.evsatec.femsense

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord
import at.evsatec.nfctloglib.tlogcore.parseNdefMessage
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger

class MainActivity : BridgeActivity() {
    private var adapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null

    /**
     * Hosts matched, on any port, by the https NDEF filter in onResume.
     */
    val validPatchURLs = listOf(
        "tags.example"
    )

    //----------------------------------- push notifications -------------------------------------------------
    // for android 13
    val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // FCM SDK (and your app) can post notifications.
            println("is granted")
        } else {
            // nfcPlugin is null until onStart has run, and then no info is shown.
            FemSenseCapacitor.nfcPlugin?.showNoNotificationPermissionInfo()
            // Inform user that that your app will not show notifications.
        }
    }

    //------------------------------------ lifecycle methods --------------------------------------------------------------
    override fun load() {
        // Must run before AppEnvironment.current.userAgent is read just below.
        AppEnvironment.initialize(baseContext)

        // Overrides the user agent that Capacitor would otherwise build
        val capacitorConfig = CapConfig.Builder(baseContext)
            .setOverriddenUserAgentString(AppEnvironment.current.userAgent)
            .create()

        // This is a manual reimplementation of the default "load" function but with the above config
        bridge = this.bridgeBuilder
            .addPlugins(this.initialPlugins)
            .setConfig(capacitorConfig)
            .create()
        this.keepRunning = this.bridge.shouldKeepRunning()

        // Handles the launching intent like a later one, so a tag scan that started the activity
        // is processed. onStart has not run yet, so the plugin is handed on here first.
        FemSenseCapacitor.nfcPlugin = bridge.getPlugin("FemSenseCapacitor").instance as? FemSenseCapacitor
        onNewIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so it is in initialPlugins when load() builds the
        // bridge.
        this.registerPlugin(FemSenseCapacitor::class.java)
        super.onCreate(savedInstanceState)

        adapter = NfcAdapter.getDefaultAdapter(this)


        val pendingIntentHelper = Intent(this, javaClass)
        // SINGLE_TOP routes tag dispatch to onNewIntent of the running instance instead of
        // creating a new one.
        pendingIntentHelper.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Mutable, because the NFC system fills the tag extras into this intent, which requires
        // FLAG_MUTABLE on API 31+.
        pendingIntent = PendingIntent.getActivity(
            this, 0, pendingIntentHelper, getPendingIntentFlags(true)
        )

        askNotificationPermission()
        this.checkForAppUpdates()
    }

    override fun onStart() {
        // Static handle used by NFC processing. While it is unset, every tag intent is rejected in
        // onNewIntentPerformanceCritical.
        val pluginInstance = bridge.getPlugin("FemSenseCapacitor").instance
        if (pluginInstance != null)
            FemSenseCapacitor.nfcPlugin = pluginInstance as FemSenseCapacitor
        super.onStart()
    }

    /*
        Registers the foreground dispatch for NDEF tags with the valid patch URLs
     */
    override fun onResume() {
        super.onResume()
        val intentFilterOnResume = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addDataScheme("https")
            validPatchURLs.forEach { addDataAuthority(it, null) }
        }
        val filters = arrayOf(intentFilterOnResume)
        // Tech dispatch applies only to tags offering both Ndef and NfcA.
        val techLists = arrayOf(arrayOf(Ndef::class.java.name, NfcA::class.java.name))

        // adapter is null on devices without NFC. Dispatch is active only between onResume and
        // onPause.
        adapter?.enableForegroundDispatch(this, pendingIntent, filters, techLists)
    }

    override fun onPause() {
        super.onPause()
        adapter?.disableForegroundDispatch(this)
    }


    /*
        All the NFC specific functionality has been extracted into the NfcTlogNative

        Note: on Android this method should not block to long, as there is no UI yet on a new intent
        everything will freeze until the new intent has been processed, leading to potential ANRs
     */
    override fun onNewIntent(intent: Intent?) {
        // Offline, tag intents are dropped with no error sent to the plugin, and super.onNewIntent
        // is not called either.
        if (!isOnline(baseContext)) return

        val isNdefDiscovered =
            intent?.action == NfcAdapter.ACTION_NDEF_DISCOVERED
        // TECH_DISCOVERED intents carry no NDEF message here and end up reported as
        // NFC_TAG_UNSUPPORTED.
        val isTechDiscovered = intent?.action == NfcAdapter.ACTION_TECH_DISCOVERED
        if (isNdefDiscovered || isTechDiscovered) {
            onNewIntentPerformanceCritical(intent)
        }
        super.onNewIntent(intent)
    }

    //--------------------------------------- utility methods -----------------------------------------------------
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU / Android 13)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your app) can post notifications.
                println("notifcation permissions granted")
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // TODO: display an educational UI explaining to the user the features that will be enabled
                //       by them granting the POST_NOTIFICATION permission. This UI should provide the user
                //       "OK" and "No thanks" buttons. If the user selects "OK," directly request the permission.
                //       If the user selects "No thanks," allow the user to continue without notifications.
                println("ui not implemented")
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * mutable=true below API 31 falls through to else. For example, API 30 gives
     * FLAG_UPDATE_CURRENT alone.
     */
    private fun getPendingIntentFlags(mutable: Boolean = false): Int {
        return when {
            // PendingIntent.FLAG_MUTABLE is available starting from Android 12 (API level 31)
            mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // PendingIntent.FLAG_IMMUTABLE is available starting from Android 6.0 (API level 23)
            !mutable -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // For Android versions below Android S (API level 31), use FLAG_UPDATE_CURRENT flag only
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }
    }
}

/**
 * Returns null instead of throwing when the message cannot be parsed.
 */
private fun parseNdefMessageCatch(ndefMessage: NdefMessage): PartiallyParsedRecord? = try {
    ndefMessage.parseNdefMessage()
} catch (e: Exception) {
    Logger.error("ndefMessage parse failed", e)
    null
}

fun PartiallyParsedRecord.recordBase64(): String {
    // trim drops the trailing newline that Base64.DEFAULT appends. Line breaks inside long output
    // remain.
    return Base64.encodeToString(this.raw_record, Base64.DEFAULT).trim()
}

// Treats cellular, wifi and ethernet as online; assumes online if the check itself fails
fun isOnline(context: Context): Boolean {
    try {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } catch (e: Throwable) {
        Logger.error("connection check failed", e)
        // Returning true keeps a failing check from blocking tag handling.
        return true
    }
}
