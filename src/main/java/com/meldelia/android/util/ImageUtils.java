package com.meldelia.android.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility functions for image-related tasks.
 */
public final class ImageUtils {
    private static final String TAG = ImageUtils.class.getName();

    /**
     * Clockwise rotations applied for Exif orientations 8, 6 and 3.
     */
    private static final int ROTATE_LEFT_DEGREES         = 270;
    private static final int ROTATE_RIGHT_DEGREES        = 90;
    private static final int ROTATE_UPSIDE_DOWN_DEGREES  = 180;

    /**
     * The image MIME type.
     */
    public static final String CONTENT_TYPE_JPEG = "image/jpeg";

    /**
     * One shared paint with bitmap filtering and anti-aliasing, used only for drawing in
     * scaleAndFrame.
     */
    private static final Paint IMAGE_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.ANTI_ALIAS_FLAG);

    /**
     * Every call to the stream overload writes to this one path, so those calls must not overlap.
     */
    private static final File TEMP_SCALING_IMAGE_FILE = new File(
            Environment.getExternalStorageDirectory(), "/meldelia_temp_scaling_image.jpg");

    private ImageUtils() {
        throw new AssertionError(); // Shouldn't be instantiated.
    }

    /**
     * If the given file is empty, write the thumbnail carried in the intent's extras into it.
     *
     * @param data the Intent from which we should write the file's data.
     * @param imageFile the file we should write to.
     * @throws FileNotFoundException in the event we cannot write the thumbnail to the file.
     */
    public static void writeIntentThumbnailIfEmpty(final Intent data, final File imageFile)
            throws FileNotFoundException {

        // length() is 0 both for an empty file and for a file that does not exist, so in both
        // cases the thumbnail is written.
        if (imageFile.length() <= 0) {
            Log.w(TAG, "No content found in file; attempting to work around Droid Eris bug.");

            // Grab the attempt's thumbnail from the intent, compress it as PNG, and write it to disk.

            final Bitmap bm = (Bitmap) data.getExtras().get("data");

            // PNG is lossless, so the quality argument of 0 has no effect. A missing extras bundle
            // or "data" entry throws NullPointerException.
            final FileOutputStream thumbnailStream = new FileOutputStream(imageFile);
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 0, thumbnailStream);
            } finally {
                IOUtils.closeQuietly(thumbnailStream);
            }
        }
    }

    /**
     * Decode a {@link Bitmap} of size <= {maxWidthAndHeight} from the given file, rotated according to
     * its Exif orientation.
     *
     * @param inputFile the {@link File} to read the image data from.
     * @param maxWidthAndHeight the maximum side-length in pixels.
     * @return the {@link Bitmap} decoded from the given file, or null if it could not be read.
     */
    public static Bitmap getRotatedScaledImage(final File inputFile, final int maxWidthAndHeight) {
        // Stays null when the file cannot be opened or decoded.
        Bitmap b = null;

        FileInputStream fileInputStream = null;

        try {

            // Read before decoding. An unreadable or missing Exif block yields 0, meaning no
            // rotation.
            int orientation = getExifOrientation(inputFile.getAbsolutePath());

            // Determine dimens of image before we load it.

            final int[] dimens = decodeBoundsInfo(inputFile);

            final int origWidth = dimens[0];
            final int origHeight = dimens[1];
            // Doubles until both sides fit, using integer division. For example, 3000x2000 with a
            // max of 800 gives 1500x1000 at 2 and 750x500 at 4, so the scaling is 4. A negative
            // max can never be met.
            int scaling = 1;

            // Adjust scaling automatically.

            while ((origWidth / scaling) > maxWidthAndHeight
                    || (origHeight / scaling) > maxWidthAndHeight) {

                scaling *= 2;
            }

            fileInputStream = new FileInputStream(inputFile);

            // Proceed to load like normal, with the chosen scaling.

            final BitmapFactory.Options opt = new BitmapFactory.Options();

            // The decoder treats inSampleSize as a power of two, which the loop always produces.
            opt.inSampleSize = scaling;

            b = BitmapFactory.decodeStream(
                    fileInputStream, null, opt);

            if (null != b && (opt.outWidth > maxWidthAndHeight || opt.outHeight > maxWidthAndHeight)) {
                // The decoded image is still larger than allowed, so scale it down once more.
                b = Bitmap.createScaledBitmap(b, (origWidth / scaling), (origHeight / scaling), false);
            }

            if (null != b && orientation != 0) {
                // The unrotated bitmap is recycled once the rotated copy exists, so only one
                // full-size bitmap remains held.
                final Bitmap rotatedBitmap = rotateBitmap(b, orientation);
                b.recycle();
                b = rotatedBitmap;
            }

        } catch (final FileNotFoundException ex) {
            // A file that disappears between reads is logged and yields null.
            Log.e(TAG, ex.getMessage(), ex);
        } finally {

            // The stream is null if opening failed, so the close is guarded.
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (final IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }

        return b;
    }

    /**
     * Write the given input stream to a temporary file, then call via to
     * {@link ImageUtils#getRotatedScaledImage(File, int)}.
     *
     * @param imageStream the input stream of image data.
     * @param maxWidthAndHeight the maximum side-length in pixels.
     * @return the {@link Bitmap} that is the result of the given image input stream.
     * @throws IOException if we are unable to read the given input stream.
     */
    public static Bitmap getRotatedScaledImage(final InputStream imageStream, final int maxWidthAndHeight)
            throws IOException {
        FileOutputStream fileOutputStream;

        // The file overload reads the data twice (bounds, then pixels) and reads Exif by path, so
        // a one-shot stream is first copied to disk.
        fileOutputStream = new FileOutputStream(TEMP_SCALING_IMAGE_FILE);

        try {
            IOUtils.copy(imageStream, fileOutputStream);
        } catch (final IOException ex) {
            // A failed copy leaves no temp file behind.
            IOUtils.closeQuietly(fileOutputStream);
            TEMP_SCALING_IMAGE_FILE.delete();
            throw ex;
        }

        try {
            // The temp file is closed first, so that it is whole whatever the caller's stream
            // does. The caller's stream is closed here as well.
            fileOutputStream.close();
            imageStream.close();
        } catch (final IOException ex) {
            Log.e(TAG, "Error closing stream", ex);
        }

        final Bitmap b = getRotatedScaledImage(TEMP_SCALING_IMAGE_FILE, maxWidthAndHeight);

        // The temporary file is removed once decoding has finished.
        TEMP_SCALING_IMAGE_FILE.delete();

        return b;
    }

    /**
     * Scale the given {@link Bitmap} to fit within a square of the provided size, then draw that into
     * the given frame {@link Bitmap}, with the given (left, top) coordinate.
     *
     * @param frameImage the frame {@link Bitmap} into which we'll draw.
     * @param bitmapImage the image that we'll draw
     * @param scaledImageDimens the size of the square into which we'll scale {@code bitmapImage}.
     * @param leftPadding the left offset within the frame {@link Bitmap}
     * @param topPadding the top offset within the frame {@link Bitmap}
     * @return a new {@link Bitmap}, comprised of the frame with the given image scaled and drawn into it.
     */
    public static Bitmap scaleAndFrame(final Bitmap frameImage, final Bitmap bitmapImage,
        final float scaledImageDimens, final int leftPadding, final int topPadding) {
        final int bitmapWidth = bitmapImage.getWidth();
        final int bitmapHeight = bitmapImage.getHeight();

        // Fits the image inside the square while keeping its aspect ratio. For example, 200x100
        // into 50 gives min(0.25, 0.5) = 0.25, so the result is 50x25.
        final float scale =
                Math.min(scaledImageDimens / bitmapWidth, scaledImageDimens / bitmapHeight);

        final int newWidth = (int) (bitmapWidth * scale);
        final int newHeight = (int) (bitmapHeight * scale);

        final Bitmap scaledImage = Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true);

        // A Canvas needs a mutable bitmap, so the frame is copied and frameImage itself is left
        // unchanged.
        final Bitmap mutableFramedImage = frameImage.copy(Bitmap.Config.ARGB_8888, true);

        final Canvas canvas = new Canvas(mutableFramedImage);
        canvas.drawBitmap(scaledImage, leftPadding, topPadding, IMAGE_PAINT);

        return mutableFramedImage;
    }

    /**
     * If the given view is an image view, tint the drawable of the image view. Otherwise, tint its
     * background drawable.
     *
     * @param view the {@link View} to tint
     * @param colorArgb the color to be used in tinting.
     */
    public static void tintView(final View view, final int colorArgb) {
        // A null view is ignored.
        if (null != view) {

            if (view instanceof ImageView) {
                final Drawable d = ((ImageView) view).getDrawable();

                if (null != d) {
                    // mutate() gives this drawable its own state, so the filter does not reach
                    // other drawables loaded from the same resource.
                    d.mutate().setColorFilter(colorArgb, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                final Drawable d = view.getBackground();

                if (null != d) {
                    // As for an image, mutate() keeps the tint to this view's background.
                    d.mutate().setColorFilter(colorArgb, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    //
    // Private methods.
    //

    private static int[] decodeBoundsInfo(final File inputFile) throws FileNotFoundException {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the header is decoded and no pixels are allocated. If the image cannot be decoded,
        // outWidth and outHeight are -1, and the caller's scaling loop then keeps scaling at 1.
        opt.inJustDecodeBounds = true;

        // FileNotFoundException propagates to the caller, which logs it and returns null.
        final FileInputStream fileInputStream = new FileInputStream(inputFile);
        BitmapFactory.decodeStream(fileInputStream, null, opt);
        final int origWidth = opt.outWidth;
        final int origHeight = opt.outHeight;
        try {
            fileInputStream.close();
        } catch (final IOException e) {
            Log.e(TAG, "IOException caught while closing stream", e);
        }

        return new int[] {
                origWidth, origHeight
        };
    }

    /**
     * Get the exif orientation of the image.
     *
     * @param filepath image file path
     * @return the rotation in degrees (0, 90, 180 or 270).
     */
    private static int getExifOrientation(final String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (final IOException ex) {
            Log.e(TAG, "Error reading Exif", ex);
        }
        if (exif != null) {
            // -1 marks a missing orientation tag.
            final int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // Only orientations 3, 6 and 8 rotate. The mirrored values 2, 4, 5 and 7 and the
                // normal value 1 get 0, so mirroring is not undone.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = ROTATE_UPSIDE_DOWN_DEGREES;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = ROTATE_RIGHT_DEGREES;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = ROTATE_LEFT_DEGREES;
                        break;
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        //$FALL-THROUGH$
                    default:
                        break;
                }
            }
        }
        return degree;
    }

    /**
     * Rotate image.
     *
     * @param source - image source bitmap
     * @param degree - rotate angle
     * 
     * @return rotated image bitmap
     */
    private static Bitmap rotateBitmap(final Bitmap source, final int degree) {
        final Matrix matrix = new Matrix();
        final int width = source.getWidth();
        final int height = source.getHeight();
        // Halving the width and height pivots on the image centre. For 90 and 270 degrees the
        // result has width and height swapped.
        matrix.postRotate(degree, ((float) width) / 2, ((float) height) / 2);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }
}
