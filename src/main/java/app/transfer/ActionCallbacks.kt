/*
 * Callback objects bound to a MainActivity that react to a settings change or a user entry. Most
 * write the new value to the activity's preferences first and then act on it, so the follow-up
 * step reads the stored value. The follow-up step is one of three things: recreating the activity,
 * refreshing a list or button, or sending an intent to TransferService.
 */
package app.transfer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager

import cn.drasazo.android.MainActivity
import cn.drasazo.android.TransferService

import com.adehehe.fling.R

import java.io.File
import java.util.Locale

/**
 * Reselecting the accent already in use does nothing, so the activity is not recreated needlessly.
 */
class AccentThemeChangeAction(
    private val mainActivity: MainActivity
) : (String) -> Unit {
    override fun invoke(accentTheme: String) {
        if (accentTheme != mainActivity.getAccentTheme()) {
            mainActivity.prefs().edit().putString("accent_theme", accentTheme).apply()
            // Recreating rebuilds the activity so the newly stored accent takes effect.
            mainActivity.recreate()
        }
    }
}

class LanDiscoverySettingChangeAction(
    private val mainActivity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Discovery and keeping the LAN receiver are always switched together to the same value.
        mainActivity.prefs().edit()
            .putBoolean("allow_lan_discovery", enabled)
            .putBoolean("keep_lan_receiver", enabled)
            .apply()
        if (enabled) {
            mainActivity.startLanReceive()
        } else {
            // Disabling asks the service to stop LAN receive through an action intent instead of
            // stopping the service.
            mainActivity.startService(Intent(mainActivity, TransferService::class.java).setAction("cn.drasazo.android.STOP_LAN_RECEIVE"))
        }
        // The button is refreshed from the stored remote-receive flags, and each flag reads as
        // false when unset.
        mainActivity.updateIdentityButton(mainActivity.prefs().getBoolean("remote_receive_online", false), mainActivity.prefs().getBoolean("remote_receive_failed", false))
    }
}

class AutoAcceptSettingChangeAction(
    private val mainActivity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        mainActivity.prefs().edit().putBoolean("auto_accept_requests", enabled).apply()
        mainActivity.refreshPendingApprovals()
    }
}

class AppLanguageChangeAction(
    private val mainActivity: MainActivity
) : (String) -> Unit {
    override fun invoke(language: String) {
        // Because the default is "system", picking "system" when nothing is stored counts as no
        // change and skips the recreate.
        if (mainActivity.prefs().getString("app_language", "system") != language) {
            mainActivity.prefs().edit().putString("app_language", language).apply()
            mainActivity.recreate()
        }
    }
}

class ManualPairingCodeAction(
    private val mainActivity: MainActivity
) : (String) -> Unit {
    override fun invoke(code: String) {
        val device = DiscoveredDevice(
            "manual:$code",
            mainActivity.getString(R.string.pairing_code_target, code),
            "",
            mainActivity.getString(R.string.pairing_code_target_detail),
            code, null, null, 0x60
        )
        // Any earlier entry with the same code, compared case-insensitively, is dropped, so
        // entering a code twice leaves one entry at the front.
        mainActivity.discoveredDevices
            .removeAll { it.pairingCode.equals(code, ignoreCase = true) }
        mainActivity.discoveredDevices.add(0, device)
        mainActivity.refreshNearbyDevices()
    }
}

class DiagnosticLoggingSettingChangeAction(
    private val mainActivity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The flag is set before the enable message and cleared after the disable message, so it
        // is true at both log calls.
        val preferences = mainActivity.getSharedPreferences("fling_settings", Context.MODE_PRIVATE)
        if (enabled) {
            preferences.edit().putBoolean("transfer_diagnostic_logs_enabled", true).apply()
            TransferLog.appendLog(mainActivity, "Transfer logging enabled")
        } else {
            TransferLog.appendLog(mainActivity, "Transfer logging disabled")
            preferences.edit().putBoolean("transfer_diagnostic_logs_enabled", false).apply()
        }
    }
}

class ManualRoomCodeAction(
    private val mainActivity: MainActivity
) : (String) -> Unit {
    override fun invoke(input: String) {
        // The keyboard is hidden before validation, so it closes even when the code is rejected.
        val inputManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(mainActivity.window.decorView.windowToken, 0)
        // Whitespace and punctuation are dropped after upper-casing: " ab-12 cd3 " becomes
        // "AB12CD3", seven characters, which is accepted, while "ab12" has four and is rejected.
        val roomCode = input.trim().uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        if (roomCode.length !in 6..8) {
            mainActivity.showStringResource(R.string.text_166)
            return
        }
        mainActivity.getReceivedDirectory().mkdirs()
        // The nanoTime suffix gives each receive its own pending directory under the received
        // directory created just above.
        val tempDirectory = File(mainActivity.getReceivedDirectory(), "pending-${System.nanoTime()}")
        val intent = Intent(mainActivity, TransferService::class.java).setAction("cn.drasazo.android.START_RECEIVE")
        intent.putExtra("room_code", roomCode)
        intent.putExtra("output_directory", tempDirectory.absolutePath)
        // The tree URI extra is added only when the activity has one.
        mainActivity.getReceiveTreeUri()?.let { intent.putExtra("output_tree_uri", it.toString()) }
        mainActivity.handleReceiveIntent(intent)
    }
}

class ClipboardImageAction(
    private val mainActivity: MainActivity
) : (Uri, (() -> Unit)?) -> Unit {
    override fun invoke(uri: Uri, callback: (() -> Unit)?) {
        mainActivity.stageClipboardImage(uri, callback)
    }
}
