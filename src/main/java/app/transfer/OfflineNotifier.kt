/*
 * Runnable that tells the transfer server the room's identity is offline with a JSON PUT carrying
 * the edit token. It does blocking network I/O and hands all follow-up work to the service's main
 * handler. A 403 whose body mentions machine_mismatch also posts MulticastTask(2, …). A UiTask for
 * the notification is posted on both the success and the failure paths.
 */
package app.transfer

import cn.drasazo.android.TransferService

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class OfflineNotifier(
    private val transferService: TransferService,
    private val roomCode: String,
    private val editToken: String,
    private val notificationId: Int
) : Runnable {
    override fun run() {
        val mainHandler = transferService.mainHandler
        var connection: HttpURLConnection? = null
        try {
            connection = (
                URL("https://transfer.example:8443/identity/$roomCode")
                    .openConnection() as HttpURLConnection
                ).apply {
                requestMethod = "PUT"
                // The connect and read timeouts are each 2.5 seconds.
                connectTimeout = 2_500
                readTimeout = 2_500
                doOutput = true
                setRequestProperty("X-Edit-Token", editToken)
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject()
                .put("status", "offline")
                .put("deviceType", "android")
                .put("clientVersion", "1.0.4")
                .also { json ->
                    LanHelper.getAndroidIdHash(transferService)
                        ?.let { json.put("machineIdHash", it) }
                }
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray())
            }
            // The error body is read only for a 403, and other status codes leave it empty.
            val failureText = if (connection.responseCode == 403) {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                ""
            }
            if (connection.responseCode == 403 &&
                failureText.contains("machine_mismatch", ignoreCase = true)
            ) {
                mainHandler.post(
                    MulticastTask(2, transferService)
                )
            }
            connection.disconnect()
        } catch (error: Throwable) {
            // The offline report is best effort; failures are ignored once the connection is
            // released.
            connection?.disconnect()
        }
        // This post runs after both the success and the failure paths.
        mainHandler.post(UiTask(transferService, notificationId, 2))
    }
}
