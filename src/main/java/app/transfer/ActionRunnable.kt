/*
 * Runs one of many deferred MainActivity operations, chosen by the integer action code passed at
 * construction, each time the object is invoked as a function. Most branches act through the
 * activity: they open dialogs, launch document-picker or camera intents, toggle history modes or
 * assemble a send request for TransferService, and then return Unit. Branch 14 instead returns a
 * SharedPreferences, and branches 15 and 16 return locale-specific Resources, so callers expecting
 * a value must cast the Any result. State is shared only through activity fields such as
 * attachments, pendingPhotoFile, dialog and the preferences. Picker results come back to the
 * activity under request codes 1001, 1002, 1005 and 1006.
 */
package app.transfer

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import cn.drasazo.android.MainActivity
import cn.drasazo.android.TransferService
import com.adehehe.fling.R
import java.io.File
import java.util.Locale
import support.DialogHolder

/**
 * Deferred MainActivity actions and lazily created values; [action] selects which one runs.
 */
internal class ActionRunnable(
    private val action: Int,
    private val activity: MainActivity,
) : () -> Any {

    /**
     * Every branch returns, so the when needs no value of its own. Any code not matched, including
     * negative values and values above 17, falls to the else branch and opens the folder picker
     * with request code 1005.
     */
    override fun invoke(): Any {
        // Used only in branch 17, as the fallback text when a preference string or an exception
        // message is null.
        val empty = ""
        val done = Unit
        val activity = activity
        when (action) {
            0 -> {
                // Shows the same pairing-code dialog as branch 8, but passes ManualRoomCodeAction
                // as its handler instead of ManualPairingCodeAction.
                activity.showPairingCodeDialog(ManualRoomCodeAction(activity))
                return done
            }
            1 -> {
                activity.selectTab(activity.previousTab)
                return done
            }
            2 -> {
                // The attachment list is passed through removeAll with ValueMapper(2) before the
                // attachment views are redrawn from it.
                activity.attachments.removeAll(ValueMapper(2) as (SourceItem) -> Boolean)
                // Runs after removeAll, so the views are rebuilt from the list that has already
                // been filtered.
                activity.refreshAttachmentViews()
                return done
            }
            3 -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                activity.startActivityForResult(intent, 1001)
                return done
            }
            4 -> {
                // Opens the folder (document tree) picker with request code 1002. The else branch
                // launches the same intent with 1005, so the request code is what tells the two
                // callers apart when the result arrives.
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1002)
                return done
            }
            5 -> {
                val outputDir = activity.getOutgoingDirectory()
                // The file name is "photo-" plus the current time in milliseconds plus ".jpg".
                // Only the path is chosen here; the camera writes the file through the app's
                // provider (photos/<name>).
                val fileName = "photo-" + System.currentTimeMillis() + ".jpg"
                val photoFile = File(outputDir, fileName)
                // Stored before the camera is launched so the result handler can locate the photo
                // later. It is reset to null below if the launch fails, so no stale path is left
                // behind.
                activity.pendingPhotoFile = photoFile
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://${activity.packageName}.received-images/photos/$fileName"))
                // startActivityForResult throws, for example ActivityNotFoundException, when no
                // app handles ACTION_IMAGE_CAPTURE; that case is caught here and reported with a
                // toast instead of crashing.
                val result = runCatching {
                    activity.startActivityForResult(intent, 1006)
                }
                val throwable = result.exceptionOrNull()
                if (throwable != null) {
                    activity.pendingPhotoFile = null
                    TextUtils2.showStringResource(R.string.camera_unavailable, activity, "getString(...)")
                }
                return done
            }
            6 -> {
                val favoriteHint = activity.getString(R.string.favorite_code_hint)
                val codeInput = activity.createEditText(favoriteHint)
                // CAP_CHARACTERS asks the keyboard for upper-case letters, and the filter below
                // caps the input at 10 characters.
                codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                codeInput.gravity = Gravity.CENTER.toInt()
                codeInput.textSize = 16.0f
                codeInput.letterSpacing = 0.0f
                codeInput.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
                codeInput.filters = filters
                val editBg = activity.createRoundedBackground(-854283, 13.0f, null)
                codeInput.background = editBg
                val padH = activity.dpToPx(14)
                val padV = activity.dpToPx(9)
                codeInput.setPadding(padH, padV, padH, padV)
                val card = activity.createColumn()
                val padding = activity.dpToPx(20)
                val bottomPadding = activity.dpToPx(16)
                card.setPadding(padding, padding, padding, bottomPadding)
                val cardBorder = -1840406
                val cardBg = activity.createRoundedBackground(-1, 22.0f, cardBorder)
                card.background = cardBg
                val addFavoriteTitle = activity.getString(R.string.add_favorite_title)
                card.addView(activity.createLabel(addFavoriteTitle, 18.0f, -14666694, true))
                card.addView(activity.createSpacer(5))
                val favoriteDesc = activity.getString(R.string.favorite_code_description)
                card.addView(activity.createLabel(favoriteDesc, 11.0f, -9338746, false))
                val spacerHeight15 = 15
                card.addView(activity.createSpacer(spacerHeight15))
                val inputParams = LinearLayout.LayoutParams(-1, activity.dpToPx(52))
                card.addView(codeInput, inputParams)
                card.addView(activity.createSpacer(spacerHeight15))
                // Holds the dialog once created, so the buttons can dismiss it
                val holder = DialogHolder(0)
                val buttonRow = activity.createRow(Gravity.END or Gravity.CENTER_VERTICAL)
                val cancelText = activity.getString(R.string.text_051)
                // Both buttons receive the holder before any dialog exists; they can only reach
                // the dialog after holder.value is set below.
                val cancelBtn = activity.createButton(cancelText, false, 12.0f, DialogDismisser(holder, 0))
                val cancelParams = LinearLayout.LayoutParams(activity.dpToPx(86), activity.dpToPx(42))
                cancelParams.rightMargin = activity.dpToPx(8)
                buttonRow.addView(cancelBtn, cancelParams)
                val confirmText = activity.getString(R.string.confirm)
                val confirmBtn = activity.createButton(confirmText, true, 12.0f, AddFavoriteAction(activity, codeInput, holder))
                // The confirm button starts disabled and half transparent. It is passed to the
                // PhoneTextWatcher registered below, together with the input field.
                confirmBtn.isEnabled = false
                confirmBtn.alpha = 0.5f
                val confirmParams = LinearLayout.LayoutParams(activity.dpToPx(116), activity.dpToPx(42))
                buttonRow.addView(confirmBtn, confirmParams)
                card.addView(buttonRow)
                val watcher = PhoneTextWatcher(activity, codeInput, confirmBtn)
                codeInput.addTextChangedListener(watcher)
                val builder = AlertDialog.Builder(activity)
                val d = builder.setView(card).create()
                // Set right after create and before show, so a button tapped as soon as the dialog
                // appears can already dismiss it through the holder.
                holder.value = d
                if (d != null) d.show()
                val dialog = holder.value as AlertDialog?
                if (dialog != null) {
                    // The window background and size are set after show, because AlertDialog
                    // applies its own window layout when it is shown and would override earlier
                    // values.
                    val window = dialog.window
                    if (window != null) {
                        val windowBg = activity.createRoundedBackground(-1, 22.0f, cardBorder)
                        window.setBackgroundDrawable(windowBg)
                        val maxWidth = activity.dpToPx(420)
                        val screenWidth = activity.getResources().getDisplayMetrics().widthPixels
                        val availableWidth = screenWidth - activity.dpToPx(32)
                        // The width is capped at 420dp and leaves a 16dp margin on each side. For
                        // example, on a 720px-wide screen at density 2, the available width is 720
                        // − 64 = 656 and the cap is 840, so the dialog is 656px wide.
                        val width = Math.min(maxWidth, availableWidth)
                        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                }
                codeInput.requestFocus()
                return done
            }
            7 -> {
                activity.startLanScan()
                return done
            }
            8 -> {
                activity.showPairingCodeDialog(ManualPairingCodeAction(activity))
                return done
            }
            9 -> {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides any open keyboard before the checks and toasts below.
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0)
                val deviceName = activity.deviceName
                val favorites = activity.favoriteDevices

                var favorite: FavoriteDevice? = null
                for (fav in favorites) {
                    // A favorite counts as the target when its endpointId equals the activity's
                    // deviceName; only the first match is used.
                    if (fav.endpointId == deviceName) {
                        favorite = fav
                        break
                    }
                }

                val roomCode = activity.currentRoomCode
                val history = activity.historyItems
                val discovered = activity.discoveredDevices
                // History items come before discovered devices, so if both contain the same
                // deviceId, the history entry is the one matched against currentRoomCode.
                val allDevices = history + discovered

                var localDevice: DiscoveredDevice? = null
                for (device in allDevices) {
                    if (device.deviceId == roomCode) {
                        localDevice = device
                        break
                    }
                }

                // The checks run in a fixed order: no target, changed favorite identity, favorite
                // without a ticket, no attachments. The first one that fails shows its message and
                // stops the send.
                if (favorite == null && localDevice == null) {
                    TextUtils2.showStringResource(R.string.text_162, activity, "getString(...)")
                    return done
                }

                if (favorite != null && favorite.identityChanged) {
                    TextUtils2.showStringResource(R.string.favorite_identity_changed, activity, "getString(...)")
                    return done
                }

                if (favorite != null) {
                    val ticket = favorite.ticket
                    // A favorite with a null or blank ticket is treated as offline even when a
                    // matching nearby device was also found.
                    if (ticket == null || ticket.isBlank()) {
                        TextUtils2.showStringResource(R.string.favorite_offline, activity, "getString(...)")
                        return done
                    }
                }

                val attachments = activity.attachments
                if (attachments.isEmpty()) {
                    TextUtils2.showStringResource(R.string.text_164, activity, "getString(...)")
                    return done
                }

                // Text items are written to temporary files so they are sent like files
                val attachResult = runCatching {
                    val mappedList = ArrayList<SourceItem>(attachments.size)
                    for (item in attachments) {
                        // Each text item is copied with every field unchanged except the path,
                        // which now points to the temporary file, and the last argument, which
                        // becomes null. System.nanoTime keeps the file names of items written in
                        // the same pass distinct.
                        val src: SourceItem = if (item.kind == "text") {
                            val outDir = activity.getOutgoingDirectory()
                            val textFileName = "send-text-" + System.nanoTime() + ".txt"
                            val textFile = File(outDir, textFileName)
                            val parentDir = textFile.parentFile
                            if (parentDir != null) parentDir.mkdirs()
                            // Inline textContent takes priority; only when it is null is the text
                            // read from the item's existing path as UTF-8.
                            val content = item.textContent ?: File(item.path).readText(Charsets.UTF_8)
                            textFile.writeText(content, Charsets.UTF_8)
                            SourceItem(
                                textFile.absolutePath,
                                item.kind,
                                item.name,
                                item.contentUri,
                                item.byteCount,
                                item.contentEntries,
                                item.isClipboardImage,
                                null,
                            )
                        } else {
                            item
                        }
                        mappedList.add(src)
                    }
                    mappedList
                }

                val throwable = attachResult.exceptionOrNull()
                // If any single item fails, for example because a read or write throws, the whole
                // list is dropped: the error toast is shown and the null result below returns
                // without sending anything.
                if (throwable != null) {
                    val errMsg = throwable.message
                    val text = activity.getString(R.string.error_text_add, errMsg ?: "")
                    activity.showToast(text)
                }

                val attachList = attachResult.getOrNull()
                if (attachList == null) return done

                val sources = ArrayList<TransferSource>()
                for (item in attachList) {
                    val entries = item.contentEntries
                    // Items with contentEntries expand to one source per entry, using the relative
                    // path as both path and name. Items with only a contentUri become a single
                    // "direct-file" source whose path is the sanitized name. All other items keep
                    // their own path and kind.
                    val source = if (entries != null) {
                        val mapped = ArrayList<TransferSource>(entries.size)
                        for (entry in entries) {
                            val relPath = entry.relativePath
                            val entryKind = if (entry.isDirectory) "direct-directory" else "direct-file"
                            mapped.add(TransferSource(relPath, entryKind, relPath, entry.uri, entry.byteCount))
                        }
                        mapped
                    } else if (item.contentUri != null) {
                        val san = activity.sanitizeFileName(item.name)
                        val size = activity.getItemSize(item)
                        LanHelper.singletonListOf(TransferSource(san, "direct-file", item.name, item.contentUri, size))
                    } else {
                        val size = activity.getItemSize(item)
                        LanHelper.singletonListOf(TransferSource(item.path, item.kind, item.name, null, size))
                    }
                    sources.addAll(source)
                }

                val serviceIntent = Intent(activity, TransferService::class.java)
                // START_SEND is chosen only when the matched device has a pairing code. Otherwise
                // the send goes by ticket, even if the device was found.
                val action = if (localDevice?.pairingCode != null) {
                    "cn.drasazo.android.START_SEND"
                } else {
                    "cn.drasazo.android.START_SEND_TO_TICKET"
                }
                serviceIntent.setAction(action)

                val transferPairingCode = localDevice?.pairingCode
                // With a pairing code, only room_code is sent and the favorite's code and ticket
                // are ignored. Without one, the favorite's code is added when present, and
                // device_ticket holds the favorite's ticket or, if that is null, the device's
                // ticket, which may itself be null.
                if (transferPairingCode != null) {
                    serviceIntent.putExtra("room_code", transferPairingCode)
                } else {
                    if (favorite != null) {
                        val code = favorite.code
                        if (code != null) {
                            serviceIntent.putExtra("room_code", code)
                        }
                    }
                    val favTicket = favorite?.ticket
                    val deviceTicket = if (favorite != null && favTicket != null) {
                        favorite.ticket
                    } else {
                        localDevice?.ticket
                    }
                    serviceIntent.putExtra("device_ticket", deviceTicket)
                }

                val favAlias = favorite?.alias
                val deviceAlias = localDevice?.deviceName
                // The favorite's alias wins over the device name; when both are null, the peer
                // name is an empty string.
                val peerName = if (favorite != null && favAlias != null) {
                    favorite.alias
                } else {
                    deviceAlias
                } ?: ""
                serviceIntent.putExtra("peer_name", peerName)

                // The five extras are parallel lists built from sources in the same order, so
                // index i in paths, kinds, names, uris and sizes describes the same source.
                val pathsList = ArrayList<String>(sources.size)
                for (src in sources) pathsList.add(src.path)
                serviceIntent.putStringArrayListExtra("paths", ArrayList(pathsList))

                val kindsList = ArrayList<String>(sources.size)
                for (src in sources) kindsList.add(src.kind)
                serviceIntent.putStringArrayListExtra("kinds", ArrayList(kindsList))

                val namesList = ArrayList<String>(sources.size)
                for (src in sources) namesList.add(src.name)
                serviceIntent.putStringArrayListExtra("names", ArrayList(namesList))

                val urisList = ArrayList<String>(sources.size)
                for (src in sources) {
                    val uri = src.uri
                    val uriStr = if (uri != null) uri.toString() else null
                    // A missing URI is stored as an empty string, which keeps the uris list the
                    // same length as the others.
                    urisList.add(uriStr ?: "")
                }
                serviceIntent.putStringArrayListExtra("uris", ArrayList(urisList))

                val sizesList = ArrayList<Long>(sources.size)
                for (src in sources) sizesList.add(src.byteCount)
                // Sizes are sent as a primitive long array, not as a list extra.
                serviceIntent.putExtra("sizes", sizesList.toLongArray())

                activity.handleReceiveIntent(serviceIntent)
                return done
            }
            10 -> {
                // Flips the management mode and clears the selection, so keys chosen in one mode
                // never carry over into the other; then the button and the history list are
                // redrawn.
                activity.busy2 = !activity.busy2
                activity.selectedKeys.clear()
                activity.updateManageButton()
                activity.renderHistory()
                return done
            }
            11 -> {
                val dialog = activity.dialog
                // Dismisses the dialog if one is showing, then clears all three references so
                // later code does not reuse a closed dialog, its input or its button.
                if (dialog != null) dialog.dismiss()
                activity.dialog = null
                activity.dialogInput = null
                activity.dialogButton = null
                return done
            }
            12 -> {
                // Branches 12 and 13 differ only in the flag they pass to confirmDeleteHistory.
                activity.confirmDeleteHistory(false)
                return done
            }
            13 -> {
                activity.confirmDeleteHistory(true)
                return done
            }
            14 -> {
                // Returns the preferences instead of Unit, so this branch serves as a lazily
                // created value.
                val sp = activity.getSharedPreferences("fling_settings", Context.MODE_PRIVATE)
                return sp
            }
            15 -> {
                val currentConfig = activity.getResources().getConfiguration()
                // The current configuration is copied so that setting the locale does not change
                // the activity's own configuration. The returned Resources resolve strings in
                // Simplified Chinese whatever the device locale is; branch 16 does the same for
                // English.
                val zhConfig = Configuration(currentConfig)
                zhConfig.setLocale(Locale.SIMPLIFIED_CHINESE)
                val ctx = activity.createConfigurationContext(zhConfig)
                return ctx.getResources()
            }
            16 -> {
                val currentConfig = activity.getResources().getConfiguration()
                val enConfig = Configuration(currentConfig)
                enConfig.setLocale(Locale.ENGLISH)
                val ctx = activity.createConfigurationContext(enConfig)
                return ctx.getResources()
            }
            17 -> {
                val isOnline = activity.getPreferences().getBoolean("remote_receive_online", false)
                // When the identity is online, a tap copies the stored code to the clipboard,
                // using an empty string if no code was saved. Otherwise the tap restarts the
                // receiver.
                if (isOnline) {
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val label = activity.getString(R.string.my_identity_code)
                    val sp = activity.getPreferences()
                    val code = sp.getString("remote_receive_code", "")
                    val text = code ?: empty
                    val clip = ClipData.newPlainText(label, text)
                    cm.setPrimaryClip(clip)
                    val copied = activity.getString(R.string.identity_code_copied)
                    activity.showToast(copied)
                } else {
                    activity.ensureRemoteReceiveCredentials()
                    val sp1 = activity.getPreferences()
                    val editor = sp1.edit()
                    // Both flags are cleared and the button is drawn in its neutral state before
                    // the service restart is attempted.
                    editor.putBoolean("remote_receive_online", false)
                    editor.putBoolean("remote_receive_failed", false)
                    editor.apply()
                    activity.updateIdentityButton(false, false)
                    val serviceIntent = Intent(activity, TransferService::class.java)
                    serviceIntent.setAction("cn.drasazo.android.RESTART_LAN_RECEIVE")
                    // startForegroundService can throw, for example when the platform refuses to
                    // start a foreground service. The failure is logged, the failed flag is set,
                    // and the button is redrawn in its failed state.
                    val startResult = runCatching {
                        activity.startForegroundService(serviceIntent)
                    }
                    val throwable1 = startResult.exceptionOrNull()
                    if (throwable1 != null) {
                        val msg = throwable1.message
                        TransferLog.appendLog(activity, "Identity service restart failed: " + (msg ?: empty))
                        val sp2 = activity.getPreferences()
                        val editor2 = sp2.edit()
                        editor2.putBoolean("remote_receive_failed", true)
                        editor2.apply()
                        activity.updateIdentityButton(false, true)
                        val retryFailed = activity.getString(R.string.identity_retry_failed)
                        activity.showToast(retryFailed)
                    }
                }
                return done
            }
            else -> {
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1005)
                return done
            }
        }
    }
}
