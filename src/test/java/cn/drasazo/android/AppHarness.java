package cn.drasazo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import identity.IdentityServer;

/**
 * What the tests share: the identity server stand-in (one per test class, on 8443), the provider stand-ins over a
 * fresh folder, the app started as the system starts it, and the system's part for startService (each recorded
 * intent is run through one TransferService). Tests run inside the network namespace of the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h840dp-hdpi")
public abstract class AppHarness {
    protected static final String DOCS = "com.android.externalstorage.documents";
    protected static IdentityServer identity;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<TransferService> service;

    @BeforeClass
    public static void startIdentityServer() throws Exception {
        identity = IdentityServer.start(8443);
    }

    @AfterClass
    public static void stopIdentityServer() {
        identity.stop();
    }

    @Before
    public void installStandIns() throws Exception {
        storage = tmp.newFolder("storage");
        StartApp.installStandIns(storage);
    }

    @After
    public void stopApp() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.get().stopLanReceive();
            service.destroy();
            // An ending loop forgets its engine task by id: it must end before the next test starts task 0 again.
            for (Thread loop : service.get().threads.values()) {
                loop.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file in the phone's shared storage (the documents stand-in's folder). */
    protected File file(String path, String text) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The document URI of that file, as the system's picker returns it. */
    protected static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(DOCS, "primary:" + path);
    }

    /** The tree URI of a folder there, as the system's folder picker returns it. */
    protected static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(DOCS, "primary:" + path);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return app().getSharedPreferences("fling_settings", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump(300);
        return activity;
    }

    /** The app closed and opened again: same files and settings, new activity. */
    protected MainActivity restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    /**
     * Runs the started services and the main looper for about this long, moving the looper's clock on as time
     * passes, so delayed posts and SystemClock timers run as on a device.
     */
    protected void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long start = System.currentTimeMillis();
            service = StartApp.runStartedServices(service);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds; fails after the timeout. */
    protected void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pump(50);
        }
    }

    protected String string(int res, Object... args) {
        return activity.getString(res, args);
    }

    /** The shown views whose text is exactly this. */
    protected List<TextView> viewsWithText(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View view, String text, List<TextView> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, out);
            }
        }
    }

    protected boolean showsText(String text) {
        return !viewsWithText(activity.getWindow().getDecorView(), text).isEmpty();
    }

    /** Clicks the shown view with this text (in the activity unless a root is given). */
    protected void click(String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    protected void click(View root, String text) {
        List<TextView> views = viewsWithText(root, text);
        assertTrue("no shown view with text " + text, !views.isEmpty());
        View target = views.get(0);
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        pump(100);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
