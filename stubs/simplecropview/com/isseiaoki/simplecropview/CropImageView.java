// Stand-in for SimpleCropView's CropImageView, which can't be had here: an ImageView that loads
// an image from a Uri (through the ContentResolver) and crops its centred square, writing it to
// a Uri (a file: Uri straight to its file, others through the ContentResolver) as PNG (JPEG when
// the Uri's path ends in .jpg or .jpeg). There is no crop frame to drag.
// The work is done on the calling thread; the callbacks are posted to the main thread.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.Callback;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Always crops the centred square of the whole image and ignores any crop mode, frame or ratio,
 * unlike the library, whose startCrop cuts out the frame the user has set.
 */
public class CropImageView extends ImageView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap loadedBitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Decodes the image at {@code sourceUri} and shows it; onError() when it can't. */
    public void startLoad(Uri sourceUri, final LoadCallback callback) {
        Bitmap bitmap = decode(sourceUri);
        if (bitmap == null) {
            postError(callback);
            return;
        }
        loadedBitmap = bitmap;
        setImageBitmap(bitmap);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Crops the centred square of the loaded image, reports it, writes it to {@code saveUri} and
     * reports the Uri. Nothing loaded → cropCallback.onError(); write failed →
     * saveCallback.onError().
     */
    public void startCrop(final Uri saveUri, final CropCallback cropCallback,
            final SaveCallback saveCallback) {
        if (loadedBitmap == null) {
            postError(cropCallback);
            return;
        }
        int side = Math.min(loadedBitmap.getWidth(), loadedBitmap.getHeight());
        final Bitmap cropped = Bitmap.createBitmap(loadedBitmap,
                (loadedBitmap.getWidth() - side) / 2, (loadedBitmap.getHeight() - side) / 2,
                side, side);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cropCallback != null) {
                    cropCallback.onSuccess(cropped);
                }
            }
        });
        if (!save(cropped, saveUri)) {
            postError(saveCallback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (saveCallback != null) {
                    saveCallback.onSuccess(saveUri);
                }
            }
        });
    }

    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private boolean save(Bitmap bitmap, Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // The library takes the format from setCompressFormat (PNG by default), not from the Uri's
        // extension.
        Bitmap.CompressFormat format = path.endsWith(".jpg") || path.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = openOutputStream(uri)) {
            return out != null && bitmap.compress(format, 100, out);
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /** A file: Uri is opened as the file (what ContentResolver does for it), others through it. */
    private OutputStream openOutputStream(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContext().getContentResolver().openOutputStream(uri);
    }

    private void postError(final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }
}
