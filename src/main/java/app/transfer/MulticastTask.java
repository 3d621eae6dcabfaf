/*
 * Runnable whose kind picks one of three jobs. Kind 0 runs a LAN discovery loop: it binds a
 * multicast socket on the discovery port and joins the group on each usable interface. It then
 * answers probe packets with the announcements LanDiscovery builds, and multicasts announcements
 * itself about once a second until the running flag is cleared. Kind 1 shows the activity's tasks
 * dialog when an approval is pending, and any other kind resets the TransferService identity.
 */
package app.transfer;

import android.net.wifi.WifiManager;
import android.os.SystemClock;

import cn.drasazo.android.MainActivity;
import cn.drasazo.android.TransferService;

import com.adehehe.fling.R;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import result.Failure;

public final class MulticastTask implements Runnable {
    public final int kind;
    /**
     * Cast according to kind: a LanDiscovery for 0, a MainActivity for 1 and a TransferService
     * otherwise.
     */
    public final Object target;

    public MulticastTask(int i2, Object obj) {
        super();
        this.kind = i2;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                LanDiscovery lanDiscovery = (LanDiscovery) this.target;
                // Time of the next announcement; 0 makes the first one go out at once.
                long nextAnnounceAt = 0L;
                // Set as soon as the socket exists, so cleanup also closes one whose setup failed.
                MulticastSocket multicastSocket = null;
                try {
                    // Created unbound so address reuse can be switched on before bind, since
                    // setReuseAddress has no defined effect once the socket is bound.
                    MulticastSocket multicastSocket2 = new MulticastSocket(null);
                    multicastSocket = multicastSocket2;
                    multicastSocket2.setReuseAddress(true);
                    multicastSocket2.setBroadcast(true);
                    multicastSocket2.bind(new InetSocketAddress(LanHelper.LAN_DISCOVERY_PORT));
                    // A time to live of 1 keeps outgoing multicast on the local network segment.
                    multicastSocket2.setTimeToLive(1);
                    // The 250 ms receive timeout wakes the loop regularly. It can then notice a
                    // cleared running flag and send its periodic announcement even when no probe
                    // arrives.
                    multicastSocket2.setSoTimeout(250);
                    lanDiscovery.socket = multicastSocket;
                    Iterator iterator = lanDiscovery.interfaces.iterator();
                    // Counts interfaces where joining succeeded; a failure on one interface is
                    // recorded as a Failure and skipped.
                    int joined = 0;
                    while (iterator.hasNext()) {
                        NetworkInterface networkInterface = (NetworkInterface) iterator.next();
                        if (networkInterface.supportsMulticast()) {
                            Object obj;
                            try {
                                multicastSocket.joinGroup(new InetSocketAddress(lanDiscovery.groupAddress, LanHelper.LAN_DISCOVERY_PORT), networkInterface);
                                obj = Unit.INSTANCE;
                            } catch (Throwable th) {
                                obj = new Failure(th);
                            }
                            if (!(obj instanceof Failure)) {
                                joined++;
                            }
                        }
                    }
                    // If no interface joined, one join on the socket's default interface is tried.
                    // A failure there is ignored so the loop still runs.
                    if (joined == 0) {
                        try {
                            multicastSocket.joinGroup(lanDiscovery.groupAddress);
                        } catch (Throwable th2) {
                        }
                    }
                    // The same buffer is reused for every receive, and a datagram longer than 2048
                    // bytes is cut to fit.
                    byte[] bArr = new byte[2048];
                    while (lanDiscovery.running.get()) {
                        try {
                            DatagramPacket datagramPacket = new DatagramPacket(bArr, 2048);
                            multicastSocket.receive(datagramPacket);
                            // 17 is the UTF-8 length of the probe string, so other packets are
                            // dropped before any decoding.
                            if (datagramPacket.getLength() == 17) {
                                byte[] data = datagramPacket.getData();
                                Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
                                int offset = datagramPacket.getOffset();
                                int length = datagramPacket.getLength();
                                Charset charset = StandardCharsets.UTF_8;
                                Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
                                if (new String(data, offset, length, charset).equals("DRASAZO_DISCOVER2")) {
                                    Iterable announcements = lanDiscovery.buildAnnouncements();
                                    if (announcements != null) {
                                        // Each announcement goes straight back to the probing
                                        // socket address. If an interface owns the sender's
                                        // address, it is made the outgoing interface first; lookup
                                        // or setting failures leave the current interface in
                                        // place.
                                        for (byte[] bArr3 : (Iterable<byte[]>) announcements) {
                                            Object obj3;
                                            try {
                                                obj3 = NetworkInterface.getByInetAddress(datagramPacket.getAddress());
                                            } catch (Throwable th4) {
                                                obj3 = new Failure(th4);
                                            }
                                            if (obj3 instanceof Failure) {
                                                obj3 = null;
                                            }
                                            NetworkInterface networkInterface2 = (NetworkInterface) obj3;
                                            if (networkInterface2 != null) {
                                                try {
                                                    multicastSocket.setNetworkInterface(networkInterface2);
                                                } catch (Throwable th5) {
                                                }
                                            }
                                            multicastSocket.send(new DatagramPacket(bArr3, bArr3.length, datagramPacket.getSocketAddress()));
                                        }
                                    }
                                }
                            }
                        } catch (SocketTimeoutException unused) {
                        }
                        // elapsedRealtime is monotonic, so wall-clock changes neither delay nor
                        // repeat announcements. After each announcement the next is due 1000 ms
                        // later.
                        long jElapsedRealtime = SystemClock.elapsedRealtime();
                        if (jElapsedRealtime >= nextAnnounceAt) {
                            lanDiscovery.sendAnnouncements(multicastSocket);
                            nextAnnounceAt = 1000 + jElapsedRealtime;
                        }
                    }
                } catch (Exception e) {
                    // An error is reported only while running is still set; once the flag is
                    // cleared, the error is dropped without a callback. A missing exception
                    // message is replaced by a string resource.
                    if (lanDiscovery.running.get()) {
                        TransferErrorHandler callback = lanDiscovery.callback;
                        String message = e.getMessage();
                        if (message == null) {
                            message = lanDiscovery.appContext.getString(R.string.text_101);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        callback.invoke(message);
                    }
                } finally {
                    // Cleanup runs on both normal exit and failure. The socket leaves the group,
                    // closes and is detached from LanDiscovery, and running is cleared so the
                    // state reads stopped. The multicast lock is released only if it is still
                    // held.
                    if (multicastSocket != null) {
                        try {
                            multicastSocket.leaveGroup(lanDiscovery.groupAddress);
                        } catch (Throwable th6) {
                        }
                    }
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                    lanDiscovery.socket = null;
                    lanDiscovery.running.set(false);
                    WifiManager.MulticastLock multicastLock = lanDiscovery.multicastLock;
                    if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                // The dialog is shown only while the activity is neither finishing nor destroyed,
                // so a task that runs late does not open a dialog on a closing activity.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed() && mainActivity.hasPendingApproval()) {
                    mainActivity.showTasksDialog();
                    return;
                }
                return;
            }
            default: {
                boolean zFlag = TransferService.flag;
                ((TransferService) this.target).resetIdentity();
                return;
            }
        }
    }
}
