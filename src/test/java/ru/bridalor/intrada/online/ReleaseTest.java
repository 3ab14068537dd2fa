/*
 * Unit tests of Release, the parsed manifest entry. Each listed field value, put on its own over a
 * valid entry from UpdateHost.entry for version 103, must make the constructor throw. The values
 * just inside the limits are accepted and kept, and newerThan is checked against version code and
 * SDK.
 */
package ru.bridalor.intrada.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class ReleaseTest {
    private static final String URL = "https://online.intrada.example/mobile/android/releases/Intrada-Android-0.1.3-103.apk";

    private static JSONObject entry() throws Exception {
        // Sixty-four lowercase hex digits, the accepted shape. The uppercase and 65-digit variants
        // below are rejected.
        return UpdateHost.entry(103, "0.1.3", 26, "0123456789abcdef".repeat(4), 4096);
    }

    @Test
    public void rejectsEachInvalidField() throws Exception {
        // Boundaries these cases mark out: minSdk 25 and 101 fail while 100 passes, and bytes 1023
        // and MAX_BYTES + 1 fail while 1024 and MAX_BYTES pass. The url must be https on the site
        // host with no other port, user info, query or fragment, and must name the entry's own
        // version code.
        Object[][] invalid = {
            {"format", 2}, {"packageId", "ru.bridalor.intrada"}, {"versionCode", 0}, {"minSdk", 25}, {"minSdk", 101},
            {"versionName", "0.1"}, {"sha256", "0123456789ABCDEF".repeat(4)}, {"sha256", "0123456789abcdef".repeat(4) + "0"},
            {"bytes", 1023}, {"bytes", Release.MAX_BYTES + 1}, {"url", URL.replace("https:", "http:")},
            {"url", URL.replace("online.intrada.example", "updates.example")},
            {"url", URL.replace("example/", "example:8443/")}, {"url", URL.replace("//", "//user@")},
            {"url", URL + "?v=1"}, {"url", URL + "#top"}, {"url", URL.replace("0.1.3-103", "0.1.3-104")},
        };
        for (Object[] field : invalid) {
            try {
                // Any Exception counts as a rejection. The AssertionError thrown by fail is an
                // Error, not an Exception, so it is not swallowed by this catch.
                new Release(entry().put((String) field[0], field[1]));
                fail("Accepted " + field[0] + " = " + field[1]);
            } catch (Exception expected) {
                // Rejected, as it must be.
            }
        }
    }

    @Test
    public void acceptsEdgesAndTellsNewer() throws Exception {
        // Port 443 written out explicitly is accepted, being the https default.
        Release release = new Release(entry().put("url", URL.replace("example/", "example:443/")).put("minSdk", 100)
            .put("bytes", Release.MAX_BYTES));
        assertEquals(100, release.minSdk);
        release = new Release(entry().put("bytes", 1024));
        assertEquals(1024, release.bytes);

        // newerThan takes the installed version code and the device SDK. With minSdk 26, code 103
        // over 102 on SDK 26 is newer, an equal code is not, and SDK 25 is below the minimum.
        assertTrue(release.newerThan(102, 26));
        assertFalse(release.newerThan(103, 26));
        assertFalse(release.newerThan(102, 25));
    }
}
