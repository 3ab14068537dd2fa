package ru.bridalor.intrada.online;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher that may offer an update before handing off to the web app. A single worker thread runs
 * the update check off the main thread.
 */
public final class IntradaActivity extends LauncherActivity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate can already have finished this activity, and then nothing more may
        // run.
        if (isFinishing()) return;

        long now = System.currentTimeMillis();
        long last = getPreferences(MODE_PRIVATE).getLong("updateChecked", 0);
        // Check for updates at most every 12 hours, and never when opened with a link.
        if (getIntent().getData() != null || now >= last && now - last < 43_200_000L) {
            launchTwa();
            return;
        }

        worker.execute(() -> {
            Release release = null;
            try {
                release = UpdateRepository.check();
                // The check time is stored only after a successful check.
                getPreferences(MODE_PRIVATE).edit().putLong("updateChecked", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {
                // A failed check still launches the web app.
            }

            final Release found = release;
            runOnUiThread(() -> {
                // The check can outlast this activity, so a result arriving after it closes is
                // dropped.
                if (isFinishing() || isDestroyed()) return;
                if (found != null && found.newerThan(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) {
                    new AlertDialog.Builder(this)
                        .setTitle("Обновление Intrada")
                        .setMessage("Доступна версия " + found.versionName + ". Загрузить обновление?")
                        .setPositiveButton("Обновить", (dialog, which) -> {
                            // The extra makes UpdateActivity reopen this launcher when the user
                            // backs out. Finishing here keeps this launcher from staying
                            // underneath it.
                            startActivity(new Intent(this, UpdateActivity.class).putExtra("openStudioOnBack", true));
                            finish();
                        })
                        .setNegativeButton("Позже", (dialog, which) -> launchTwa())
                        .setOnCancelListener(dialog -> launchTwa())
                        .show();
                } else {
                    launchTwa();
                }
            });
        });
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri fallback = Uri.parse("https://online.intrada.example/mobile/");
        Uri parsed = super.getLaunchingUrl();
        // Any launching URL other than plain https on this host under /mobile/ is replaced by the
        // fallback.
        if (parsed == null
            || !"https".equals(parsed.getScheme())
            || !"online.intrada.example".equals(parsed.getHost())
            || parsed.getUserInfo() != null
            || parsed.getPort() != -1
            || !parsed.getPath().startsWith("/mobile/")) {
            parsed = fallback;
        }

        // The whole query is cleared, so only a valid install token and the app's own parameters
        // reach the page.
        Uri.Builder base = parsed.buildUpon().clearQuery();
        String install = parsed.getQueryParameter("install");
        // The token is kept only as "it_" followed by exactly 43 letters, digits, "_" or "-".
        if (install != null && install.matches("it_[A-Za-z0-9_-]{43}")) {
            base.appendQueryParameter("install", install);
        }
        return base.appendQueryParameter("android-app", BuildConfig.APPLICATION_ID)
            .appendQueryParameter("android-version", Integer.toString(BuildConfig.VERSION_CODE))
            .appendQueryParameter("android-name", BuildConfig.VERSION_NAME)
            .build();
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        // Returning false stops the base class from launching during onCreate. Every path in
        // onCreate calls launchTwa itself.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running check. Its UI callback is then skipped by the finishing check.
        worker.shutdownNow();
        super.onDestroy();
    }
}
