/*
 * Robolectric tests of the update screen: checking, downloading, verifying and handing the APK to
 * the installer, and where back leads. Each test serves releases from a fresh UpdateHost and reads
 * the prebuilt signed APK from target. It also sets that APK's signer as the installed app's, so
 * signatures differ only when a test changes them. Screen finds the views by position and waits,
 * through UpdateHost.await, until the action button is enabled again. Tests drive the screen by
 * taps, lifecycle steps and the back paths, then read the status text, button glyph and
 * description, started intents, and the cache folder.
 */
package ru.bridalor.intrada.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedArchives.class)
public class UpdateActivityTest {
    /**
     * Must exist before the tests run; setup reads both its bytes and its v1 signers.
     */
    private static final String APK = "target/Intrada-103.apk";
    /**
     * Status expected after every rejected download; rejectedDownloadKeepsNothingAndCanBeRetried
     * compares it exactly.
     */
    private static final String FAILED = "Обновление не загружено или не прошло проверку. Повторите загрузку.";

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateHost host;
    private byte[] apk;

    @Before
    public void serve() throws Exception {
        host = new UpdateHost();
        apk = Files.readAllBytes(Paths.get(APK));
        // Making the APK's own signers the installed app's lets a correct download pass
        // verification. A test can replace them to force a mismatch.
        installedSigners(SignedArchives.signers(APK));
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private void installedSigners(Signature... signers) {
        // This changes the record the package manager returns for this app, so the activity sees
        // the new signers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            SignedArchives.signingInfo(signers);
    }

    /** The screen as UpdateActivity builds it: header, logo, status, progress, action, version. */
    private static final class Screen {
        final ActivityController<UpdateActivity> controller;
        final UpdateActivity activity;
        final TextView status;
        final ProgressBar progress;
        final Button action;
        final Button back;

        Screen(Intent intent) throws Exception {
            controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
            activity = controller.get();
            // Indices follow the layout order. Child 0 is the header, whose first child is the
            // back button; 2 is the status, 3 the progress bar, and 4 the action button. A change
            // in that order breaks these casts.
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            back = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
            status = (TextView) root.getChildAt(2);
            progress = (ProgressBar) root.getChildAt(3);
            action = (Button) root.getChildAt(4);
            // Construction waits for the check started on creation, so every Screen begins
            // settled.
            settle();
        }

        /** Waits until the running check or download has ended. */
        void settle() throws Exception {
            // The action button is expected to be disabled while work runs, so enabled means done.
            // await idles the main looper, so the worker's posted result is applied before the
            // test reads the screen.
            UpdateHost.await(action::isEnabled);
        }

        void tap() throws Exception {
            action.performClick();
            settle();
        }

        Intent started() {
            return shadowOf(activity).getNextStartedActivity();
        }

        void assertState(String text, String glyph, String description) {
            // A prefix match, since the status may carry more text after the fixed sentence. The
            // full status is the assertion message on failure.
            assertTrue(status.getText().toString(), status.getText().toString().startsWith(text));
            assertEquals(glyph, action.getText().toString());
            assertEquals(description, action.getContentDescription().toString());
        }
    }

    @Test
    public void checkShowsEachState() throws Exception {
        // No manifest is published yet, so the first check fails. Tapping the retry action after
        // publishing runs the check again on the same screen.
        Screen failed = new Screen(new Intent());
        failed.assertState("Не удалось проверить обновления. Проверьте соединение и повторите.", "↻", "Проверить обновления");
        host.publish(host.release(103, "0.1.3", 26, apk));
        failed.tap();
        failed.assertState("Доступна версия 0.1.3.\nПосле загрузки Android предложит установить обновление.", "↓", "Загрузить обновление");

        host.publish(host.release(102, "0.1.2", 26, apk));
        new Screen(new Intent()).assertState("Установлена актуальная версия Intrada.", "↻", "Проверить обновления");

        // minSdk 36 is expected to exceed the test device's SDK, so a newer version exists but
        // cannot be offered.
        host.publish(host.release(103, "0.1.3", 36, apk));
        new Screen(new Intent()).assertState("Для новой версии нужен более новый Android.", "↻", "Проверить обновления");
    }

    @Test
    public void downloadsVerifiesAndInstalls() throws Exception {
        host.publish(host.release(103, "0.1.3", 26, apk));
        Screen screen = new Screen(new Intent());
        // One tap downloads the APK. Because installs from unknown sources are not yet allowed,
        // the screen then opens that settings page for this package.
        screen.tap();

        assertEquals(100, screen.progress.getProgress());
        // The downloaded file is kept under the cache's updates folder, named by version code.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/Intrada-103.apk").toPath()));
        Intent settings = screen.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.bridalor.intrada.online", settings.getDataString());

        // Returning from settings with installs still not allowed is expected to show the retry
        // message rather than start the installer.
        screen.controller.pause().resume();
        assertEquals("Разрешение не выдано. Нажмите кнопку установки, чтобы повторить.", screen.status.getText().toString());

        screen.tap();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.started().getAction());
        // Allowing installs and then resuming is expected to start the installer without another
        // tap.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.controller.pause().resume();

        Intent installer = screen.started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The APK is shared through a content URI of the app's own provider with a read grant.
        // Reading it back shows the same bytes that were served.
        Uri uri = installer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ru.bridalor.intrada.online.updates", uri.getAuthority());
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void rejectedDownloadKeepsNothingAndCanBeRetried() throws Exception {
        // Each entry fails a different check: a wrong hash, a wrong size, version 104 claimed for
        // this APK, and finally a correct entry checked against a different installed signer.
        JSONObject[] releases = {
            host.release(103, "0.1.3", 26, apk).put("sha256", "0".repeat(64)),
            host.release(103, "0.1.3", 26, apk).put("bytes", apk.length + 1),
            host.release(104, "0.1.3", 26, apk),
            host.release(103, "0.1.3", 26, apk),
        };
        for (int i = 0; i < releases.length; i++) {
            // The last entry is right, but the installed app has another signer.
            if (i == releases.length - 1) installedSigners(new Signature("0102030405"));
            host.publish(releases[i]);
            Screen screen = new Screen(new Intent());
            screen.tap();
            assertEquals(releases[i].toString(), FAILED, screen.status.getText().toString());
            // list returns null when the folder was never made, which counts as empty. Either way,
            // no rejected file may remain.
            String[] kept = new File(app.getCacheDir(), "updates").list();
            assertEquals(0, kept == null ? 0 : kept.length);
            assertNull(screen.started());
            // After a rejection the action offers the download again rather than a new check.
            screen.assertState(FAILED, "↓", "Загрузить обновление");
        }
    }

    @Test
    public void backReopensLauncherOnlyWhenTheOfferStartedTheScreen() throws Exception {
        // Four cases: the extra true or false, with the screen left by the header arrow or by
        // system back.
        for (boolean fromOffer : new boolean[] {true, false}) {
            for (boolean arrow : new boolean[] {true, false}) {
                Screen screen = new Screen(new Intent().putExtra("openStudioOnBack", fromOffer));
                if (arrow) screen.back.performClick();
                else screen.activity.onBackPressed();
                Intent started = screen.started();
                // The launcher is reopened only when the offer set the extra, and the screen
                // finishes in every case.
                assertEquals(fromOffer, started != null && IntradaActivity.class.getName().equals(started.getComponent().getClassName()));
                assertTrue(screen.activity.isFinishing());
            }
        }
    }
}
