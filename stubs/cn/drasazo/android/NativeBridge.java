/*
 * Stand-in for the native transfer engine library (the JNI library behind NativeBridge, which is not here).
 * Plain Java with the same static methods: it moves the bytes between two copies of the app on this machine over
 * loopback TCP and reports what happens as the event lines TransferEventLoop reads, queued per task until
 * nativePollEvents takes them.
 * - The LAN receiver (task 0) listens on 127.0.0.1 (ephemeral port), announces "ticket: fn1.<...>" (the ticket is
 *   "fn1." + URL-safe Base64 of {"e": endpoint id, "h": host, "p": port}), and registers and keeps the device's
 *   identity at the identity server (https://transfer.example:8443, stubs/identity/IdentityServer.java).
 * - A receive by pairing code listens too and leaves its port in ${java.io.tmpdir}/fling-rendezvous/<code> until a
 *   sender with that code connects; a send by code waits for that file.
 * - A send offers its items under the device name the service gives it (INCOMING_REQUEST on the receiving side),
 *   and once nativeRespondToRequest accepts, streams them into the receiver's output directory, checked by a SHA-256
 *   over all bytes.
 */
package cn.drasazo.android;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBridge {
    private static final String MAGIC = "FLING-LOOPBACK-1";
    private static final String IDENTITY_SERVER = "https://transfer.example:8443";
    private static final long HEARTBEAT_MILLIS = 15_000L;
    private static final long RENDEZVOUS_WAIT_MILLIS = 120_000L;
    private static final Map<Long, Task> TASKS = new ConcurrentHashMap<>();
    /** This copy of the app's endpoint id, the "e" of its tickets. */
    private static final String ENDPOINT_ID = randomHex(32);
    /** The device name last given to a send or the LAN receiver, shown to receivers as the sender ("peer"). */
    private static volatile String localDeviceName = "";

    private NativeBridge() {
    }

    /** One task: its queued event lines, its sockets and its pending incoming request. */
    private static final class Task {
        final long id;
        final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
        final List<Closeable> resources = new CopyOnWriteArrayList<>();
        volatile boolean active = true;
        volatile boolean cancelled;
        volatile File rendezvous;
        boolean requestPending;
        Boolean decision;
        int transfers;

        Task(long id) {
            this.id = id;
        }

        void emit(String line) {
            if (!cancelled) {
                events.add(line);
            }
        }

        void cancel() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
            for (Closeable resource : resources) {
                closeQuietly(resource);
            }
            File file = rendezvous;
            if (file != null) {
                file.delete();
            }
        }
    }

    /** One file or folder of an outgoing batch. */
    private static final class Entry {
        String relativePath;
        String kind;
        File file;
        String uri;
        boolean directory;
        long size;
    }

    // ---- Calls made by the service and the app ----

    public static String nativeStartSend(long taskId, String roomCode, String deviceName, String peerName, String[] paths,
            String[] kinds, String[] names, String[] uris, long[] sizes, ContentResolver resolver) {
        String code = normalizeCode(roomCode);
        if (code.isEmpty()) {
            return "ERROR: the pairing code is empty";
        }
        return startSend(taskId, code, null, deviceName, peerName, paths, kinds, names, uris, sizes, resolver);
    }

    public static String nativeStartSendToTicket(long taskId, String ticket, String deviceName, String peerName,
            String[] paths, String[] kinds, String[] names, String[] uris, long[] sizes, ContentResolver resolver) {
        JSONObject address;
        try {
            address = decodeTicket(ticket);
        } catch (IllegalArgumentException error) {
            return "ERROR: " + error.getMessage();
        }
        return startSend(taskId, null, address, deviceName, peerName, paths, kinds, names, uris, sizes, resolver);
    }

    public static String nativeStartReceive(long taskId, String roomCode, String outputDirectory) {
        String code = normalizeCode(roomCode);
        if (code.isEmpty()) {
            return "ERROR: the pairing code is empty";
        }
        if (outputDirectory == null || outputDirectory.trim().isEmpty()) {
            return "ERROR: no output directory";
        }
        Task task;
        ServerSocket server;
        File file;
        try {
            server = listen();
            File dir = new File(System.getProperty("java.io.tmpdir"), "fling-rendezvous");
            dir.mkdirs();
            file = new File(dir, code);
            File temporary = new File(dir, code + "." + taskId + ".tmp");
            Files.write(temporary.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            return "ERROR: " + error.getMessage();
        }
        task = register(taskId);
        task.resources.add(server);
        task.rendezvous = file;
        File output = new File(outputDirectory);
        start(task, () -> {
            task.emit("waiting for sender");
            try (Socket socket = server.accept()) {
                file.delete();
                closeQuietly(server);
                task.resources.add(socket);
                receiveBatch(task, socket, output, false);
            } finally {
                file.delete();
            }
            task.emit("FLING_TASK_COMPLETED");
        });
        return "";
    }

    public static String nativeStartLanReceive(long taskId, String outputDirectory, String deviceName,
            String identityCode, String identityToken, String machineIdHash) {
        if (outputDirectory == null || outputDirectory.trim().isEmpty()) {
            return "ERROR: no output directory";
        }
        localDeviceName = deviceName == null ? "" : deviceName;
        ServerSocket server;
        try {
            server = listen();
        } catch (IOException error) {
            return "ERROR: " + error.getMessage();
        }
        Task task = register(taskId);
        task.resources.add(server);
        JSONObject address = new JSONObject();
        try {
            address.put("e", ENDPOINT_ID).put("h", server.getInetAddress().getHostAddress()).put("p", server.getLocalPort());
        } catch (org.json.JSONException error) {
            throw new IllegalStateException(error);
        }
        String ticket = "fn1." + base64(address.toString());
        File output = new File(outputDirectory);
        task.emit("ticket: " + ticket);
        Thread identity = new Thread(() -> keepIdentity(task, ticket,
                identityCode == null ? "" : identityCode.trim(), identityToken == null ? "" : identityToken.trim(),
                machineIdHash == null ? "" : machineIdHash.trim()), "fling-engine-identity-" + taskId);
        identity.setDaemon(true);
        identity.start();
        start(task, () -> {
            while (!task.cancelled) {
                Socket socket = server.accept();
                task.resources.add(socket);
                try {
                    receiveBatch(task, socket, output, true);
                } catch (Exception error) {
                    if (!task.cancelled) {
                        task.emit(errorLine(error));
                    }
                } finally {
                    closeQuietly(socket);
                    task.resources.remove(socket);
                }
            }
        });
        return "";
    }

    public static void nativeCancelTask(long taskId) {
        Task task = TASKS.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    public static String nativePollEvents(long taskId) {
        Task task = TASKS.get(taskId);
        if (task == null) {
            return "";
        }
        StringBuilder batch = new StringBuilder();
        String line;
        while ((line = task.events.poll()) != null) {
            if (batch.length() > 0) {
                batch.append('\n');
            }
            batch.append(line);
        }
        return batch.toString();
    }

    public static boolean nativeIsActive(long taskId) {
        Task task = TASKS.get(taskId);
        // Lines still queued keep the task active, so the last batch is always polled.
        return task != null && (task.active || !task.events.isEmpty());
    }

    public static void nativeForgetTask(long taskId) {
        Task task = TASKS.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    public static String nativeRespondToRequest(long taskId, boolean accept) {
        Task task = TASKS.get(taskId);
        if (task == null) {
            return "ERROR: no such task";
        }
        synchronized (task) {
            if (!task.requestPending) {
                return "ERROR: no pending request";
            }
            task.requestPending = false;
            task.decision = accept;
            task.notifyAll();
        }
        return "";
    }

    public static String nativeTicketEndpointId(String ticket) {
        String endpoint = decodeTicket(ticket).optString("e");
        if (endpoint.isEmpty()) {
            throw new IllegalArgumentException("ticket has no endpoint id");
        }
        return endpoint;
    }

    // ---- Tasks ----

    private interface Work {
        void run() throws Exception;
    }

    private static Task register(long taskId) {
        Task task = new Task(taskId);
        Task previous = TASKS.put(taskId, task);
        if (previous != null) {
            previous.cancel();
        }
        return task;
    }

    private static void start(Task task, Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable error) {
                if (!task.cancelled) {
                    task.emit(errorLine(error));
                    task.emit("FLING_TASK_COMPLETED");
                }
            } finally {
                for (Closeable resource : task.resources) {
                    closeQuietly(resource);
                }
                task.active = false;
            }
        }, "fling-engine-" + task.id);
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        return server;
    }

    // ---- Sending ----

    private static String startSend(long taskId, String code, JSONObject address, String deviceName, String peerName,
            String[] paths, String[] kinds, String[] names, String[] uris, long[] sizes, ContentResolver resolver) {
        localDeviceName = deviceName;
        Task task = register(taskId);
        start(task, () -> {
            List<Entry> entries = plan(paths, kinds, names, uris, sizes);
            Socket socket;
            if (address != null) {
                task.emit("connecting to " + (peerName == null || peerName.isEmpty() ? "receiver" : peerName));
                socket = new Socket();
                task.resources.add(socket);
                socket.connect(new InetSocketAddress(address.getString("h"), address.getInt("p")), 5_000);
            } else {
                task.emit("waiting for receiver");
                socket = connectByCode(task, code);
            }
            sendBatch(task, socket, entries, resolver);
            task.emit("FLING_TASK_COMPLETED");
        });
        return "";
    }

    private static Socket connectByCode(Task task, String code) throws IOException, InterruptedException {
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "fling-rendezvous"), code);
        long deadline = System.currentTimeMillis() + RENDEZVOUS_WAIT_MILLIS;
        while (!task.cancelled) {
            if (file.isFile()) {
                Socket socket = new Socket();
                task.resources.add(socket);
                try {
                    int port = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000);
                    return socket;
                } catch (IOException | NumberFormatException stale) {
                    // The receiver is gone or the file is being replaced; look again.
                    task.resources.remove(socket);
                    closeQuietly(socket);
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("no receiver found for pairing code " + code);
            }
            Thread.sleep(250L);
        }
        throw new SocketException("cancelled");
    }

    private static List<Entry> plan(String[] paths, String[] kinds, String[] names, String[] uris, long[] sizes)
            throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i] == null ? "" : paths[i];
            String kind = kinds[i] == null ? "file" : kinds[i];
            String uri = uris[i] == null ? "" : uris[i];
            String name = names[i] == null || names[i].trim().isEmpty() ? new File(path).getName() : names[i].trim();
            Entry entry = new Entry();
            entry.kind = kind;
            if (!uri.isEmpty() || kind.equals("direct-directory")) {
                // Content entries carry their relative path in paths[i] (a picked folder's own entry has no uri); a
                // single content item its sanitized name.
                entry.relativePath = !path.isEmpty() && !path.startsWith("/") ? path : name;
                entry.uri = uri;
                entry.directory = kind.equals("direct-directory");
                entry.size = Math.max(0L, sizes[i]);
                entries.add(entry);
                continue;
            }
            File file = new File(path);
            if (file.isDirectory()) {
                entry.relativePath = name;
                entry.file = file;
                entry.directory = true;
                entries.add(entry);
                addTree(entries, file, name);
                continue;
            }
            if (!file.isFile()) {
                throw new IOException("cannot read " + name);
            }
            if (kind.equals("text") && !name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                name = name + ".txt";
            }
            entry.relativePath = name;
            entry.file = file;
            entry.size = file.length();
            entries.add(entry);
        }
        return entries;
    }

    private static void addTree(List<Entry> entries, File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            Entry entry = new Entry();
            entry.relativePath = prefix + "/" + child.getName();
            entry.file = child;
            entry.kind = "file";
            entry.directory = child.isDirectory();
            entry.size = entry.directory ? 0L : child.length();
            entries.add(entry);
            if (entry.directory) {
                addTree(entries, child, entry.relativePath);
            }
        }
    }

    private static void sendBatch(Task task, Socket socket, List<Entry> entries, ContentResolver resolver)
            throws Exception {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        JSONArray items = new JSONArray();
        JSONArray folders = new JSONArray();
        LinkedHashSet<String> folderNames = new LinkedHashSet<>();
        long totalBytes = 0L;
        int totalFiles = 0;
        for (Entry entry : entries) {
            String relative = entry.relativePath.replace('\\', '/');
            int slash = relative.indexOf('/');
            if (slash > 0 || entry.directory) {
                String folder = slash > 0 ? relative.substring(0, slash) : relative;
                if (folderNames.add(folder)) {
                    folders.put(new JSONObject().put("name", folder));
                }
            } else {
                items.put(new JSONObject().put("name", relative).put("kind", entry.kind));
            }
            if (!entry.directory) {
                totalFiles++;
                totalBytes += entry.size;
            }
        }
        JSONObject offer = new JSONObject().put("peer", localDeviceName).put("items", items).put("folders", folders)
                .put("total_files", totalFiles).put("total_bytes", totalBytes);
        out.writeUTF(MAGIC);
        writeBlock(out, offer.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        task.emit("batch manifest: " + totalFiles + " files, " + totalBytes + " bytes");
        task.emit("waiting for the receiver to accept");
        String answer = in.readUTF();
        if (!answer.equals("ACCEPT")) {
            task.emit("ERROR: receiver declined incoming transfer");
            return;
        }
        task.emit("receiver accepted, sending");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long sent = 0L;
        long reported = 0L;
        for (Entry entry : entries) {
            out.writeBoolean(true);
            out.writeUTF(entry.relativePath);
            out.writeUTF(entry.kind);
            out.writeBoolean(entry.directory);
            if (entry.directory) {
                continue;
            }
            try (InputStream source = entry.file != null ? new FileInputStream(entry.file)
                    : resolver.openInputStream(Uri.parse(entry.uri))) {
                if (source == null) {
                    throw new IOException("cannot open " + entry.relativePath);
                }
                int read;
                while ((read = source.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                    out.writeInt(read);
                    out.write(buffer, 0, read);
                    sent += read;
                    long now = System.currentTimeMillis();
                    if (now - reported >= 250L) {
                        reported = now;
                        task.emit("sender-batch-progress-bytes: " + sent);
                    }
                }
            }
            out.writeInt(0);
        }
        out.writeBoolean(false);
        out.write(digest.digest());
        out.flush();
        task.emit("sender-batch-progress-bytes: " + sent);
        String result = in.readUTF();
        int number = in.readInt();
        task.emit(result.equals("OK") ? "transfer #" + number + " result: hash OK"
                : "ERROR: transfer #" + number + " result: hash mismatch");
    }

    // ---- Receiving ----

    private static void receiveBatch(Task task, Socket socket, File output, boolean lan) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        String magic;
        try {
            magic = in.readUTF();
        } catch (IOException notSender) {
            return;
        }
        if (!magic.equals(MAGIC)) {
            return;
        }
        JSONObject offer = new JSONObject(new String(readBlock(in), StandardCharsets.UTF_8));
        long totalBytes = offer.optLong("total_bytes", 0L);
        synchronized (task) {
            task.decision = null;
            task.requestPending = true;
        }
        task.emit("INCOMING_REQUEST\t" + base64(offer.toString()));
        boolean accepted = awaitDecision(task, socket, in);
        if (!accepted) {
            out.writeUTF("DECLINE");
            out.flush();
            task.emit(lan ? "receiver declined incoming transfer" : "ERROR: receiver declined incoming transfer");
            return;
        }
        out.writeUTF("ACCEPT");
        out.flush();
        int number;
        synchronized (task) {
            number = ++task.transfers;
        }
        output.mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Map<String, String> topLevel = new HashMap<>();
        byte[] buffer = new byte[65536];
        long received = 0L;
        long reported = 0L;
        long started = System.currentTimeMillis();
        while (in.readBoolean()) {
            String relative = in.readUTF();
            String kind = in.readUTF();
            boolean directory = in.readBoolean();
            List<String> segments = new ArrayList<>(Arrays.asList(relative.split("/")));
            String top = segments.get(0);
            String savedTop = topLevel.get(top);
            if (savedTop == null) {
                savedTop = uniqueName(output, top, segments.size() == 1 && !directory);
                topLevel.put(top, savedTop);
            }
            segments.set(0, savedTop);
            File target = new File(output, String.join(File.separator, segments));
            if (directory) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            boolean complete = false;
            try (OutputStream file = new FileOutputStream(target)) {
                int length;
                while ((length = in.readInt()) != 0) {
                    in.readFully(buffer, 0, length);
                    digest.update(buffer, 0, length);
                    file.write(buffer, 0, length);
                    received += length;
                    long now = System.currentTimeMillis();
                    if (now - reported >= 250L) {
                        reported = now;
                        task.emit(progressLine(received, totalBytes, now - started));
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    target.delete();
                }
            }
            task.emit("saved item: " + String.join("/", segments) + "\t" + kind + "\t" + target.getAbsolutePath());
        }
        byte[] expected = new byte[32];
        in.readFully(expected);
        boolean ok = MessageDigest.isEqual(expected, digest.digest());
        out.writeUTF(ok ? "OK" : "MISMATCH");
        out.writeInt(number);
        out.flush();
        task.emit(progressLine(received, Math.max(totalBytes, received), System.currentTimeMillis() - started));
        task.emit(ok ? "transfer #" + number + " result: hash OK" : "ERROR: transfer #" + number + " result: hash mismatch");
    }

    /** Waits for nativeRespondToRequest; a sender that goes away or a cancel ends the wait. */
    private static boolean awaitDecision(Task task, Socket socket, DataInputStream in) throws IOException,
            InterruptedException {
        while (true) {
            synchronized (task) {
                if (task.decision != null) {
                    return task.decision;
                }
                if (task.cancelled) {
                    throw new SocketException("cancelled");
                }
                task.wait(200L);
                if (task.decision != null) {
                    return task.decision;
                }
            }
            // The sender writes nothing while it waits, so a read here only returns at its end.
            socket.setSoTimeout(50);
            try {
                if (in.read() < 0) {
                    synchronized (task) {
                        task.requestPending = false;
                    }
                    throw new EOFException();
                }
                throw new IOException("unexpected data from the sender");
            } catch (SocketTimeoutException stillThere) {
                // the sender is still waiting
            } finally {
                socket.setSoTimeout(0);
            }
        }
    }

    private static String progressLine(long done, long total, long elapsedMillis) {
        double mib = 1024.0 * 1024.0;
        double percent = total > 0 ? Math.min(100.0, done * 100.0 / total) : 0.0;
        double rate = elapsedMillis > 0 ? done / mib / (elapsedMillis / 1000.0) : 0.0;
        return String.format(Locale.US, "progress: %.2f/%.2f MiB (%.1f%%) avg %.2f MiB/s",
                done / mib, total / mib, percent, rate);
    }

    /** name, or "name (1).ext", "name (2).ext" ... when the output directory already holds it. */
    private static String uniqueName(File dir, String name, boolean file) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        int dot = file ? name.lastIndexOf('.') : -1;
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + extension;
            if (!new File(dir, candidate).exists()) {
                return candidate;
            }
        }
    }

    // ---- Identity ----

    /**
     * Registers the identity, then keeps it online with a PUT every HEARTBEAT_MILLIS until the task ends; each takes
     * the latest device name.
     */
    private static void keepIdentity(Task task, String ticket, String code, String token, String machine) {
        String state = "";
        while (!task.cancelled) {
            String reason;
            try {
                JSONObject body = new JSONObject().put("name", localDeviceName).put("endpointId", ENDPOINT_ID).put("ticket", ticket)
                        .put("deviceType", "android").put("clientVersion", "1.0.4");
                if (!machine.isEmpty()) {
                    body.put("machineIdHash", machine);
                }
                int status = 0;
                String answer = "";
                if (!code.isEmpty() && !token.isEmpty()) {
                    String[] response = http("PUT", "/identity/" + code, token, new JSONObject(body.toString())
                            .put("status", "online"));
                    status = Integer.parseInt(response[0]);
                    answer = response[1];
                    if (status == 403 && answer.toLowerCase(Locale.ROOT).contains("machine_mismatch")) {
                        task.emit("REMOTE_IDENTITY_MACHINE_MISMATCH");
                        return;
                    }
                    if (status == 403 || status == 404) {
                        token = "";
                    }
                }
                if (token.isEmpty()) {
                    String[] response = http("POST", "/identity", null,
                            code.isEmpty() ? body : new JSONObject(body.toString()).put("code", code));
                    if (!response[0].equals("201") && !code.isEmpty()) {
                        // The code is held by another machine: take a new one.
                        response = http("POST", "/identity", null, body);
                    }
                    status = Integer.parseInt(response[0]);
                    answer = response[1];
                    if (status == 201) {
                        JSONObject registered = new JSONObject(answer);
                        String nextCode = registered.getString("code");
                        if (!nextCode.equals(code)) {
                            task.emit("REMOTE_IDENTITY_CODE\t" + nextCode);
                        }
                        code = nextCode;
                        token = registered.getString("token");
                        task.emit("REMOTE_IDENTITY_TOKEN\t" + token);
                        status = 200;
                    }
                }
                reason = status == 200 ? null : "HTTP " + status + " " + answer;
            } catch (Exception error) {
                reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            }
            if (reason == null && !state.equals("online")) {
                task.emit("REMOTE_IDENTITY_ONLINE");
                state = "online";
            } else if (reason != null && state.equals("online")) {
                task.emit("REMOTE_IDENTITY_OFFLINE");
                state = "offline";
            } else if (reason != null && state.isEmpty()) {
                task.emit("REMOTE_IDENTITY_FAILED\t" + reason.replace('\n', ' ').replace('\t', ' '));
                state = "failed";
            }
            synchronized (task) {
                try {
                    if (!task.cancelled) {
                        task.wait(HEARTBEAT_MILLIS);
                    }
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** Returns {status, body}. */
    private static String[] http(String method, String path, String token, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(IDENTITY_SERVER + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty("X-Edit-Token", token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String answer = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new String[] {String.valueOf(status), answer};
        } finally {
            connection.disconnect();
        }
    }

    // ---- Helpers ----

    private static JSONObject decodeTicket(String ticket) {
        if (ticket == null || !ticket.startsWith("fn1.")) {
            throw new IllegalArgumentException("not a ticket");
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(ticket.substring(4)), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalArgumentException("not a ticket", error);
        }
    }

    private static String normalizeCode(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_-]", "_");
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBlock(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static String errorLine(Throwable error) {
        if (error instanceof EOFException) {
            return "ERROR: transfer cancelled by the other device";
        }
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        if (error instanceof SocketException) {
            return "ERROR: connection to the other device closed: " + message;
        }
        return "ERROR: " + message.replace('\n', ' ');
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
