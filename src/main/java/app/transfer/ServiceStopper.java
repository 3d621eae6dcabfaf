/*
 * Runs after a transfer ends to decide what happens to LAN receive: while receive stays enabled
 * and no stop was requested, it either does nothing or restarts receiving from retry attempt 0;
 * otherwise it clears the stop request, stops receiving and lets the service stop if idle.
 */
package app.transfer;

import cn.drasazo.android.TransferService;

public final class ServiceStopper implements Runnable {
    public final TransferService service;
    public final int startId;
    public final boolean stopWhenIdle;

    public ServiceStopper(int startId, TransferService service, boolean stopWhenIdle) {
        this.service = service;
        this.startId = startId;
        this.stopWhenIdle = stopWhenIdle;
    }

    @Override
    public final void run() {
        TransferService transferService = service;
        int startId = this.startId;
        boolean stopWhenIdle = this.stopWhenIdle;
        if (!transferService.stopAfterTransfer && transferService.isLanReceiveEnabled()) {
            if (stopWhenIdle) {
                transferService.stopLanReceive();
                transferService.restartLanReceiveDelayed(startId, 0);
                return;
            }
            return;
        }
        // Clearing the flag first means one stop request is consumed by this single run.
        transferService.stopAfterTransfer = false;
        transferService.stopLanReceive();
        transferService.stopIfIdle(startId);
    }
}
