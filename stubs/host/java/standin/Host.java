// The host's part, shared by the start and the tests (stands in for the device and its other
// apps): starts the backend server stand-in, points the app's Global at it, and registers the
// media store and Google Play services' font provider stand-ins with Robolectric.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.norvavik.rosedpphotoframes.Global;
import com.norvavik.rosedpphotoframes.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {
    private static BackendServer server;

    private Host() {
    }

    /**
     * Call once Robolectric has created the application (a test's @Before, or the start). The
     * server starts once and stays up; Global and the providers are set for the current
     * application each time.
     */
    public static synchronized BackendServer setUp() {
        if (server == null) {
            try {
                server = new BackendServer(new File("stubs/server")).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String baseUrl = server.baseUrl();
        Global.baseUrl = baseUrl;
        Global.apiVersion = "api/";
        Global.calUrl = baseUrl + "api/category";
        Global.palUrl = baseUrl + "api/packages";
        Global.frmUrl = baseUrl + "api/frames";
        Global.stickerPackUrl = baseUrl + "api/sticker_packs";
        Global.stickerPackFrmUrl = baseUrl + "api/stickers";

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        forgetFileProviderRoots();
        installFontProvider(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * A new process starts with FileProvider's cache of roots empty; Robolectric keeps the static
     * cache across tests but gives each test new folders.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Installs package com.google.android.gms with the font provider and the signature the app's
     * font certificates name, so FontsContractCompat resolves and trusts it.
     */
    private static void installFontProvider(Application app) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = GmsFontProvider.PACKAGE;
        applicationInfo.enabled = true;

        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = GmsFontProvider.AUTHORITY;
        providerInfo.packageName = GmsFontProvider.PACKAGE;
        providerInfo.name = GmsFontProvider.class.getName();
        providerInfo.exported = true;
        providerInfo.enabled = true;
        providerInfo.applicationInfo = applicationInfo;

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = GmsFontProvider.PACKAGE;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.providers = new ProviderInfo[]{providerInfo};
        packageInfo.signatures = fontCertificates(app.getResources());
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        Robolectric.buildContentProvider(GmsFontProvider.class).create(providerInfo);
    }

    /**
     * The first certificate set of R.array.com_google_android_gms_fonts_certs (an array of
     * string-array references, each string a Base64 certificate).
     */
    private static Signature[] fontCertificates(Resources resources) {
        TypedArray sets = resources.obtainTypedArray(R.array.com_google_android_gms_fonts_certs);
        String[] certificates = resources.getStringArray(sets.getResourceId(0, 0));
        sets.recycle();
        Signature[] signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            signatures[i] = new Signature(Base64.decode(certificates[i], Base64.DEFAULT));
        }
        return signatures;
    }

    /**
     * Runs the main looper (where Volley and Ion deliver, and AsyncTasks post their results)
     * until done says so or timeoutMs has passed.
     */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
