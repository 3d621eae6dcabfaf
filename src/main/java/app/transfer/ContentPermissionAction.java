package app.transfer;

import android.view.inputmethod.InputContentInfo;

import cn.drasazo.android.MainActivity;

import kotlin.Unit;
import kotlin.sequences.FilteringSequence;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Kind 0 releases an InputContentInfo permission. Kind 1 invokes a wrapped Callback. Any other
 * kind builds a rule for a HistoryRecord.
 */
public final class ContentPermissionAction implements Function0 {

    public final int kind;
    public final Object payload;

    public ContentPermissionAction(int i, Object entry) {
        this.kind = i;
        this.payload = entry;
    }

    /**
     * The connection argument is not stored. This form always has kind 0.
     */
    public ContentPermissionAction(ContentInputConnection connection, InputContentInfo contentInfo) {
        kind = 0;
        payload = contentInfo;
    }

    @Override
    public final Object invoke() {
        Unit result = Unit.INSTANCE;
        Object payload = this.payload;

        switch (kind) {
            case 0:
                InputContentInfo contentInfo = (InputContentInfo) payload;
                try {
                    // A failed release is ignored, and the caller gets Unit either way.
                    contentInfo.releasePermission();
                } catch (Throwable th) {
                    // ignored
                }
                return result;
            case 1:
                ((Function0) payload).invoke();
                return result;
            default:
                HistoryRecord candidateDevice = (HistoryRecord) payload;
                // Only entries with direction "send" get the non-blank lines of currentItem; every
                // other entry gets an empty sequence.
                if (Intrinsics.areEqual(candidateDevice.direction, "send")) {
                    Sequence copyText = StringsKt.lineSequence(candidateDevice.currentItem);
                    return new FilteringSequence(copyText, true, NonBlankCheck.INSTANCE);
                }
                return SequencesKt.emptySequence();
        }
    }
}
