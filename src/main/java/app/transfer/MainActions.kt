/*
 * Zero-argument actions, each bound to the activity and one value. One sets the history filter,
 * one removes an attachment, and one copies a received item's content to the clipboard. Each
 * changes activity state or the clipboard first and then refreshes the views or shows a message.
 */
package app.transfer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

import cn.drasazo.android.MainActivity

import com.adehehe.fling.R

import java.io.File

class SelectHistoryFilterAction(
    private val mainActivity: MainActivity,
    private val filter: String
) : () -> Unit {
    override fun invoke() {
        // The filter is stored before both refreshes, which update the filter options first and
        // then the history list.
        mainActivity.historyFilter = filter
        mainActivity.updateHistoryFilterOptions()
        mainActivity.renderHistory()
    }
}

class RemoveAttachmentAction(
    private val mainActivity: MainActivity,
    private val attachment: SourceItem
) : () -> Unit {
    override fun invoke() {
        // If the attachment is not in the list, nothing is removed, but the views are still
        // refreshed.
        mainActivity.attachments.remove(attachment)
        mainActivity.refreshAttachmentViews()
    }
}

class CopyDetailContentAction(
    private val mainActivity: MainActivity,
    private val detail: TransferItemDetail
) : () -> Unit {
    override fun invoke() {
        // A missing or blank path, a path that is not a regular file, or a kind other than "text"
        // and "image" yields null and shows text_104 without touching the clipboard.
        val file = detail.previewPath?.takeIf { it.isNotBlank() }?.let(::File)
            ?.takeIf { it.isFile && (detail.kind == "text" || detail.kind == "image") }
        val messageRes = if (file == null) {
            R.string.text_104
        } else {
            val clipboardManager = mainActivity
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val label = mainActivity.describeItem(detail)
            when (detail.kind) {
                "text" -> clipboardManager.setPrimaryClip(
                    ClipData.newPlainText(label, file.readText(Charsets.UTF_8))
                )
                "image" -> {
                    val uri = Uri.Builder()
                        .scheme("content")
                        .authority("${mainActivity.packageName}.received-images")
                        .appendPath("images")
                        .appendPath(file.name)
                        .build()
                    clipboardManager.setPrimaryClip(
                        ClipData.newUri(mainActivity.contentResolver, label, uri)
                    )
                }
            }
            // The same success message is shown for text and for images.
            R.string.received_content_copied
        }
        mainActivity.showStringResource(messageRes)
    }
}
