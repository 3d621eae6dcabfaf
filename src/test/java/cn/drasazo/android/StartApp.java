/*
 * Robolectric scenario with no assertions: it registers the content providers, starts the identity
 * server and launches MainActivity. It then hands the service intents that the activity recorded
 * to a single TransferService in five rounds, running the main looper between rounds. Intents
 * queued during one round are delivered in the next.
 */
package cn.drasazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import identity.IdentityServer;
import providers.ExternalStorageDocuments;
import providers.MediaStoreDownloads;

/**
 * Starts the app with Robolectric as its host: the provider stand-ins and the identity server stand-in run, the
 * service is started with the intents the activity sends (the system's part), then the texts on the screen are
 * printed and the screen is drawn to a PNG (-Dstart.png, default target/start/main-screen.png).
 * Run: scripts/netns-run.sh mvn -B -o test -Dtest=StartApp   (README)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-hdpi")
public class StartApp {

    /** Registers the two provider stand-ins over one folder that plays the phone's shared storage. */
    public static void installStandIns(File storageRoot) {
        Application app = RuntimeEnvironment.getApplication();
        storageRoot.mkdirs();
        MediaStoreDownloads media = new MediaStoreDownloads(storageRoot);
        // attachInfo gives each provider the application context and its provider info and runs
        // its onCreate; registration then lets ContentResolver calls for that authority reach this
        // instance.
        media.attachInfo(app, MediaStoreDownloads.info());
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ExternalStorageDocuments documents = new ExternalStorageDocuments(storageRoot);
        documents.attachInfo(app, ExternalStorageDocuments.info());
        ShadowContentResolver.registerProviderInternal(ExternalStorageDocuments.AUTHORITY, documents);
    }

    /** Plays the system for startService: runs each recorded intent through one TransferService. */
    public static ServiceController<TransferService> runStartedServices(ServiceController<TransferService> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // startId counts from 1 within each call, so two intents in one call get ids 1 and 2, and
        // the next call starts again at 1.
        int startId = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The controller is built once, from the first intent seen, and is reused for every
            // later intent and call.
            if (service == null) service = Robolectric.buildService(TransferService.class, intent).create();
            service.withIntent(intent).startCommand(0, startId++);
        }
        // Returns null when no controller was passed in and no start was queued.
        return service;
    }

    private static void settle(long millis) throws InterruptedException {
        // This loop runs on the wall clock because the engine and network threads post work in
        // real time; 400 ms gives about eight idles 50 ms apart.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view, StringBuilder out) {
        // Hidden views and their whole subtree are skipped, so only visible text is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        installStandIns(new File("target/start/storage"));
        IdentityServer identity = IdentityServer.start(8443);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ServiceController<TransferService> service = null;
            // Five rounds of 400 ms give roughly two seconds for the service starts to reach a
            // settled screen.
            for (int i = 0; i < 5; i++) {
                service = runStartedServices(service);
                settle(400);
            }
            View decor = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            printTexts(decor, texts);
            System.out.println("---- screen texts ----\n" + texts + "----------------------");
            // The size comes from the decor view's layout; Bitmap.createBitmap throws if either
            // side is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start/main-screen.png"));
            // Converting to an absolute file first ensures a bare file name still has a parent
            // folder to create.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
            // The service is destroyed only when every earlier step succeeded, while the identity
            // server is stopped in every case.
            if (service != null) service.destroy();
        } finally {
            identity.stop();
        }
    }
}
