package app.transfer;

import cn.drasazo.android.MainActivity;
import cn.drasazo.android.NativeBridge;

import com.adehehe.fling.R;
import kotlin.text.StringsKt;

import java.util.ArrayList;

/**
 * Restarts a recorded transfer. result is either a FavoriteIdentity or a b.Failure. On the identity
 * path, nothing is sent when the stored ticket resolves to a different endpoint.
 */
public final class RetryTargetTask implements Runnable {
    public final Object result;
    public final MainActivity activity;
    public final HistoryRecord record;
    public final ArrayList sources;
    public final String rootName;

    public RetryTargetTask(Object result, MainActivity activity, HistoryRecord record, ArrayList sources, String rootName) {
        this.result = result;
        this.activity = activity;
        this.record = record;
        this.sources = sources;
        this.rootName = rootName;
    }

    @Override
    public final void run() {
        Object result = this.result;
        HistoryRecord record = this.record;
        ArrayList sources = this.sources;
        String rootName = this.rootName;
        MainActivity activity = this.activity;
        if (!(result instanceof b.Failure)) {
            FavoriteIdentity favoriteIdentity = (FavoriteIdentity) result;
            // Endpoint behind the stored retry ticket, or a failure if it cannot be resolved.
            Object currentEndpoint;
            try {
                String currentTicket = record.retryTicket;
                // If isBlank holds for the stored ticket, the ticket is treated as absent and no
                // native lookup is made.
                if (StringsKt.isBlank(currentTicket)) {
                    currentTicket = null;
                }
                currentEndpoint = currentTicket != null ? NativeBridge.nativeTicketEndpointId(currentTicket) : null;
            } catch (Throwable error) {
                currentEndpoint = new b.Failure(error);
            }
            // A failed lookup counts as no endpoint, so only the online and ticket checks below
            // apply.
            String endpointId = (String) (!(currentEndpoint instanceof b.Failure) ? currentEndpoint : null);
            String ticket;
            if (endpointId != null && !endpointId.equals(favoriteIdentity.endpointId)) {
                TextUtils2.showStringResource(R.string.favorite_identity_changed, activity, "getString(...)");
            } else if (!favoriteIdentity.online || (ticket = favoriteIdentity.ticket) == null || StringsKt.isBlank(ticket)) {
                TextUtils2.showStringResource(R.string.favorite_offline, activity, "getString(...)");
            } else {
                // The favorite's current ticket is sent, not record.retryTicket.
                activity.startTransferService(record, sources, rootName, ticket);
            }
        }
        if (b.Failure.exceptionOf(result) != null) {
            if (!StringsKt.isBlank(record.retryTicket)) {
                activity.startTransferService(record, sources, rootName, record.retryTicket);
            } else {
                TextUtils2.showStringResource(R.string.retry_target_unavailable, activity, "getString(...)");
            }
        }
    }
}
