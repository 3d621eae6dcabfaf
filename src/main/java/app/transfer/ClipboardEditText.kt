/*
 * An EditText that routes image content to the activity's attachment staging. Keyboard commits go
 * through a ContentInputConnection paired with ClipboardImageAction. A paste from the context menu
 * is handled here when the clip declares an image type: items with a URI are staged and other
 * items are inserted as text into the activity's detailState editor. Any other menu action falls
 * through to the default EditText behaviour.
 */
package app.transfer

import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

import cn.drasazo.android.MainActivity

import com.adehehe.fling.R

class ClipboardEditText(private val mainActivity: MainActivity) : EditText(mainActivity) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // When the base view offers no connection, null is returned and no MIME types are
        // advertised.
        val baseConnection = super.onCreateInputConnection(outAttrs) ?: return null
        outAttrs.contentMimeTypes = MainActivity.imageMimeTypes
        return ContentInputConnection(baseConnection, ClipboardImageAction(mainActivity))
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        val activity = mainActivity
        val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only clips whose description declares an image type are intercepted, and text-only clips
        // get the normal paste.
        if (id == android.R.id.paste && clipboardManager.primaryClip?.description?.hasMimeType("image/*") == true) {
            val clip = activity
                .getSystemService(Context.CLIPBOARD_SERVICE)
                .let { it as ClipboardManager }
                .primaryClip
            if (clip == null) {
                activity.showStringResource(R.string.clipboard_empty)
                return true
            }
            var insertedImage = false
            var insertedText = false
            // Image items are staged as attachments, other items are pasted as text at the cursor.
            repeat(clip.itemCount) { index ->
                val item = clip.getItemAt(index)
                val uri = item.uri ?: item.intent?.data
                val isImage = clip.description?.hasMimeType("image/*") == true
                    || uri?.let { activity.contentResolver.getType(it)?.startsWith("image/") } == true
                if (uri != null && isImage) {
                    activity.stageClipboardImage(uri, null)
                    insertedImage = true
                } else {
                    val text = item.coerceToText(activity).toString()
                    if (text.isNotEmpty()) {
                        val editor = activity.detailState
                        if (editor != null) {
                            // Selection bounds of -1, meaning no selection, are clamped, so with
                            // start and end both -1 the text is inserted at offset 0.
                            val start = editor.selectionStart.coerceAtLeast(0)
                            val end = editor.selectionEnd.coerceAtLeast(start)
                            editor.text.replace(start, end, text)
                            // The cursor lands just after the inserted text, capped at the text's
                            // length.
                            editor.setSelection((start + text.length).coerceAtMost(editor.text.length))
                            editor.requestFocus()
                        }
                        // Text counts as handled even when no detail editor exists, which
                        // suppresses the unsupported-content message.
                        insertedText = true
                    }
                }
            }
            if (!insertedImage && !insertedText) {
                activity.showStringResource(R.string.clipboard_no_supported_content)
            }
            // The paste is always reported as consumed, even when nothing was inserted.
            return true
        }
        return super.onTextContextMenuItem(id)
    }
}
