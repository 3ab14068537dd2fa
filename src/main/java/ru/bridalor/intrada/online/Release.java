package ru.bridalor.intrada.online;

import java.net.URI;

import org.json.JSONObject;

/**
 * An update manifest entry. The constructor throws unless every field passes its checks, so every
 * instance holds checked values.
 */
public final class Release {
    public static final long MAX_BYTES = 32L * 1024L * 1024L;
    public static final String ORIGIN = "https://online.intrada.example";
    public static final String MANIFEST = "https://online.intrada.example/mobile/android/stable.json";
    public static final String PACKAGE = BuildConfig.APPLICATION_ID;

    public final int versionCode;
    public final int minSdk;
    public final String versionName;
    public final String url;
    public final String sha256;
    public final long bytes;

    public Release(JSONObject j) throws Exception {
        // Only format 1 entries for this exact package are accepted.
        if (j.getInt("format") != 1 || !PACKAGE.equals(j.getString("packageId"))) throw new Exception("Unknown release format");
        versionCode = j.getInt("versionCode");
        minSdk = j.getInt("minSdk");
        versionName = j.getString("versionName");
        url = j.getString("url");
        sha256 = j.getString("sha256");
        bytes = j.getLong("bytes");
        URI uri = new URI(url);
        // The URL path must be built from this entry's own version. For example, 0.1.3 and 103
        // give /mobile/android/releases/Intrada-Android-0.1.3-103.apk.
        if (versionCode < 1
            || minSdk < 26
            || minSdk > 100
            || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
            || !sha256.matches("[0-9a-f]{64}")
            || bytes < 1024
            || bytes > MAX_BYTES
            || !"https".equals(uri.getScheme())
            || !"online.intrada.example".equals(uri.getHost())
            || (uri.getPort() != -1 && uri.getPort() != 443)
            || uri.getUserInfo() != null
            || uri.getQuery() != null
            || uri.getFragment() != null
            || !uri.getRawPath().equals("/mobile/android/releases/Intrada-Android-" + versionName + "-" + versionCode + ".apk")) {
            throw new Exception("Invalid release metadata");
        }
    }

    /**
     * An equal versionCode is not newer. A release needing a higher SDK than the device has is
     * never offered.
     */
    public boolean newerThan(long currentVersionCode, int osSdk) {
        return versionCode > currentVersionCode && minSdk <= osSdk;
    }
}
