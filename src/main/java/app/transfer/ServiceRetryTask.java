/*
 * Retries starting LAN receive on a service: it stops the service when receiving is disabled, asks
 * for another delayed retry while the tasks map holds key 0, and otherwise starts receiving.
 */
package app.transfer;

import cn.drasazo.android.TransferService;

public final class ServiceRetryTask implements Runnable {
    public final TransferService service;
    public final int startId;
    public final int attempt;

    public ServiceRetryTask(TransferService transferService, int startId, int attempt) {
        this.service = transferService;
        this.startId = startId;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        TransferService transferService = service;
        if (!transferService.isLanReceiveEnabled()) {
            transferService.stopIfIdle(startId);
            return;
        }
        if (transferService.tasks.containsKey(0L)) {
            int current = attempt;
            // Attempts 0 through 19 request attempt+1; at 20 it returns without retrying or
            // starting, so a chain begun at 0 reschedules at most 20 times.
            if (current < 20) {
                transferService.restartLanReceiveDelayed(startId, current + 1);
                return;
            }
            return;
        }
        transferService.startLanReceive(startId);
    }
}
