/*
 * Robolectric tests of the launcher activity's hand-off to the browser and its update offer. Each
 * test gets a fresh UpdateHost, which serves a manifest and APKs over HTTPS through the JVM proxy
 * settings. The tests read the same private preferences the activity is expected to write, under
 * "updateChecked". Tests launch through the package manager's launch intent, then idle the main
 * looper or poll with UpdateHost.await until the activity either starts the browser with
 * ACTION_VIEW or shows the offer dialog. The expected browser URL is a path on the site plus the
 * fixed app query.
 */
package ru.bridalor.intrada.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntradaActivityTest {
    /**
     * Query the activity is expected to append to every URL it passes on: package, version code
     * 102 and version name 0.1.2. The update tests below publish 103 as newer and 102 as current.
     */
    private static final String APP = "android-app=ru.bridalor.intrada.online&android-version=102&android-name=0.1.2";
    private static final String WEB_APP = "https://online.intrada.example/mobile/?" + APP;
    /**
     * An install token the activity keeps: "it_" followed by 43 letters, digits, dashes and
     * underscores. The link test appends one more character to show that such a token is then
     * dropped.
     */
    private static final String TOKEN = "it_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNO-_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("IntradaActivity", Context.MODE_PRIVATE);
    /**
     * Recreated in serve and closed in stop, so every test starts with its own new served folder.
     */
    private UpdateHost host;

    @Before
    public void serve() throws Exception {
        host = new UpdateHost();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /** Starts the app as the home screen does, from the launch intent that the package manager gives. */
    private Activity launch() throws Exception {
        // The activity to start is resolved from the launch intent rather than named. If the
        // package declared no launcher, launch would be null and the test would fail here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launch).setup().get();
    }

    private static Intent started(Activity activity) {
        // Runs posted main-thread work first, so a start request queued by a callback is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String browsed(Activity activity) {
        Intent browser = started(activity);
        // A browser hand-off means an ACTION_VIEW start together with the activity finishing. The
        // returned data string is what the tests compare.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(activity.isFinishing());
        return browser.getDataString();
    }

    @Test
    public void launcherOpensWebApp() throws Exception {
        // Stores a check made one hour earlier (3,600,000 ms), so the launch is expected to skip
        // the update check and go straight to the browser.
        preferences.edit().putLong("updateChecked", System.currentTimeMillis() - 3_600_000L).apply();
        Activity activity = launch();
        String url = browsed(activity);
        System.out.println("IntradaActivity handed to the browser: " + url);
        assertEquals(WEB_APP, url);
    }

    @Test
    public void linkKeepsOnlyItsPathAndInstallToken() {
        // Pairs of incoming link and expected outgoing URL. A link on the site's https host keeps
        // its path and a well-formed install token, drops other parameters such as utm, and gains
        // the app query. A wrong host, plain http, an explicit port, user info, or a path outside
        // the mobile area each fall back to the web app's start URL.
        String[][] links = {
            {"https://online.intrada.example/mobile/lesson/5?install=" + TOKEN + "&utm=x",
                "https://online.intrada.example/mobile/lesson/5?install=" + TOKEN + "&" + APP},
            {"https://online.intrada.example/mobile/lesson/5?install=" + TOKEN + "x",
                "https://online.intrada.example/mobile/lesson/5?" + APP},
            {"https://other.example/mobile/?install=" + TOKEN, WEB_APP},
            {"http://online.intrada.example/mobile/", WEB_APP},
            {"https://online.intrada.example:8443/mobile/", WEB_APP},
            {"https://user@online.intrada.example/mobile/", WEB_APP},
            {"https://online.intrada.example/admin/", WEB_APP},
        };
        for (String[] link : links) {
            Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]));
            // link[0] is the assertion message, so a failure names the link that went wrong.
            assertEquals(link[0], link[1], browsed(Robolectric.buildActivity(IntradaActivity.class, opened).setup().get()));
        }
    }

    /** Launches with no stored check and waits for the update offer. */
    private Activity offered() throws Exception {
        // Clearing the stored check makes the launch contact the server. Resetting the shadow
        // dialog list keeps a dialog from an earlier call from satisfying the wait.
        preferences.edit().clear().apply();
        ShadowAlertDialog.reset();
        Activity activity = launch();
        UpdateHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Обновление Intrada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The time of a successful check is expected to be stored by the time the offer appears.
        assertTrue(preferences.getLong("updateChecked", 0) > 0);
        return activity;
    }

    private static Button button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    @Test
    public void newerReleaseIsOfferedAtLaunch() throws Exception {
        // Version code 103 is above the app's 102 and minSdk 26 is treated as met, so each of the
        // three launches below is expected to show the offer. The 4096 zero bytes are only served
        // as the file; nothing is downloaded in this test.
        host.publish(host.release(103, "0.1.3", 26, new byte[4096]));

        // Each branch goes through offered, which clears preferences again, so the check stored by
        // the previous launch does not suppress the next offer.
        Activity later = offered();
        assertEquals("Позже", button(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(WEB_APP, browsed(later));

        // Cancelling the dialog must lead to the same browser hand-off as the negative button.
        Activity cancelled = offered();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(WEB_APP, browsed(cancelled));

        Activity update = offered();
        assertEquals("Обновить", button(DialogInterface.BUTTON_POSITIVE).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the update screen instead of the browser. The extra asks that screen to
        // reopen the launcher when it is left, which UpdateActivityTest checks.
        Intent screen = started(update);
        assertEquals(UpdateActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("openStudioOnBack", false));
        assertTrue(update.isFinishing());
    }

    @Test
    public void launchWithoutNewerReleaseOpensWebApp() throws Exception {
        // No manifest is served: the check fails and its time is not stored.
        Activity activity = launch();
        // The check runs off the main thread, so the test polls until a start is recorded instead
        // of idling once.
        UpdateHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WEB_APP, browsed(activity));
        assertFalse(preferences.contains("updateChecked"));

        // With the current version published, the check succeeds without an offer, and only then
        // is its time stored.
        host.publish(host.release(102, "0.1.2", 26, new byte[4096]));
        Activity current = launch();
        UpdateHost.await(() -> shadowOf(current).peekNextStartedActivity() != null);
        assertEquals(WEB_APP, browsed(current));
        assertTrue(preferences.contains("updateChecked"));
    }
}
