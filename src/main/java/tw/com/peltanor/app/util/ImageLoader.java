/*
 * Decodes an image from a file path or an in-memory byte array on one background thread. The image
 * is downsampled by a power of two to roughly the requested size and rotated by its EXIF
 * orientation tag, then handed to the caller's callback on the caller's handler. decodeAsync
 * queues a DecodeRunnable, which does a bounds-only pass, picks the sample size, decodes for real
 * and posts deliverResult. Failure paths that return early still post the result, so the callback
 * then receives a null bitmap.
 */
package tw.com.peltanor.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader
{
    /**
     * Callers supply the handler through getHandler; onDecoded runs on that handler's thread, and
     * the tag is passed back unchanged.
     */
    public interface DecodeCallback
    {
        void onDecoded(Bitmap bitmap, Object tag);
        Handler getHandler();
    }

    /**
     * A single thread means decodes run one at a time, in submission order, never concurrently.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void decodeAsync(String fileName, byte[] data, int reqWidth, int reqHeight, Object tag, DecodeCallback callback)
    {
        executor.execute(new DecodeRunnable(fileName, data, reqWidth, reqHeight, tag, callback));
    }

    static class DecodeRunnable implements Runnable
    {
        String path;
        File file;
        byte[] data;
        int reqWidth;
        int reqHeight;
        Object tag;
        DecodeCallback callback;
        Bitmap bitmap;
        boolean rotate=false;
        boolean rotateReverse=false;

        public DecodeRunnable(String path, byte[] data, int reqWidth, int reqHeight, Object tag, DecodeCallback callback)
        {
            this.path = path;
            // File input is used only when no byte array is given; when data is non-null, the path
            // is kept just for reading EXIF.
            this.file = (data == null && path != null) ? new File(path) : null;
            this.data = data;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.tag = tag;
            this.callback = callback;
        }

        public void run()
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;

            if(file != null)
            {
                FileInputStream input;

                try
                {
                    input = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    // Posts with the bitmap still null so the callback learns of the failure.
                    callback.getHandler().post(deliverResult);
                    return;
                }

                BitmapFactory.decodeStream(input, null, options);

                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
            else
            {
                if(data == null)
                {
                    callback.getHandler().post(deliverResult);
                    return;
                }

                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int inSampleSize = 1;

            // Halves while both halves still meet the request. Example: 4000x3000 with 768x768
            // requested gives 2000x1500 (sample size 2), then stops because 750 < 768, so
            // inSampleSize is 2. Both requested sizes must be positive: at zero, the condition
            // never turns false.
            while (imageWidth / 2 >= reqWidth && imageHeight / 2 >= reqHeight)
            {
                imageWidth /= 2;
                imageHeight /= 2;
                inSampleSize *= 2;
            }

            // A fresh Options object clears inJustDecodeBounds, so this pass allocates the bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            if(file != null)
            {
                FileInputStream input;

                try
                {
                    input = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    callback.getHandler().post(deliverResult);
                    return;
                }

                bitmap = BitmapFactory.decodeStream(input, null, options);

                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
            else if(data != null)
            {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }

            if(rotate) {
                Matrix m = new Matrix();
                float degree = rotateReverse?-90:90;
                m.postRotate(degree);
                bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
            }
            // apply the rotation stored in the EXIF orientation tag
            try {
                Logger.log("DecodeRunnable bitmap width", bitmap.getWidth());
                Logger.log("DecodeRunnable bitmap height", bitmap.getHeight());
                // If reading the tag fails, or the bitmap is null from a failed decode, the
                // exception is caught and logged, and the bitmap is delivered unrotated.
                ExifInterface exif = new ExifInterface(path);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationInDegrees = 0;
                // Any other tag value, including normal and the mirrored ones, leaves 0 degrees,
                // so createBitmap copies the image unrotated.
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotationInDegrees = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotationInDegrees = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotationInDegrees = 270; break;
                }
                Logger.log("DecodeRunnable", rotation);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationInDegrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch(Exception e) {
                Logger.log("DecodeRunnable Exception", e);
            }
            callback.getHandler().post(deliverResult);
        }

        /**
         * Reads the bitmap field when it runs, so it delivers whatever the worker left there, or
         * null if decoding failed.
         */
        Runnable deliverResult = new Runnable()
        {
            public void run()
            {
                callback.onDecoded(bitmap, tag);
            }
        };
    }
}
