/*
 * Promotes the transfer service to the foreground with the given notification, under notification
 * id 73.
 */
package app.transfer;

import android.app.Notification;

import cn.drasazo.android.TransferService;

public abstract class ServiceNotifier {
    public static void startForeground(TransferService service, Notification notification) {
        service.startForeground(73, notification, 1);
    }
}
