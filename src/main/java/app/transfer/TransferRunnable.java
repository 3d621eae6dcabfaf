/*
 * Reports a finished transfer task to the service by calling onTaskEnded with it. The mode is
 * stored, but both branches make the same call, so every mode behaves alike.
 */
package app.transfer;

import cn.drasazo.android.TransferService;

public final class TransferRunnable implements Runnable {
    public final int mode;
    public final TransferService service;
    public final TransferRun task;

    public TransferRunnable(TransferService service, TransferRun task, int mode) {
        this.mode = mode;
        this.service = service;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    boolean running = TransferService.isRunning;
                    service.onTaskEnded(task);
                    break;
                }
            default:
                {
                    boolean running = TransferService.isRunning;
                    service.onTaskEnded(task);
                    break;
                }
        }
    }
}
