/*
 * Announces this device on the local network over UDP port 47777. The constructor takes a
 * multicast lock, resolves the discovery group and collects usable interfaces. buildAnnouncements
 * turns the local address, device name and model into two tab-separated datagrams.
 * sendAnnouncements pushes them through a socket given by the caller to the multicast group, to
 * each interface's subnet broadcast addresses and to the limited broadcast address. stop clears
 * the running flag and closes the socket held in the socket field. Nothing is sent until
 * localAddress is non-blank.
 */
package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LanDiscovery {
    private static final String DISCOVERY_GROUP = "239.255.77.77";
    private static final int DISCOVERY_PORT = 47777;

    public final Context appContext;
    public final String deviceName;
    public final TransferErrorHandler callback;
    /**
     * Run flag shared with stop, which clears it.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final WifiManager.MulticastLock multicastLock;
    public final InetAddress groupAddress;
    public final InetSocketAddress groupSocketAddress;
    public final List interfaces;

    /**
     * Volatile, so that stop sees a socket assigned by another thread.
     */
    public volatile MulticastSocket socket;
    /**
     * Starts empty; while it is blank, buildAnnouncements returns null and nothing is sent.
     */
    public volatile String localAddress = "";

    public LanDiscovery(Context context, String str, TransferErrorHandler transferErrorHandler) {
        try {
            this.deviceName = str;
            this.callback = transferErrorHandler;
            this.appContext = context.getApplicationContext();
            // Wi-Fi normally filters incoming multicast packets unless a multicast lock is held.
            this.multicastLock = LanHelper.acquireMulticastLock(this.appContext, "DrasaZo-LAN-receiver");
            this.groupAddress = InetAddress.getByName(DISCOVERY_GROUP);
            this.groupSocketAddress = new InetSocketAddress(this.groupAddress, DISCOVERY_PORT);
            this.interfaces = LanHelper.getUsableInterfaces();
        } catch (Throwable thrown) {
            // A checked failure, such as an unknown host from getByName, leaves the constructor
            // unchanged even though it is not declared.
            throw rethrow(thrown);
        }
    }

    public final List buildAnnouncements() throws IOException {
        String str = this.localAddress;
        Context context = this.appContext;
        SharedPreferences prefs = context.getSharedPreferences("fling_settings", 0);
        // The allow_lan_discovery setting counts as on when it was never saved.
        if (!StringsKt.isBlank(str) && prefs.getBoolean("allow_lan_discovery", true)) {
            String specialCanonicalChars = LanHelper.getDeviceName(this.appContext);
            Charset charset = StandardCharsets.UTF_8;
            byte[] bytes2 = specialCanonicalChars.getBytes(charset);
            // URL-safe, unpadded, unwrapped Base64 keeps tabs and newlines out of the encoded
            // fields, so a tab can safely separate them.
            int flag = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
            String encodeToString = Base64.encodeToString(bytes2, flag);
            byte[] bytes3 = str.getBytes(charset);
            String encodeToString2 = Base64.encodeToString(bytes3, flag);
            String model = Build.MODEL;
            if (model == null) {
                model = "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < model.length(); i++) {
                char ch = model.charAt(i);
                if (!Character.isISOControl(ch)) {
                    sb.append(ch);
                }
            }
            // Control characters are dropped, whitespace is trimmed and the result is capped at 80
            // characters; for example, "Pixel 7\n" becomes "Pixel 7".
            String trimmedModel = StringsKt.take(StringsKt.trim(sb.toString()).toString(), 80);
            byte[] bytes = trimmedModel.getBytes(StandardCharsets.UTF_8);
            String encodeToString3 = Base64.encodeToString(bytes, flag);
            // One announcement per advertised device type.
            byte[][] messages = new byte[2][];
            // The fields in order are the DRASAZO2 tag, deviceName as given, the encoded device
            // name, the encoded local address, the device type and the encoded model; the two
            // messages differ only in the type.
            messages[0] = ("DRASAZO2\t" + this.deviceName + "\t" + encodeToString + "\t" + encodeToString2 + "\tphone\t" + encodeToString3).getBytes(charset);
            messages[1] = ("DRASAZO2\t" + this.deviceName + "\t" + encodeToString + "\t" + encodeToString2 + "\tandroid\t" + encodeToString3).getBytes(charset);
            return CollectionsKt.listOf(messages);
        }
        // null means the device should not announce itself.
        return null;
    }

    public final void stop() {
        this.running.set(false);
        MulticastSocket multicastSocket = this.socket;
        if (multicastSocket != null) {
            multicastSocket.close();
        }
    }

    /**
     * Sends nothing when buildAnnouncements returns null. Each send is wrapped in its own try
     * block, so a failure to one destination is ignored and the remaining packets still go out.
     */
    public final void sendAnnouncements(MulticastSocket multicastSocket) throws IOException {
        List<byte[]> messages = this.buildAnnouncements();
        if (messages != null) {
            multicastSocket.setBroadcast(true);
            Iterator iterator;
            // With no usable interfaces, each message goes to the group and to the limited
            // broadcast address through the socket's default interface.
            if (this.interfaces.isEmpty()) {
                iterator = messages.iterator();
                byte[] message2;
                while (true) {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    message2 = (byte[]) iterator.next();
                    try {
                        multicastSocket.send(new DatagramPacket(message2, message2.length, this.groupSocketAddress));
                    } catch (Throwable ignored) {
                    }
                    try {
                        multicastSocket.send(new DatagramPacket(message2, message2.length, InetAddress.getByName("255.255.255.255"), DISCOVERY_PORT));
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                Iterator iterator2 = this.interfaces.iterator();
                while (iterator2.hasNext()) {
                    NetworkInterface networkInterface = (NetworkInterface) iterator2.next();
                    iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        byte[] payload = (byte[]) iterator.next();
                        byte[] payloadCopy = payload;
                        try {
                            // Pins outgoing multicast to this interface; if that call fails, only
                            // this group send is skipped.
                            multicastSocket.setNetworkInterface(networkInterface);
                            multicastSocket.send(new DatagramPacket(payloadCopy, payloadCopy.length, this.groupSocketAddress));
                        } catch (Throwable ignored) {
                        }
                        // Also send to each distinct subnet broadcast address of this interface.
                        Iterable interfaceAddresses = networkInterface.getInterfaceAddresses();
                        ArrayList arrayList = new ArrayList();
                        Iterator addressIterator = interfaceAddresses.iterator();
                        while (addressIterator.hasNext()) {
                            InetAddress broadcast = ((InterfaceAddress) addressIterator.next()).getBroadcast();
                            if (broadcast != null) {
                                arrayList.add(broadcast);
                            }
                        }
                        // Broadcast addresses are de-duplicated by host address, keeping the order
                        // of first occurrence.
                        Set set = new HashSet();
                        ArrayList elements = new ArrayList();
                        Iterator inetAddress = arrayList.iterator();
                        while (inetAddress.hasNext()) {
                            Object next2 = inetAddress.next();
                            String hostAddress = ((InetAddress) next2).getHostAddress();
                            if (set.add(hostAddress)) {
                                elements.add(next2);
                            }
                        }
                        Iterator elementsIterator = elements.iterator();
                        while (elementsIterator.hasNext()) {
                            InetAddress inetAddress2 = (InetAddress) elementsIterator.next();
                            try {
                                multicastSocket.send(new DatagramPacket(payloadCopy, payloadCopy.length, inetAddress2, DISCOVERY_PORT));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                // After all interfaces are done, each message also goes once to the limited
                // broadcast address. For example, two interfaces with one broadcast address each
                // give 2 × 2 × 2 + 2 = 10 packets for the two messages.
                iterator = messages.iterator();
                byte[] broadcastPayload;
                while (iterator.hasNext()) {
                    broadcastPayload = (byte[]) iterator.next();
                    byte[] message3 = broadcastPayload;
                    try {
                        multicastSocket.send(new DatagramPacket(message3, message3.length, InetAddress.getByName("255.255.255.255"), DISCOVERY_PORT));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
