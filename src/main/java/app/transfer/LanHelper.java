/*
 * Finds peer devices on the local network and moves received files into public Downloads storage,
 * alongside small helpers for names, locales, paths and collections. scanLanDevices holds a Wi-Fi
 * multicast lock, calls sendDiscoveryProbe over the interfaces from getUsableInterfaces, and turns
 * each reply into a DiscoveredDevice through parseDiscoveryPacket until a six-second deadline
 * passes. On the receive side, saveAllReceived and collectReceivedFiles hand each item to
 * saveReceivedItem. That method copies through plain files below API 29 (copyLegacyEntry) or
 * inserts MediaStore rows that share one DownloadsIndex (copyToMediaStore), so name clashes are
 * settled across the whole batch. Both paths record a ReceivedLocation per relative path, and the
 * temporary sources are deleted only after every item has been saved.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import b.Failure;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.io.FilePathComponents;
import cn.drasazo.android.MainActivity;
import com.adehehe.fling.R;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds only static helpers and has no instance state; the shared state is passed in by callers,
 * such as the DownloadsIndex and the result map used during a save.
 */
public abstract class LanHelper {
    /**
     * Destination port for every discovery probe. Replies come back to whatever ephemeral port
     * scanLanDevices bound its socket to, not to this port.
     */
    static final int LAN_DISCOVERY_PORT = 47777;

