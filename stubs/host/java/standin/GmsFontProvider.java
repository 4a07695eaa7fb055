// Stand-in for Google Play services' downloadable-font provider (authority
// com.google.android.gms.fonts in package com.google.android.gms): answers androidx core's
// FontsContractCompat queries ("query = ?" with "name=<family>&...") for every family of the
// app's R.array.family_names with one font file copied from this machine (Debian
// fonts-dejavu-core) into the provider's files, served as content://<authority>/file/<file_id>.
// Any other family gets the font-not-found result code.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat;

import com.norvavik.rosedpphotoframes.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one font file through the FontsContractCompat contract. query reads the name key from the
 * first selection argument's ampersand-separated pairs and returns one row. openFile opens the
 * copy only at file/1, and onCreate must run first to load the family list and copy the file.
 * Every listed family resolves to the same DejaVu Sans file, unlike the real provider, which
 * serves each family's own file.
 */
public class GmsFontProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gms.fonts";
    public static final String PACKAGE = "com.google.android.gms";
    private static final File MACHINE_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final long FONT_FILE_ID = 1;
    // DejaVu Sans Book: regular weight, upright.
    private static final int FONT_WEIGHT = 400;
    private static final String[] COLUMNS = {
            FontsContractCompat.Columns._ID,
            FontsContractCompat.Columns.FILE_ID,
            FontsContractCompat.Columns.TTC_INDEX,
            FontsContractCompat.Columns.VARIATION_SETTINGS,
            FontsContractCompat.Columns.WEIGHT,
            FontsContractCompat.Columns.ITALIC,
            FontsContractCompat.Columns.RESULT_CODE
    };

    private List<String> familyNames;
    private File fontFile;

    @Override
    public boolean onCreate() {
        familyNames = Arrays.asList(getContext().getResources().getStringArray(R.array.family_names));
        fontFile = new File(new File(getContext().getFilesDir(), "gms_fonts"), MACHINE_FONT.getName());
        try {
            Files.createDirectories(fontFile.getParentFile().toPath());
            Files.copy(MACHINE_FONT.toPath(), fontFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, String> query = new HashMap<>();
        for (String part : selectionArgs[0].split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                query.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        String family = query.get("name");

        Map<String, Object> row = new HashMap<>();
        if (family == null) {
            row.put(FontsContractCompat.Columns.RESULT_CODE, FontsContractCompat.Columns.RESULT_CODE_MALFORMED_QUERY);
        } else if (!familyNames.contains(family)) {
            row.put(FontsContractCompat.Columns.RESULT_CODE, FontsContractCompat.Columns.RESULT_CODE_FONT_NOT_FOUND);
        } else {
            row.put(FontsContractCompat.Columns._ID, FONT_FILE_ID);
            row.put(FontsContractCompat.Columns.FILE_ID, FONT_FILE_ID);
            row.put(FontsContractCompat.Columns.TTC_INDEX, 0);
            // Weight and italic are fixed whatever the query asks for; the real provider returns
            // the requested style.
            row.put(FontsContractCompat.Columns.WEIGHT, FONT_WEIGHT);
            row.put(FontsContractCompat.Columns.ITALIC, 0);
            row.put(FontsContractCompat.Columns.RESULT_CODE, FontsContractCompat.Columns.RESULT_CODE_OK);
        }

        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.get(columns[i]);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"file".equals(segments.get(0)) || !String.valueOf(FONT_FILE_ID).equals(segments.get(1))) {
            throw new FileNotFoundException("No font file at " + uri);
        }
        return ParcelFileDescriptor.open(fontFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
