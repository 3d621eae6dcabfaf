/*
 * Wraps an input connection so that images committed by a keyboard go to a ClipboardImageAction as
 * a content URI instead of being inserted. Content without an image MIME type is passed to the
 * wrapped connection unchanged. When the keyboard grants a temporary read permission, a
 * ContentPermissionAction that releases it is handed to the callback along with the URI.
 */
package app.transfer;

import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import kotlin.jvm.internal.Intrinsics;

public final class ContentInputConnection extends InputConnectionWrapper {

    public final ClipboardImageAction callback;

    public ContentInputConnection(InputConnection inputConnection, ClipboardImageAction actionCallbacks) {
        // Passing false makes the wrapper not mutable, so its target can't be swapped later.
        super(inputConnection, false);
        this.callback = actionCallbacks;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inputContentInfo, "content");
        if (!inputContentInfo.getDescription().hasMimeType("image/*")) {
            return super.commitContent(inputContentInfo, i, bundle);
        }

        // Flag bit 1 asks for a temporary read permission on the content URI
        boolean permissionValue = (i & 1) != 0;
        if (permissionValue) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                // If the permission can't be obtained, the commit is reported as failed and the
                // callback is never called.
                return false;
            }
        }

        // The release action is null when no permission was requested, so the callback only gets
        // something to release when there is a permission to release.
        ContentPermissionAction grantPermission = permissionValue
            ? new ContentPermissionAction(this, inputContentInfo)
            : null;

        Uri releasePermission = inputContentInfo.getContentUri();
        Intrinsics.checkNotNullExpressionValue(releasePermission, "getContentUri(...)");

        this.callback.invoke(releasePermission, (kotlin.jvm.functions.Function0) grantPermission);
        return true;
    }
}
