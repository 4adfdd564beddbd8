/*
 * Serves the images that saveShareImage writes to cache/share as
 * content://nl.thebroschool.app.share/<name>, read-only, so share targets can open them.
 */
package app.reminders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Only openFile and getType do any work. Query and insert return null, and delete and update
 * report 0 rows, so nothing can be listed, added, changed or removed through this provider.
 */
public final class ShareFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the bare file name is used, so a path cannot leave cache/share.
        String name = new File(String.valueOf(uri.getLastPathSegment())).getName();
        // The file is looked up under the cache directory's share folder on each call. For
        // example, a last segment of score.png opens cache/share/score.png. A file that is not
        // there makes ParcelFileDescriptor.open throw FileNotFoundException to the caller.
        File file = new File(new File(getContext().getCacheDir(), "share"), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // A missing last segment becomes the text "null" and gets the octet-stream type. The
        // suffix test is case-sensitive, so "a.PNG" is octet-stream too.
        String name = String.valueOf(uri.getLastPathSegment());
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