    /**
     * Returns a raw List of NetworkInterface. Any exception while enumerating gives an empty list,
     * and an empty list makes sendDiscoveryProbe fall back to sends on no particular interface.
     */
    public static List getUsableInterfaces() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            // The platform may return null when no interfaces exist; that case is treated like an
            // empty list.
            if (enumeration == null) return EmptyList.INSTANCE;
            ArrayList even = new ArrayList<>();
            while (enumeration.hasMoreElements()) {
                NetworkInterface next = enumeration.nextElement();
                List<InterfaceAddress> p = next.getInterfaceAddresses();
                Intrinsics.checkNotNullExpressionValue(p, "getInterfaceAddresses(...)");
                // only interfaces that are up, not loopback or virtual, and have an IPv4 address with an IPv4 broadcast
                if (next.isUp() && !next.isLoopback() && !next.isVirtual() && !p.isEmpty() && p.stream().anyMatch(address -> (address.getAddress() instanceof Inet4Address && (address.getBroadcast() instanceof Inet4Address)))) even.add(next);
            }
            return even;
        }
        catch (Throwable th) {
            return EmptyList.INSTANCE;
        }
    }

    /**
     * Returns the SHA-256 of the trimmed secure Android ID, or null when the setting cannot be
     * read, is null or blank, or hashing fails. The id is never returned in plain form.
     */
    public static String getAndroidIdHash(Context context) {
        String string;
        try {
            string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        catch (Throwable th) {
            string = null;
        }
        if (string == null) return null;
        String string2 =
            StringsKt.trim(string).toString();
        if (string2 == null) return null;
        // A trimmed empty id is turned into null so that a blank setting is not hashed.
        if (string2.length() <= 0) string2 = null;
        if (string2 == null) return null;
        byte[] bytes;
        try {
            MessageDigest sHA_256 = MessageDigest.getInstance("SHA-256");
            Charset uTF_8 = java.nio.charset.StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(uTF_8, "UTF_8");
            byte[] bytes2 = string2.getBytes(uTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            bytes = sHA_256.digest(bytes2);
        }
        catch (Throwable th) {
            bytes = null;
        }
        // The joinToString arguments are separator, prefix and postfix all empty, with limit -1
        // (no truncation). Each digest byte is rendered by ValueMapper(0) and the results are
        // concatenated.
        return bytes == null ? null : ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ValueMapper(0));
    }

    /**
     * Turns an expected element count into a hash table capacity that holds that many entries
     * under the default 0.75 load factor. Examples: 2 gives 3, 12 gives 12 / 0.75 + 1 = 17, and
     * anything from 2^30 up gives Integer.MAX_VALUE so the float maths cannot overflow. Negative
     * input is returned unchanged.
     */
    public static final int hashMapCapacity(int expectedSize) {
        if (expectedSize < 0) return expectedSize;
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < 1073741824) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    /**
     * Reports whether MediaStore Downloads already has a .nomedia row in the given relative
     * folder. createNomediaFolder uses this to stay idempotent.
     */
    public static boolean hasNomediaFile(Context context, String relativePath) throws IOException, IllegalAccessException, InvocationTargetException {
        // MediaStore stores relative_path with a trailing slash, so "Download/X" must be queried
        // as "Download/X/" or it never matches.
        Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "relative_path=? AND _display_name=?", new String[] {relativePath + "/", ".nomedia"}, null);
        boolean bl = false;
        if (cursor != null) {
            Throwable throwable = null;
            try {
                // moveToFirst is true only when at least one matching row exists. A null cursor
                // leaves the result false.
                bl =
                    cursor.moveToFirst();
            }
            catch (Throwable th) {
                throwable = th;
                // Rethrowing first and closing in finally acts like try-with-resources: a failure
                // on close is attached to the original error as suppressed instead of replacing
                // it.
                throw th;
            }
            finally {
                LanHelper.closeWithSuppressed(cursor, throwable);
            }
        }
        return bl;
    }

    /**
     * Maps the device type reported by a peer onto the fixed set of types this app displays.
     * Matching is exact and case-sensitive, so "phone" becomes "android", "mac" becomes "macos",
     * and "Android" or any unknown value becomes "other".
     */
    public static String normalizeDeviceType(String string) {
        switch (string) {
            case "iphone": return "iphone";
            case "android": return "android";
            case "mac": case "macos": return "macos";
            case "ipad": return "ipad";
            case "phone": return "android";
            case "linux": return "linux";
            case "windows": case "windows_pc": return "windows_pc";
        }
        return "other";
    }

    /**
     * Reads the reader to end of stream in 8192-char chunks and returns the whole text. It does
     * not close the reader; the caller owns it.
     */
    public static final String readAllText(java.io.Reader reader) throws IOException {
        java.io.StringWriter stringWriter = new java.io.StringWriter();
        char[] cArray = new char[8192];
        int n = reader.read(cArray);
        while (n >= 0) {
            stringWriter.write(cArray, 0, n);
            n = reader.read(cArray);
        }
        String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Runs one LAN discovery round of about six seconds and returns the peers that answered,
     * sorted by ItemComparator(0). The second argument is this device's id, used to drop its own
     * announcements. If no probe could be sent at all during the round, it throws an IOException
     * with a localized message instead of returning an empty list.
     */
    public static List<DiscoveredDevice> scanLanDevices(Context context, String str) throws IOException {
        // A null lock (Wi-Fi unavailable or acquire failed) does not stop the scan; it only means
        // multicast replies may not be delivered.
        WifiManager.MulticastLock multicastLock = acquireMulticastLock(context, "DrasaZo-LAN-scan");
        try {
            // The socket is created unbound and then bound to port 0, which lets the system pick a
            // free ephemeral port for sending probes and receiving replies.
            MulticastSocket multicastSocket = new MulticastSocket(null);
            multicastSocket.bind(new InetSocketAddress(0));
            // A TTL of 1 keeps multicast probes on the local link.
            multicastSocket.setTimeToLive(1);
            multicastSocket.setBroadcast(true);
            // The 150 ms receive timeout lets the loop wake up often enough to re-send probes
            // every 600 ms and to notice the deadline.
            multicastSocket.setSoTimeout(150);
            try {
                List<NetworkInterface> list = LanHelper.getUsableInterfaces();
                LinkedHashMap<String, DiscoveredDevice> linkedHashMap = new LinkedHashMap<>();
                // Deadline of 6000 ms measured on the monotonic clock, so wall-clock changes
                // cannot stretch or cut the scan.
                long l = SystemClock.elapsedRealtime() + 6000L;
                // A single 60000-byte buffer is reused for every datagram, which is larger than
                // any discovery reply is expected to be.
                byte[] byArray = new byte[60000];
                int n = 0;
                // Time of the next probe. Starting at 0 makes the first pass send at once.
                long l2 = 0L;
                while (SystemClock.elapsedRealtime() < l) {
                    long l3 = SystemClock.elapsedRealtime();
                    if (l3 >= l2) {
                        // n counts successful sends across the whole scan. It is what decides
                        // between returning results and throwing at the end.
                        n += LanHelper.sendDiscoveryProbe(multicastSocket, list);
                        l2 = l3 + 600;
                    }
                    try {
                        DiscoveredDevice discoveredDevice;
                        DatagramPacket datagramPacket = new DatagramPacket(byArray, byArray.length);
                        multicastSocket.receive(datagramPacket);
                        // Only the received length is copied, because the shared buffer still
                        // holds bytes from longer earlier packets.
                        byte[] byArray2 = Arrays.copyOf(byArray, datagramPacket.getLength());
                        Intrinsics.checkNotNullExpressionValue(byArray2, "copyOf(...)");
                        String string = datagramPacket.getAddress().getHostAddress();
                        // An empty host string is passed on when the sender address has no textual
                        // form.
                        if (string == null) string = "";
                        // Packets that are malformed, foreign or from this device parse to null
                        // and are skipped.
                        if ((discoveredDevice = LanHelper.parseDiscoveryPacket(context, byArray2, str, string)) == null) continue;
                        // Keyed by device id, so repeated replies from one peer collapse into one
                        // entry. A later reply replaces the stored device but keeps its original
                        // insertion position.
                        linkedHashMap.put(discoveredDevice.deviceId, discoveredDevice);
                    }
                    catch (SocketTimeoutException socketTimeoutException) {
                        // no reply within the socket timeout; keep probing until the deadline
                    }
                }
                // Non-zero n means at least one probe left the socket. Getting no replies is then
                // a normal empty result, not an error.
                if (n != 0) return CollectionsKt.sortedWith(linkedHashMap.values(), new ItemComparator(0));
                throw new IOException(context.getString(R.string.text_100));
            }
            finally {
                multicastSocket.close();
            }
        }
        finally {
            // The lock is not reference-counted, so one release fully frees it. The isHeld check
            // avoids releasing a lock that was never acquired.
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        }
    }

    /**
     * Sends the fixed discovery payload to the multicast group and to broadcast addresses, and
     * returns how many sends succeeded. With interfaces present, each one gets a multicast send
     * bound to it plus one send per distinct broadcast address it has, and a final limited
     * broadcast follows. Example: two interfaces with one broadcast address each, all sends
     * succeeding, gives 2 + 2 + 1 = 5.
     */
    public static int sendDiscoveryProbe(MulticastSocket socket, List<NetworkInterface> networkInterfaces) throws SocketException, UnknownHostException {
        Charset uTF_8 = java.nio.charset.StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(uTF_8, "UTF_8");
        // The payload is the same ASCII marker on every call; peers recognise probes by it.
        byte[] byArray = "DRASAZO_DISCOVER2".getBytes(uTF_8);
        Intrinsics.checkNotNullExpressionValue(byArray, "getBytes(...)");
        InetAddress inetAddress = InetAddress.getByName("239.255.77.77");
        socket.setBroadcast(true);
        int n = 0;
        // each successful send is counted; failed sends are skipped
        if (networkInterfaces.isEmpty()) {
            try {
                socket.send(new DatagramPacket(byArray, byArray.length, inetAddress, LanHelper.LAN_DISCOVERY_PORT));
                n += 1;
            }
            catch (Throwable th) {
                // not counted
            }
            try {
                socket.send(new DatagramPacket(byArray, byArray.length, InetAddress.getByName("255.255.255.255"), LAN_DISCOVERY_PORT));
                return n + 1;
            }
            catch (Throwable th) {
                return n;
            }
        }
        for (NetworkInterface networkInterface : networkInterfaces) {
            try {
                // Pins the outgoing multicast interface so the group send leaves through this
                // interface rather than the default one. A failure here skips the multicast send
                // but still attempts the broadcasts.
                socket.setNetworkInterface(networkInterface);
                socket.send(new DatagramPacket(byArray, byArray.length, inetAddress, LAN_DISCOVERY_PORT));
                ++n;
            }
            catch (Throwable th) {
                // not counted
            }
            // The set is created per interface, so duplicate broadcast addresses are removed only
            // within one interface, not across interfaces.
            HashSet<String> hashSet = new HashSet<>();
            List<InetAddress> list2 = networkInterface.getInterfaceAddresses().stream().map(InterfaceAddress::getBroadcast).filter(java.util.Objects::nonNull).collect(Collectors.toList());
            // hashSet.add returns false for a host address already seen, which filters repeats
            // while keeping first-seen order.
            for (InetAddress inetAddress2 : list2.stream().filter(inetAddress3 -> hashSet.add(inetAddress3.getHostAddress())).collect(Collectors.toList())) {
                try {
                    socket.send(new DatagramPacket(byArray, byArray.length, inetAddress2, LAN_DISCOVERY_PORT));
                    ++n;
                }
                catch (Throwable th) {
                    // not counted
                }
            }
        }
        try {
            // One limited broadcast is added after the loop, no matter how many interfaces were
            // handled.
            socket.send(new DatagramPacket(byArray, byArray.length, InetAddress.getByName("255.255.255.255"), LAN_DISCOVERY_PORT));
            return n + 1;
        }
        catch (Throwable th) {
            return n;
        }
    }

    /**
     * Builds a read-only-in-intent set that keeps argument order. Duplicates collapse, so (a, b,
     * a) gives [a, b]. Zero arguments give the shared empty set and one argument gives an
     * immutable singleton.
     */
    public static Set orderedSetOf(Object ... elements) {
        if (elements.length == 0) return EmptySet.INSTANCE;
        if (elements.length == 1) {
            Set set = Collections.singleton(elements[0]);
            Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
            return set;
        }
        // The capacity comes from hashMapCapacity, so the set does not rehash while it is being
        // filled.
        LinkedHashSet set = new LinkedHashSet(hashMapCapacity(elements.length));
        for (Object element : elements) set.add(element);
        return set;
    }

    /**
     * Maps a BCP 47 tag to one of the app's supported locales by its language part alone, so
     * "zh-TW" gives SIMPLIFIED_CHINESE and "en-GB" gives ENGLISH. An unsupported language returns
     * null, which callers take as a signal to try the next candidate.
     */
    public static Locale localeFromLanguageTag(String languageTag) {
        String lowerCase = Locale.forLanguageTag(languageTag).getLanguage().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return switch (lowerCase) {
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "en" -> Locale.ENGLISH;
            case "fr" -> Locale.FRENCH;
            case "de" -> Locale.GERMAN;
            case "ja" -> Locale.JAPANESE;
            case "ko" -> Locale.KOREAN;
            case "it" -> Locale.ITALIAN;
            // Spanish has no Locale constant, so a bare language locale is built.
            case "es" -> new Locale("es");
            default -> null;
        };
    }

    /**
     * Unwraps a result object: a Failure rethrows its stored exception as is, even a checked one,
     * and any other value returns silently.
     */
    public static final void throwIfFailed(Object obj) {
        if (!(obj instanceof Failure)) return;
        throw LanHelper.<RuntimeException>sneakyThrow(((Failure)obj).exception);
    }

    /**
     * Splits a path into its root and its name parts. Example with '/' as separator: "/a/b" gives
     * root "/" and parts [a, b], while "a/b" gives an empty root and the same parts. A path that
     * is only a root gives an empty part list.
     */
    public static final FilePathComponents splitPath(File file) {
        String path = file.getPath();
        Intrinsics.checkNotNull(path);
        int rootLength = LanHelper.rootPrefixLength(path);
        String string = path.substring(0, rootLength);
        Intrinsics.checkNotNullExpressionValue(string, "substring(...)");
        String string2 = path.substring(rootLength);
        Intrinsics.checkNotNullExpressionValue(string2, "substring(...)");
        List list;
        if (string2.isEmpty()) {
            list = EmptyList.INSTANCE;
        }
        else {
            // Splitting keeps empty segments, so a doubled separator yields an empty-named File in
            // the list.
            List<String> parts = StringsKt.split(string2, new char[] {File.separatorChar}, false, 0);
            ArrayList<File> files = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : parts) files.add(new File(part));
            list = files;
        }
        return new FilePathComponents(new File(string), list);
    }

    /**
     * Returns a File in the directory whose name is free: the name itself, else
     * DocumentUtils.numberedName with 1, 2 and so on, taking the first that does not exist. It
     * only checks existence and creates nothing, so the caller must create the file.
     */
    public static File uniqueFile(File directory, String name) {
        File file = new File(directory, name);
        if (!file.exists()) return file;
        int n = 1;
        while (true) {
            File file2;
            String s = DocumentUtils.numberedName(name, n);
            if (!(file2 = new File(directory, s)).exists()) return file2;
            ++n;
        }
    }

    /**
     * Wraps the context in a configuration whose locale comes from the stored app_language
     * setting, falling back to English. With "system", the first device locale the app supports
     * wins: system locales [pt-BR, de-DE] give GERMAN because pt maps to null.
     */
    public static Context createLocalizedContext(Context context) {
        Locale locale = null;
        String appLanguage = context.getSharedPreferences("fling_settings", 0).getString("app_language", "system");
        // getString can still return null if the key holds an explicit null, so the default is
        // applied again.
        if (appLanguage == null) appLanguage = "system";
        if (appLanguage.equals("system")) {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            Intrinsics.checkNotNullExpressionValue(locales, "getLocales(...)");
            // first system locale that the app supports
            for (int index = 0; index < locales.size(); index++) {
                String languageTag = locales.get(index).toLanguageTag();
                Intrinsics.checkNotNullExpressionValue(languageTag, "toLanguageTag(...)");
                locale = LanHelper.localeFromLanguageTag(languageTag);
                if (locale != null) break;
            }
        }
        else {
            locale = LanHelper.localeFromLanguageTag(appLanguage);
        }
        if (locale == null) locale = Locale.ENGLISH;
        // The current configuration is copied so that only the locale changes and every other
        // setting is kept.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localized = context.createConfigurationContext(configuration);
        Intrinsics.checkNotNullExpressionValue(localized, "createConfigurationContext(...)");
        return localized;
    }

    /**
     * Creates and acquires a Wi-Fi multicast lock with the given tag, or returns null if the Wi-Fi
     * service is missing or any step throws. The thrown IllegalStateException is caught here too,
     * so callers only ever see null.
     */
    public static WifiManager.MulticastLock acquireMulticastLock(Context context, String string) {
        try {
            Object systemService = context.getApplicationContext().getSystemService("wifi");
            WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager)systemService : null;
            if (wifiManager == null) throw new IllegalStateException("Wi-Fi multicast is unavailable");
            WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock(string);
            // With reference counting off, repeated acquires do not stack and a single release
            // frees the lock.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            return multicastLock;
        }
        catch (Throwable th) {
            return null;
        }
    }

    /**
     * Checks a sub-range [fromIndex, toIndex) of a collection of the given size. Bounds are
     * checked before order: (2, 5, 4) throws IndexOutOfBoundsException, while (3, 2, 4) throws
     * IllegalArgumentException.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
    }

    /**
     * Closes a resource after a block ended. With no pending error, close failures propagate
     * normally. With a pending error, a close failure is attached to it as suppressed and
     * swallowed, so the original error stays the one that is thrown.
     */
    public static final void closeWithSuppressed(java.io.Closeable closeable, Throwable th) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) return;
        if (th == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        }
        catch (Throwable th2) {
            // If close rethrows the very same Throwable, attaching it to itself would fail, so it
            // is skipped.
            if (th == th2) return;
            Integer api_level = i.SdkLevel.value;
            // below level 19 the stored Method is invoked instead of addSuppressed
            if (api_level != null && api_level < 19) {
                Method method = h.AddSuppressedMethod.method;
                if (method != null) method.invoke(th, th2);
                return;
            }
            th.addSuppressed(th2);
        }
    }

    /**
     * Clamps to [0, 1]. NaN fails both comparisons and is returned unchanged.
     */
    public static double clampUnit(double size) {
        if (size < 0.0) return 0.0;
        if (!(size > 1.0)) return size;
        return 1.0;
    }

    /**
     * Clamps into [0, bottom], so (7, 5) gives 5 and (-3, 5) gives 0. A negative bottom would make
     * the range empty, so it throws.
     */
    public static int clampInt(int size, int bottom) {
        if (bottom < 0) throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + bottom + " is less than minimum 0.");
        if (size < 0) return 0;
        if (!(size > bottom)) return size;
        return bottom;
    }

    /**
     * Identical references, including two nulls, compare equal without calling compareTo.
     * Otherwise the first value's compareTo decides.
     */
    public static int compareValues(Comparable comparable, Comparable comparable2) {
        if (!(comparable == comparable2)) return comparable.compareTo(comparable2);
        return 0;
    }

    /**
     * Saves every child of a temporary receive folder into public Downloads and then deletes that
     * folder, returning each saved item's location keyed by its path relative to the folder. The
     * folder is removed only after all children have been saved. Any save failure propagates first
     * and leaves the folder in place.
     */
    public static LinkedHashMap<String, ReceivedLocation> collectReceivedFiles(Context context, File file) throws IOException, IllegalAccessException, InvocationTargetException {
        DownloadsIndex downloadsIndex;
        Intrinsics.checkNotNullParameter(context, "context");
        // The DownloadsIndex is built once per call and shared, so names chosen for earlier
        // children are seen when naming later ones.
        downloadsIndex = Build.VERSION.SDK_INT >= 29 ? new DownloadsIndex(context) : null;
        LinkedHashMap<String, ReceivedLocation> linkedHashMap = new LinkedHashMap<>();
        File[] files = file.listFiles();
        // listFiles returns null for a missing or unreadable folder, which is treated as having no
        // children.
        for (File file2 : (files == null ? new File[] {} : files)) {
            Intrinsics.checkNotNull(file2);
            String string = file2.getName();
            Intrinsics.checkNotNullExpressionValue(string, "getName(...)");
            LanHelper.saveReceivedItem(context, file2, string, downloadsIndex, linkedHashMap);
        }
        // A folder that already vanished is not an error; only a failed deletion of an existing
        // one is.
        if (file.exists() && !FilesKt.deleteRecursively(file)) throw new IOException("Could not remove the temporary receive folder");
        return linkedHashMap;
    }

    /**
     * Below API 29 this writes directly into public Downloads/DrasaZo/Received and requires
     * WRITE_EXTERNAL_STORAGE; a result other than 0 means not granted. From 29 on it goes through
     * MediaStore and needs the DownloadsIndex.
     */
    public static void saveReceivedItem(Context context, File file, String string, DownloadsIndex downloadsIndex, LinkedHashMap<String, ReceivedLocation> linkedHashMap) throws IOException, IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 29) {
            Intrinsics.checkNotNullParameter((Object)context, "context");
            if (Build.VERSION.SDK_INT < 29 && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) throw new SecurityException("Storage permission is required");
            String string3 = Environment.DIRECTORY_DOWNLOADS;
            File object = Environment.getExternalStoragePublicDirectory(string3);
            LanHelper.copyLegacyEntry(file, new File(object, "DrasaZo/Received"), string, linkedHashMap);
        }
        else {
            String string2 = LanHelper.getReceivedDirPath();
            // From API 29 the MediaStore path cannot work without the index; the callers in this
            // class build it only on those versions.
            if (downloadsIndex == null) throw new IllegalStateException("Required value was null.");
            LanHelper.copyToMediaStore(context, file, string2, string, downloadsIndex, linkedHashMap);
        }
    }
    /**
     * Copies a file or a folder tree into a target directory on plain storage, recording each
     * entry under the key string. Folders are recorded with document URIs for themselves and their
     * parent. Files are recorded with their absolute path and the parent's document URI. Child
     * keys extend the parent key, so a folder "pics" holding "a.jpg" gives keys "pics" and
     * "pics/a.jpg".
     */
    public static void copyLegacyEntry(File file, File file2, String string, LinkedHashMap<String, ReceivedLocation> linkedHashMap) throws IOException, IllegalAccessException, InvocationTargetException {
        if (file.isDirectory()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // A clashing folder name gets a numbered variant instead of being merged into the
            // existing folder.
            File file3 = LanHelper.uniqueFile(file2, name);
            // The exists check keeps the step from failing when uniqueFile returns a path that
            // already exists.
            if (!file3.exists() && !file3.mkdirs()) throw new IOException("Could not create " + file.getName());
            String string4 = LanHelper.fileToDocumentUri(file3).toString();
            Intrinsics.checkNotNullExpressionValue(string4, "toString(...)");
            String string5 = LanHelper.fileToDocumentUri(file2).toString();
            Intrinsics.checkNotNullExpressionValue(string5, "toString(...)");
            String string3 = file3.getName();
            Intrinsics.checkNotNullExpressionValue(string3, "getName(...)");
            linkedHashMap.put(string, new ReceivedLocation(string4, string5, true, string3));
            File[] files = file.listFiles();
            for (File file4 : (files == null ? new File[] {} : files)) {
                Intrinsics.checkNotNull(file4);
                // Children go into the newly created folder under its possibly renamed name, while
                // their keys keep the original names.
                LanHelper.copyLegacyEntry(file4, file3, string + "/" + file4.getName(), linkedHashMap);
            }
            return;
        }
        // The target directory is created lazily here, because a top-level file may be the first
        // entry to need it.
        if (!file2.exists() && !file2.mkdirs()) throw new IOException("Could not create the public Downloads folder");
        String file6 = file.getName();
        Intrinsics.checkNotNullExpressionValue(file6, "getName(...)");
        File targetFile = LanHelper.uniqueFile(file2, file6);
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                try {
                    LanHelper.copyStream(fileInputStream, fileOutputStream);
                }
                catch (Throwable th) {
                    try {
                        throw th;
                    }
                    finally {
                        LanHelper.closeWithSuppressed(fileOutputStream, th);
                    }
                }
                fileOutputStream.close();
            }
            catch (Throwable th) {
                try {
                    throw th;
                }
                finally {
                    LanHelper.closeWithSuppressed(fileInputStream, th);
                }
            }
            fileInputStream.close();
        }
        catch (Exception e) {
            // A partly written copy is removed, so a failed transfer leaves no truncated file
            // behind.
            targetFile.delete();
            throw e;
        }
        String string6 = targetFile.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(string6, "getAbsolutePath(...)");
        String string7 = LanHelper.fileToDocumentUri(file2).toString();
        Intrinsics.checkNotNullExpressionValue(string7, "toString(...)");
        String string8 = targetFile.getName();
        Intrinsics.checkNotNullExpressionValue(string8, "getName(...)");
        linkedHashMap.put(string, new ReceivedLocation(string6, string7, false, string8));
    }
    /**
     * Saves a file or folder tree into MediaStore Downloads under the relative folder string,
     * recording each entry under the key string2. Names are checked case-insensitively against the
     * index, so receiving "Photo.JPG" where "photo.jpg" exists yields a numbered name. Folders
     * record document URIs; files record their content URI and the parent's document URI.
     */
    public static void copyToMediaStore(Context context, File file, String string, String string2, DownloadsIndex downloadsIndex, LinkedHashMap<String, ReceivedLocation> linkedHashMap) throws IOException, IllegalAccessException, InvocationTargetException {
        // lower-case names already taken, per Downloads folder key
        LinkedHashMap namesByFolder = downloadsIndex.filesByFolder;
        if (file.isDirectory()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            String parentKey = DownloadsIndex.normalizePath(string);
            Object taken = namesByFolder.get(parentKey);
            if (taken == null) {
                taken = new LinkedHashSet<>();
                namesByFolder.put(parentKey, taken);
            }
            Set takenNames = (Set) taken;
            int n = 0;
            while (true) {
                String string3 = n == 0 ? name : DocumentUtils.numberedName(name, n);
                String childKey = DownloadsIndex.normalizePath(string + "/" + string3);
                // A candidate folder name is free only if its lower-case form is unused in the
                // parent and no indexed folder already has that exact path. This keeps received
                // folders from merging into existing ones.
                if (!takenNames.contains(string3.toLowerCase(Locale.ROOT)) && !namesByFolder.containsKey(childKey)) {
                    takenNames.add(string3.toLowerCase(Locale.ROOT));
                    String folder = string + "/" + string3;
                    // Inserting the .nomedia entry is what makes the folder exist in MediaStore,
                    // and it also keeps its media out of gallery scans.
                    LanHelper.createNomediaFolder(context, folder);
                    String folderKey = DownloadsIndex.normalizePath(folder);
                    Object folderNames = namesByFolder.get(folderKey);
                    if (folderNames == null) {
                        folderNames = new LinkedHashSet<>();
                        namesByFolder.put(folderKey, folderNames);
                    }
                    ((Set) folderNames).add(".nomedia".toLowerCase(Locale.ROOT));
                    String string4 = LanHelper.pathToDocumentUri(folder).toString();
                    Intrinsics.checkNotNullExpressionValue(string4, "toString(...)");
                    String string6 = LanHelper.pathToDocumentUri(string).toString();
                    Intrinsics.checkNotNullExpressionValue(string6, "toString(...)");
                    linkedHashMap.put(string2, new ReceivedLocation(string4, string6, true, string3));
                    File[] fileArray = file.listFiles();
                    for (File file3 : (fileArray == null ? new File[] {} : fileArray)) {
                        Intrinsics.checkNotNull(file3);
                        // The recursion shares the same index and result map, so names reserved by
                        // siblings are visible to later entries.
                        LanHelper.copyToMediaStore(context, file3, folder, string2 + "/" + file3.getName(), downloadsIndex, linkedHashMap);
                    }
                    return;
                }
                ++n;
            }
        }
        ContentResolver contentResolver = context.getContentResolver();
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        String parentKey = DownloadsIndex.normalizePath(string);
        Object taken = namesByFolder.get(parentKey);
        if (taken == null) {
            taken = new LinkedHashSet<>();
            namesByFolder.put(parentKey, taken);
        }
        Set takenNames = (Set) taken;
        int n = 0;
        while (true) {
            String string5 = n == 0 ? name : DocumentUtils.numberedName(name, n);
            // add both tests and reserves the lower-case name in one step. The reservation stays
            // even if the insert below fails.
            if (takenNames.add(string5.toLowerCase(Locale.ROOT))) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", string5);
                String file4 = file.getName();
                Intrinsics.checkNotNullExpressionValue(file4, "getName(...)");
                contentValues.put("mime_type", DocumentUtils.mimeTypeOf(file4));
                contentValues.put("relative_path", string + "/");
                // The row is inserted as pending so it stays hidden from other apps until the
                // content is fully written.
                contentValues.put("is_pending", (Integer)1);
                Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) throw new IOException("Could not create " + file.getName() + " in Downloads");
                try {
                    OutputStream object = contentResolver.openOutputStream(uri, "w");
                    if (object == null) throw new IOException("Could not write " + file.getName() + " in Downloads");
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            LanHelper.copyStream(fileInputStream, object);
                        }
                        catch (Throwable throwable2) {
                            try {
                                throw throwable2;
                            }
                            finally {
                                LanHelper.closeWithSuppressed(fileInputStream, throwable2);
                            }
                        }
                        fileInputStream.close();
                    }
                    catch (Throwable throwable) {
                        try {
                            throw throwable;
                        }
                        finally {
                            LanHelper.closeWithSuppressed(object, throwable);
                        }
                    }
                    object.close();
                    // The stored display name is verified both before and after clearing
                    // is_pending, and each check corrects it or throws if it differs from the
                    // chosen name.
                    LanHelper.ensureDisplayName(context, uri, string5);
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("is_pending", (Integer)0);
                    contentResolver.update(uri, contentValues2, null, null);
                    LanHelper.ensureDisplayName(context, uri, string5);
                    String uriString = uri.toString();
                    Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");
                    String parentUri = LanHelper.pathToDocumentUri(string).toString();
                    Intrinsics.checkNotNullExpressionValue(parentUri, "toString(...)");
                    linkedHashMap.put(string2, new ReceivedLocation(uriString, parentUri, false, string5));
                    return;
                }
                catch (Exception e) {
                    // On failure the pending row is deleted so no empty or partial entry remains
                    // in Downloads.
                    contentResolver.delete(uri, null, null);
                    throw e;
                }
            }
            ++n;
        }
    }
    /**
     * Saves every existing item of the set into public Downloads and returns their locations keyed
     * by relative path. Items that no longer exist are skipped silently. Temporary copies are
     * deleted only after all saves succeed, and the first failed deletion throws after the saves
     * are already done.
     */
    public static LinkedHashMap<String, ReceivedLocation> saveAllReceived(Context context, Set<? extends File> items) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(items, "items");
        ArrayList<File> arrayList = new ArrayList<>();
        Iterator<? extends File> iterator = items.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (!file.exists()) continue;
            arrayList.add(file);
        }
        List<File> list = arrayList;
        // One DownloadsIndex is shared by all items, so top-level names chosen earlier in the loop
        // are reserved for later ones.
        DownloadsIndex downloadsIndex = Build.VERSION.SDK_INT >= 29 ? new DownloadsIndex(context) : null;
        LinkedHashMap<String, ReceivedLocation> linkedHashMap = new LinkedHashMap<>();
        for (File file3 : list) {
            String string = file3.getName();
            Intrinsics.checkNotNullExpressionValue(string, "getName(...)");
            LanHelper.saveReceivedItem(context, file3, string, downloadsIndex, linkedHashMap);
        }
        for (File object : list) {
            if (FilesKt.deleteRecursively(object)) continue;
            throw new IOException("Could not remove the temporary receive folder");
        }
        return linkedHashMap;
    }

    /**
     * Copies until end of stream through an 8192-byte buffer. It neither flushes nor closes either
     * stream; callers close both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] byArray = new byte[8192];
        int n = input.read(byArray);
        while (n >= 0) {
            output.write(byArray, 0, n);
            n = input.read(byArray);
        }
    }

    /**
     * Parses one discovery reply into a DiscoveredDevice, or returns null if the packet does not
     * match. A reply must be exactly six tab-separated fields: a fixed tag, a non-blank sender id
     * different from this device's id (the third argument), three Base64 text fields and a device
     * type. The fourth argument is the sender's host address. Any decoding exception also gives
     * null.
     */
    public static DiscoveredDevice parseDiscoveryPacket(Context context, byte[] byArray, String string, String str) {
        List<String> list = StringsKt.split(new String(byArray, java.nio.charset.StandardCharsets.UTF_8), new char[] {'\t'}, false, 0);
        if (list.size() != 6) return null;
        if (!Intrinsics.areEqual(list.get(0), "DRASAZO2")) return null;
        if (StringsKt.isBlank((CharSequence)list.get(1))) return null;
        // ignore this device's own announcements
        if (Intrinsics.areEqual(list.get(1), string)) return null;
        try {
            // Base64 text is decoded as UTF-8, stripped of control characters, trimmed and capped
            // at 64 chars, so a hostile or garbled name cannot inject line breaks.
            byte[] nameBytes = Base64.decode(list.get(2), 11);
            Intrinsics.checkNotNullExpressionValue(nameBytes, "decode(...)");
            String string3 = new String(nameBytes, java.nio.charset.StandardCharsets.UTF_8);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < string3.length(); ++i) {
                char c = string3.charAt(i);
                if (Character.isISOControl(c)) continue;
                stringBuilder.append(c);
            }
            String string4 = StringsKt.take(StringsKt.trim(stringBuilder.toString()).toString(), 64);
            byte[] string5 = Base64.decode(list.get(3), 11);
            Intrinsics.checkNotNullExpressionValue(string5, "decode(...)");
            String string6 = new String(string5, java.nio.charset.StandardCharsets.UTF_8);
            // The fourth field must decode to text beginning with "fn1."; otherwise the reply is
            // ignored.
            if (!StringsKt.startsWith(string6, "fn1.", false)) return null;
            String string7 = LanHelper.normalizeDeviceType(list.get(4));
            byte[] string8 = Base64.decode(list.get(5), 11);
            Intrinsics.checkNotNullExpressionValue(string8, "decode(...)");
            String string9 = new String(string8, java.nio.charset.StandardCharsets.UTF_8);
            StringBuilder stringBuilder2 = new StringBuilder();
            for (int i = 0; i < string9.length(); ++i) {
                char c = string9.charAt(i);
                if (Character.isISOControl(c)) continue;
                stringBuilder2.append(c);
            }
            // This second descriptive text gets the same cleaning but an 80-char cap.
            String string10 = StringsKt.take(StringsKt.trim(stringBuilder2.toString()).toString(), 80);
            String string11 = list.get(1);
            // The display name falls back first to the cleaned second text and then to a localized
            // placeholder built from the first six chars of the sender id.
            if (StringsKt.isBlank(string4)) string4 = StringsKt.isBlank(string10) ? context.getString(R.string.device_name_fallback, StringsKt.take(list.get(1), 6)) : string10;
            return new DiscoveredDevice(string11, string4, string6, str, null, string7, string10, 16);
        }
        catch (Throwable th) {
            return null;
        }
    }

    /**
     * On API 29+ a .nomedia entry is ensured in both Downloads/DrasaZo and the Received folder.
     * Below 29, without storage permission, it returns silently without creating anything.
     */
    public static void ensureReceiveFolders(MainActivity context) throws IOException, IllegalAccessException, InvocationTargetException {
        // Makes sure the public receive folder exists before files arrive. The comment on the
        // method gives the per-version behaviour.
        File file;
        if (Build.VERSION.SDK_INT >= 29) {
            LanHelper.createNomediaFolder(context, Environment.DIRECTORY_DOWNLOADS + "/DrasaZo");
            LanHelper.createNomediaFolder(context, LanHelper.getReceivedDirPath());
            return;
        }
        // The API check inside the condition is always false at this point, so only the permission
        // result decides whether to return early.
        if (!(Build.VERSION.SDK_INT >= 29 || context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0)) {
            return;
        }
        File file2 = file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrasaZo/Received");
        // An existing folder counts as success. mkdirs returning false for any other reason
        // throws.
        if (file.exists()) return;
        if (file2.mkdirs()) return;
        throw new IOException("Could not create the public Downloads folder");
    }

    /**
     * Makes sure the MediaStore row carries exactly displayName. If not, it rewrites the name
     * together with a MIME type derived from it and checks again, throwing a localized IOException
     * if the name still differs.
     */
    public static void ensureDisplayName(Context context, Uri uri, String displayName) throws IOException, IllegalAccessException, InvocationTargetException {
        ContentResolver contentResolver = context.getContentResolver();
        if (Intrinsics.areEqual(LanHelper.queryDisplayName(contentResolver, uri), (Object)displayName)) return;
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", displayName);
        contentValues.put("mime_type", DocumentUtils.mimeTypeOf(displayName));
        contentResolver.update(uri, contentValues, null, null);
        if (Intrinsics.areEqual(LanHelper.queryDisplayName(contentResolver, uri), (Object)displayName)) return;
        throw new IOException(context.getString(R.string.error_preserve_received_file_name, displayName));
    }

    /**
     * Returns the row's display name, or null when the provider returns no cursor or the row does
     * not exist.
     */
    public static final String queryDisplayName(ContentResolver resolver, Uri uri) throws IOException, IllegalAccessException, InvocationTargetException {
        Cursor cursor = resolver.query(uri, new String[] {"_display_name"}, null, null, null);
        if (cursor == null) return null;
        String result = null;
        try {
            if (cursor.moveToFirst()) result = cursor.getString(0);
        }
        catch (Throwable th2) {
            try {
                throw th2;
            }
            finally {
                LanHelper.closeWithSuppressed(cursor, th2);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Creates an empty .nomedia file in the given Downloads-relative folder through MediaStore
     * unless one is already there. Doing so also brings the folder into existence.
     */
    public static void createNomediaFolder(Context context, String relativePath) throws IOException, IllegalAccessException, InvocationTargetException {
        if (LanHelper.hasNomediaFile(context, relativePath)) return;
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", ".nomedia");
        contentValues.put("mime_type", "application/octet-stream");
        contentValues.put("relative_path", relativePath + "/");
        contentValues.put("is_pending", 1);
        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) throw new IOException("Could not create the public Downloads folder");
        try {
            // Opening and closing the stream with "w" writes a zero-length file before the row is
            // published.
            Closeable object = contentResolver.openOutputStream(uri, "w");
            if (object == null) throw new IOException("Could not create the public Downloads folder");
            object.close();
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("is_pending", (Integer)0);
            contentResolver.update(uri, contentValues2, null, null);
        }
        catch (Exception e) {
            contentResolver.delete(uri, null, null);
            throw e;
        }
    }

    /**
     * Compares two chars, optionally ignoring case. It compares the upper-case forms and then the
     * lower case of those upper-case forms, so characters whose upper-case forms differ but whose
     * lower-case forms match still count as equal.
     */
    public static final boolean equalsChar(char c, char c2, boolean z) {
        if (c == c2) return true;
        if (!z) return false;
        char c3 = Character.toUpperCase(c);
        char c4 = Character.toUpperCase(c2);
        if (c3 == c4) return true;
        if (Character.toLowerCase(c3) == Character.toLowerCase(c4)) return true;
        return false;
    }

    /**
     * Converts a file under primary external storage into an external-storage document URI. The
     * canonical path is taken relative to the canonical storage root and written with '/'
     * separators. Example: root/Download/X becomes document id "primary:Download/X".
     */
    public static Uri fileToDocumentUri(File file) throws IOException {
        File file2 = Environment.getExternalStorageDirectory().getCanonicalFile();
        File file3 = file.getCanonicalFile();
        Intrinsics.checkNotNullExpressionValue(file3, "getCanonicalFile(...)");
        Intrinsics.checkNotNull(file2);
        return LanHelper.pathToDocumentUri(FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(file3, file2)));
    }

    /**
     * Builds an external-storage document URI for a path relative to primary storage. Backslashes
     * become '/' and trailing slashes are dropped, so "Download\A/" gives document id
     * "primary:Download/A".
     */
    public static Uri pathToDocumentUri(String path) {
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + StringsKt.trimEnd(StringsKt.replace(path, '\\', '/', false), new char[]{'/'}));
        Intrinsics.checkNotNullExpressionValue(uri, "buildDocumentUri(...)");
        return uri;
    }

    /**
     * Returns the Java class for a Kotlin class, boxed when it is primitive: int gives
     * Integer.class and void gives Void.class. The cast assumes the KClass is the class-based
     * implementation.
     */
    public static final Class toWrapperClass(KClass type) {
        Intrinsics.checkNotNullParameter(type, "<this>");
        Class clazz = ((ClassBasedDeclarationContainer)type).getJClass();
        if (!clazz.isPrimitive()) return clazz;
        String name = clazz.getName();
        return (switch (name) {
            case "boolean" -> Boolean.class;
            case "byte" -> Byte.class;
            case "short" -> Short.class;
            case "char" -> Character.class;
            case "int" -> Integer.class;
            case "float" -> Float.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "void" -> Void.class;
            default -> clazz;
        });
    }

    /**
     * Relative path used with MediaStore on API 29 and up; the legacy path builds the same folder
     * under the public Downloads directory.
     */
    public static String getReceivedDirPath() {
        return Environment.DIRECTORY_DOWNLOADS + "/DrasaZo/Received";
    }

    /**
     * Returns how many leading chars of a path form its root. With '/' as separator: "/a/b" gives
     * 1, "//server/share/x" gives 15 (through the slash after the share), "C:/x" gives 3, "C:"
     * with no separator gives its full length 2, and "a/b" gives 0.
     */
    public static final int rootPrefixLength(String str) {
        char c = File.separatorChar;
        int n = StringsKt.indexOf(str, c, 0, false);
        if (n == 0) {
            // A doubled leading separator marks a UNC-style root made of two names. If the second
            // separator is missing, the whole path is the root.
            if (str.length() > 1 && str.charAt(1) == c && (n = StringsKt.indexOf(str, c, 2, false)) >= 0) {
                int n2 = StringsKt.indexOf(str, c, n + 1, false);
                return (n2 >= 0) ? n2 + 1 : str.length();
            }
            return 1;
        }
        if (n > 0 && str.charAt(n - 1) == ':') return n + 1;
        if (n == -1 && StringsKt.contains(str, ':', false)) return str.length();
        return 0;
    }

    public static <T> List<T> singletonListOf(T element) {
        List list = java.util.Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /**
     * Returns this install's persistent LAN id, creating a random UUID the first time. A stored
     * blank value is treated as absent and replaced. apply writes the new id asynchronously,
     * though later reads in this process already see it.
     */
    public static String getOrCreateLanDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fling_settings", 0);
        String existing = (String)sharedPreferences.getString("lan_device_id", null);
        if (existing != null && !StringsKt.isBlank((CharSequence)existing)) return existing;
        String string = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        sharedPreferences.edit().putString("lan_device_id", string).apply();
        return string;
    }

    /**
     * Picks the name this device shows to peers: the user's saved name first, then the system
     * device name, then the hardware model, then a localized default. Control characters are
     * removed at each step. The first two are capped at 64 chars and the model at 48.
     */
    public static String getDeviceName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("fling_settings", 0);
        String string2 = (String)sharedPreferences.getString("device_name", null);
        if (string2 != null) {
            // The saved name is trimmed before control characters are removed, so chars freed up
            // by the stripping are not trimmed again.
            String string3 = StringsKt.trim(string2).toString();
            if (!StringsKt.isBlank(string3)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < string3.length(); ++i) {
                    char c = string3.charAt(i);
                    if (Character.isISOControl(c)) continue;
                    stringBuilder.append(c);
                }
                return StringsKt.take(stringBuilder.toString(), 64);
            }
        }
        String string4;
        try {
            // Reading the global setting can throw on some systems, which is treated as having no
            // system name.
            string4 = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        catch (Throwable th) {
            string4 = null;
        }
        String string = null;
        if (string4 != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < string4.length(); ++i) {
                char c = string4.charAt(i);
                if (Character.isISOControl(c)) continue;
                stringBuilder.append(c);
            }
            String string5 = stringBuilder.toString();
            String string6 = StringsKt.trim(string5).toString();
            if (!StringsKt.isBlank((CharSequence)string6)) {
                string = string6;
            }
        }
        if (string != null) return StringsKt.take(string, 64);
        String sanitized = Build.MODEL;
        if (sanitized == null) sanitized = "";
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < sanitized.length(); ++i) {
            char c = sanitized.charAt(i);
            if (Character.isISOControl(c)) continue;
            stringBuilder.append(c);
        }
        String clean = StringsKt.trim(stringBuilder.toString()).toString();
        String name = StringsKt.take(clean, 48);
        if (!StringsKt.isBlank(name)) return name;
        name = context.getString(R.string.device_name_default);
        Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
        return name;
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchanged. The
        // RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
