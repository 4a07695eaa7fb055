/*
 * Checks that the manifest registers NorvaVikFileProvider under the package name plus
 * AppConstants.fileProviderSuffix, and that its content URIs read back a file's bytes. Two files
 * are tried: one in Global.pictureDir and one in the app's folder on external storage. Each file
 * is written, mapped to a Uri and read back through the ContentResolver.
 */
package com.norvavik.rosedpphotoframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 14: the manifest's file provider hands out content URIs for the camera's and shared files. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    @Test
    public void contentUriReadsTheFileBytes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String authority = app.getPackageName() + AppConstants.fileProviderSuffix;
        // If no provider holds this authority, provider is null and the next line fails.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        assertEquals(NorvaVikFileProvider.class.getName(), provider.name);

        // The camera writes to the app's picture folder; shares below Android Q use the app's
        // folder on shared storage.
        File[] files = {new File(Global.pictureDir, "camera.jpg"),
                new File(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.app_path), "shared.jpg")};
        for (File file : files) {
            // The folders may not exist in a fresh run, so mkdirs creates them.
            file.getParentFile().mkdirs();
            // The contents differ by file name, so a Uri that resolves to the wrong file fails the
            // byte comparison.
            byte[] bytes = ("picture " + file.getName()).getBytes(StandardCharsets.UTF_8);
            Files.write(file.toPath(), bytes);
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, so both folders must be declared there.
            Uri uri = FileProvider.getUriForFile(app, authority, file);
            assertEquals("content", uri.getScheme());
            assertEquals(authority, uri.getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }
}
