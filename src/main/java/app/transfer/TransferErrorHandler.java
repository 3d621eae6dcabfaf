/*
 * Takes an error string and shows it as the service status for one transfer, formatted into the
 * error_lan_start message.
 */
package app.transfer;

import cn.drasazo.android.TransferService;

import com.adehehe.fling.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TransferErrorHandler implements Function1 {
    public final TransferService service;
    public final long transferId;

    public TransferErrorHandler(TransferService service, long transferId) {
        this.service = service;
        this.transferId = transferId;
    }

    @Override
    public final Object invoke(Object value) {
        // A non-String argument fails this cast, and a null one fails the check below, before any
        // status change.
        String error = (String) value;
        boolean running = TransferService.isRunning;
        Intrinsics.checkNotNullParameter(error, "error");
        TransferService transferService = this.service;
        Object[] formatArgs = new Object[1];
        formatArgs[0] = error;
        // The transferId captured at construction ties this status update to that transfer.
        TransferService.updateStatus(transferService, transferService.formatString(R.string.error_lan_start, formatArgs), false, this.transferId, null, null, 24);
        return Unit.INSTANCE;
    }
}
