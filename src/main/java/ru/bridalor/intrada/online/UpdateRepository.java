/*
 * Checks for and fetches app updates: check reads a JSON manifest of at most 16384 bytes from
 * Release.MANIFEST into a Release, and download streams the APK that Release names into the cache
 * directory. Both go through the connection helper, which follows no redirects and rejects any
 * status other than 200. Before the APK is kept, download checks its length, SHA-256, package
 * identity and signer. Progress callbacks run on the thread that calls download.
 */
package ru.bridalor.intrada.online;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateRepository {
    public interface Progress { void changed(int percent); }

    /**
     * The response code is read here, so the request is already sent when this returns; a redirect
     * fails as a non-200 status. Callers must disconnect the returned connection.
     */
    private static HttpURLConnection connection(String value, int timeout) throws IOException {
        var connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server response rejected");
        }
        return connection;
    }

    public static Release check() throws Exception {
        var connection = connection(Release.MANIFEST, 2500);
        try (InputStream input = connection.getInputStream();
             var bytes = new ByteArrayOutputStream()) {
            var buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is checked before writing, so 16000 buffered bytes plus a 4096-byte
                // read throws rather than growing past 16384.
                if (bytes.size() + read > 16384)
                    throw new IOException("Release manifest too large");
                bytes.write(buffer, 0, read);
            }
            return new Release(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
        } finally {
            connection.disconnect();
        }
    }

    public static File download(Context context, Release release, Progress progress)
            throws Exception {
        // A release that fails this check is rejected before any file is created.
        if (!release.newerThan(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) {
            throw new IOException("Update is not newer or compatible");
        }

        var directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Update cache unavailable");
        // Bytes go to a uniquely named .part file; the finally block deletes it unless it was
        // renamed.
        var target = File.createTempFile("download-", ".part", directory);
        HttpURLConnection connection = null;
        try {
            connection = connection(release.url, 15000);
            long length = connection.getContentLengthLong();
            // A length of -1 means the server sent no length, so only the running total below
            // limits the size.
            if (length != -1L && length != release.bytes)
                throw new IOException("APK length mismatch");

            var sha = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream();
                 var output = new FileOutputStream(target)) {
                var buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The interrupt flag is checked once per chunk, so a cancelled thread stops
                    // between reads with InterruptedIOException.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException();
                    total += read;
                    if (total > release.bytes) throw new IOException("APK too large");
                    output.write(buffer, 0, read);
                    sha.update(buffer, 0, read);
                    // For example, 512000 of 2048000 bytes gives 25. Since only changed values are
                    // reported, progress sees each percentage at most once.
                    int percent = (int) (total * 100 / release.bytes);
                    if (percent != lastPercent) {
                        progress.changed(percent);
                        lastPercent = percent;
                    }
                }
                // Syncing puts the data on disk before it is verified and renamed.
                output.getFD().sync();
            }
            // The equality check catches short bodies. The hash is compared as lowercase hex, so
            // release.sha256 must use lowercase digits to match.
            if (total != release.bytes || !hex(sha.digest()).equals(release.sha256))
                throw new IOException("APK integrity mismatch");
            verifyPackage(context, target, release);

            // The kept file is named by version code, so an earlier file for the same version is
            // replaced.
            var verified = new File(directory, "Intrada-" + release.versionCode + ".apk");
            if (verified.exists() && !verified.delete())
                throw new IOException("Previous update is busy");
            if (!target.renameTo(verified)) {
                throw new IOException("Cannot retain verified update");
            }
            return verified;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the .part file no longer exists, so only failed downloads
            // are deleted here.
            if (target.exists()) target.delete();
        }
    }

    static void verifyPackage(
            Context context, File archive, Release release) throws Exception {
        var packages = context.getPackageManager();
        // API 28 and later report signers through signingInfo; older releases use the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        var downloaded = packages.getPackageArchiveInfo(archive.getAbsolutePath(), flags);
        var installed = packages.getPackageInfo(context.getPackageName(), flags);
        // -1 only marks an unreadable archive, which the null check below rejects anyway.
        long version = downloaded == null ? -1 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        if (downloaded == null || !Release.PACKAGE.equals(downloaded.packageName)
                || version != release.versionCode
                || !release.versionName.equals(downloaded.versionName)
                || downloaded.applicationInfo == null
                || (downloaded.applicationInfo.flags
                & (ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_TEST_ONLY)) != 0) {
            throw new IOException("APK identity mismatch");
        }
        // The update must be signed by exactly the same single signer as the installed app
        var installedSigners = signatures(installed);
        var downloadedSigners = signatures(downloaded);
        // Requiring exactly one signer on each side rejects rotated, multiple or missing signers.
        // MessageDigest.isEqual compares the encoded certificates byte for byte.
        if (installedSigners == null || downloadedSigners == null
                || installedSigners.length != 1 || downloadedSigners.length != 1
                || !MessageDigest.isEqual(installedSigners[0].toByteArray(),
                downloadedSigners[0].toByteArray())) {
            throw new IOException("APK signing identity mismatch");
        }
    }

    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns null when signingInfo is absent, which verifyPackage treats as a mismatch.
            return info.signingInfo == null ? null
                    : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    static String hex(byte[] bytes) {
        var text = new StringBuilder();
        // Masking turns a signed byte such as -1 into 255, printed as ff, so every byte gives two
        // lowercase digits.
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }
}
