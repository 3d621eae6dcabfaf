/*
 * Runnable whose mode picks one of three jobs on target: mode 0 scans the LAN for a MainActivity
 * and posts the outcome to its UI thread, mode 1 scrolls a ScrollView to vertical offset arg, and
 * any other mode stops a TransferService that has nothing left to do.
 */
package app.transfer;

import android.content.Context;
import android.widget.ScrollView;

import cn.drasazo.android.MainActivity;
import cn.drasazo.android.TransferService;

public final class UiTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int arg;

    public UiTask(Object obj, int arg, int mode) {
        this.mode = mode;
        this.target = obj;
        this.arg = arg;
    }

    @Override
    public final void run() {
        Object result;
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                try {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Context applicationContext2 = mainActivity.getApplicationContext();
                    result = LanHelper.scanLanDevices(applicationContext, LanHelper.getOrCreateLanDeviceId(applicationContext2));
                } catch (Throwable th) {
                    // A failure is wrapped as a value instead of propagating, so
                    // DiscoveryResultRunnable receives a result in both cases together with arg.
                    result = new core.FailureValue(th);
                }
                mainActivity.runOnUiThread(new DiscoveryResultRunnable(arg, mainActivity, result));
                return;
            case 1:
                ((ScrollView) target).scrollTo(0, arg);
                return;
            default:
                TransferService transferService = (TransferService) target;
                int startId = arg;
                // The service stops only with no tasks, no keepAlive and LAN receive off; stopSelf
                // with startId does nothing if a newer start request has arrived since.
                if (transferService.tasks.isEmpty() && !transferService.keepAlive && !transferService.isLanReceiveEnabled()) {
                    transferService.stopForeground(1);
                    transferService.stopSelf(startId);
                    return;
                }
                return;
        }
    }
}
