/*
 * Click handler for an attachment view. Kind 0 opens an image preview of the item's path as a
 * File. Any other kind removes the item from the activity's attachments and redraws them.
 */
package app.transfer;

import android.view.View;

import cn.drasazo.android.MainActivity;

import java.io.File;

public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final SourceItem item;

    public ItemClickListener(MainActivity activity, SourceItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        SourceItem item = this.item;
        MainActivity activity = this.activity;

        switch (kind) {
            case 0:
                // A null activity throws here, before the preview call.
                activity.getClass();
                activity.showImagePreview(new File(item.path));
                return;
            default:
                // remove takes out the first attachment equal to item.
                activity.attachments.remove(item);
                activity.refreshAttachmentViews();
        }
    }
}
