/*
 * A Robolectric shadow of the package manager used by UpdateActivityTest. Archive parsing goes
 * through the inherited shadow; when signing certificates are requested, this class adds
 * signingInfo built from the v1 JAR signatures that JarFile verifies. The same signers helper
 * gives the tests the test APK's certificate to set as the installed app's signer, so a downloaded
 * archive and the installed app can be compared.
 */
package ru.bridalor.intrada.online;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host behaviour that Robolectric lacks: its archive parse cannot read signatures, so this takes the
 * framework's parse and adds the v1 signer that java.util.jar.JarFile reads from the APK, as
 * Android would.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Flags 0 asks the superclass for a plain parse. The signing part is added here only when
        // GET_SIGNING_CERTIFICATES was requested.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            try {
                info.signingInfo = signingInfo(signers(archiveFilePath));
            } catch (Exception unreadable) {
                // Any read or verification failure, including an unsigned entry, is reported as
                // null, the same result as an archive that cannot be parsed.
                return null;
            }
        }
        return info;
    }

    static SigningInfo signingInfo(Signature... signers) {
        // SigningInfo offers no public constructor that takes signatures, so an empty one is built
        // reflectively and its shadow is given the signers.
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(signing).setSignatures(signers);
        return signing;
    }

    /** The first certificate of each signer of the APK's entries; an unsigned entry fails. */
    static Signature[] signers(String apk) throws Exception {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Directories and the signature files themselves carry no code signers, so they
                // are skipped.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) {
                    // JarFile verifies an entry and sets its code signers only after the entry has
                    // been read to the end.
                    input.readAllBytes();
                }
                CodeSigner[] signed = entry.getCodeSigners();
                if (signed == null) throw new SecurityException("Unsigned entry " + entry.getName());
                for (CodeSigner signer : signed) {
                    // The LinkedHashSet merges equal signatures while keeping first-seen order, so
                    // an APK signed with one certificate yields one Signature however many entries
                    // it has.
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        }
        return signers.toArray(new Signature[0]);
    }
}
