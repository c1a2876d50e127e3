package com.bridalor.app.Utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Helper Provider class for presenting file under content:// scheme
 */
public class CachedFileProvider extends ContentProvider {

    /**
     * Serves files from the app cache directory under the authority
     * "com.bridalor.app.gmailattach.provider".
     */
    private UriMatcher uriMatcher;

    /**
     * Initializes the uriMatcher for later matching of uris to return the correct uri
     */
    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches exactly one path segment. Deeper paths get NO_MATCH and openFile throws.
        uriMatcher.addURI("com.bridalor.app.gmailattach.provider", "*", 1);
        return true;
    }

    /**
     * Query call that returns null
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // This provider serves files only, so row queries return no cursor.
        return null;
    }

    /**
     * Gathers the file for a certain uri and returns this as a ParcelFileDescriptor
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 1:
                // Only the file name is used so the path stays inside the cache directory
                String path = getContext().getCacheDir()+ java.io.File.separator+new File(uri.getLastPathSegment()).getName();

                file = new File(path);
                break;
            default:
                Log.v("CachedFileProvider - openFile", "Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: "+ uri.toString());
        }

        // Always opened read-only, whatever mode the caller asks for. A missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns null
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Returns 0
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

}
