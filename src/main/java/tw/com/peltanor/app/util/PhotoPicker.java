/*
 * Starts camera, gallery-pick and crop activities that write into a new JPEG under the app's pic
 * directory. On the matching result call, it shrinks that file in place to fit 768x768, reads it
 * back and passes the bytes to ImageLoader for an asynchronous decode. Each start method calls
 * createImageFile, which records the file in currentPhotoPath, and each result method reads
 * currentPhotoPath, so the result call must go to the same instance after its start call. Every
 * Context-dependent step uses the fragment's activity when fragment is set, and otherwise the
 * activity from the constructor.
 */
package tw.com.peltanor.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tw.com.peltanor.app.config.StoragePaths;

public class PhotoPicker {

    public Activity activity;
    private Fragment fragment;
    /**
     * Set by createImageFile; null until one of the start methods or createImageFile has run, and
     * each new start call replaces it.
     */
    public String currentPhotoPath;
    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The authority is the app package name plus ".provider", so a FileProvider with that
     * authority must be declared and must cover the pic directory.
     */
    private Uri getUriForFile(File file) {
        if(this.fragment != null) {
            return FileProvider.getUriForFile(this.fragment.getActivity(), this.fragment.getActivity().getApplicationContext().getPackageName() + ".provider", file);
        }else {
            return FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider", file);
        }
    }

    /**
     * Grants read and write on the file's content URI to every activity that can handle the
     * intent, so whichever app the user picks can write the output.
     */
    private void grantPhotoUriPermission(Intent intentPhoto, File file) {
        Activity activity = (this.fragment != null)?this.fragment.getActivity():this.activity;
        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intentPhoto, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolvedIntentInfo : list) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, getUriForFile(file), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

    }

    /**
     * Asks the media scanner to index the file so that it shows up in gallery apps.
     */
    private void scanMediaFile(File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        if(this.fragment != null) {
            this.fragment.getActivity().sendBroadcast(scanIntent);
        }else {
            this.activity.getApplicationContext().sendBroadcast(scanIntent);
        }
    }


    public File createImageFile()  {
        Logger.log("Create File", "Create");
        // Names look like JPEG_yyyyMMdd_HHmmss_.jpg, using the current time; two calls within the
        // same second return the same file, and a later write overwrites it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir = new File(StoragePaths.getPicDirPath());
        if(!storageDir.exists()){
            storageDir.mkdirs();
        }
        File image = new File(storageDir, imageFileName + ".jpg");
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void takePhoto(int resultCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = null;
        if(this.fragment != null) {
            pm = this.fragment.getActivity().getPackageManager();
        }else {
            pm = this.activity.getPackageManager();
        }
        // Does nothing when no activity can handle the capture intent.
        if (takePictureIntent.resolveActivity(pm) != null) {
            File photoFile = createImageFile();

            if (photoFile != null) {
                // The camera writes the full-size photo to this URI, not into the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(photoFile));
                grantPhotoUriPermission(takePictureIntent, photoFile);
                if(this.fragment != null) {
                    this.fragment.startActivityForResult(takePictureIntent, resultCode);
                }else {
                    this.activity.startActivityForResult(takePictureIntent, resultCode);
                }
            }
        }
    }

    public void selectPhoto(int destWidth, int destHeight, int resultCode) {
        // The output path is chosen here so the result step has a destination; scaleImage later
        // fills it from the picked image.
        File photoFile = createImageFile();
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(photoFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        grantPhotoUriPermission(intent, photoFile);
        if(this.fragment != null) {
            this.fragment.startActivityForResult(intent, resultCode);
        }else {
            this.activity.startActivityForResult(intent, resultCode);
        }
    }

    /**
     * intent.getData() carries the picked image's URI. scaleImage reads from it and writes the
     * shrunk JPEG to currentPhotoPath, so the buffer below is sized from the rewritten file.
     */
    public void onSelectPhotoResult(Intent intent, ImageLoader.DecodeCallback callback){
        Logger.log("resultSelectPhoto intentData", intent);
        Uri uri = intent.getData();

        File file = new File(currentPhotoPath);
        scaleImage(file, uri, 768, 768);
        // The buffer holds the whole file, with its length cast from long to int; ImageLoader
        // decodes from these bytes and uses the path only for EXIF.
        byte[] buffer = new byte[(int) file.length()];

        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(new FileInputStream(file));
            bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
            ImageLoader.decodeAsync(currentPhotoPath, buffer, 768, 768, null, callback);
            scanMediaFile(file);
        }catch (FileNotFoundException e) {
            Logger.log("resultSelectPhoto FileNotFoundException", e);
        }catch (IOException e) {
            Logger.log("resultSelectPhoto IOException", e);
        }
    }

    /**
     * Requests a square 1:1 crop at destWidth x destHeight, written to a new file in the pic
     * directory. Read and write access is granted both through the intent flags and to each
     * handling app.
     */
    public void cropPhoto(Uri data, int destWidth, int destHeight, int resultCode) {
        File photoFile = createImageFile();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", destWidth);
        intent.putExtra("outputY", destHeight);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(photoFile));
        grantPhotoUriPermission(intent, photoFile);
        if(this.fragment != null) {
            this.fragment.startActivityForResult(intent, resultCode);
        }else {
            this.activity.startActivityForResult(intent, resultCode);
        }
    }

    /**
     * With a null uri, the file's own content URI is used: the file is read fully into a bitmap
     * and then overwritten with its scaled copy. The source descriptor is closed before the output
     * stream opens.
     */
    public void scaleImage(File file, Uri uri,int destWidth, int destHeight) {
        if(uri == null) {
            uri = getUriForFile(file);
        }
        FileOutputStream out = null;
        try {
            ContentResolver resolver = (this.fragment != null)?
                    this.fragment.getActivity().getContentResolver():
                    this.activity.getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor =
                    resolver.openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap src = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            double wRatio = destWidth;
            double hRatio = destHeight;
            // keep the aspect ratio, fitting the longer side to the requested size
            if (src.getWidth() > src.getHeight()) {
                // Example: a 4000x3000 source with 768x768 requested becomes 768x576; a 3000x4000
                // source becomes 576x768, and a square one stays 768x768.
                hRatio = (wRatio / src.getWidth()) * src.getHeight();
            } else {
                wRatio = (hRatio / src.getHeight()) * src.getWidth();
            }
            // The double sizes are truncated to int.
            src = Bitmap.createScaledBitmap(src, (int) wRatio, (int) hRatio, false);
            out = new FileOutputStream(file);
            // At quality 100, file size is driven mainly by the 768-pixel cap rather than by
            // compression.
            src.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            // Any failure, such as an unreadable URI or an undecodable image, is printed and not
            // rethrown.
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera has already written to currentPhotoPath through EXTRA_OUTPUT, so the file is
     * scaled in place before being read back.
     */
    public void onTakePhotoResult(ImageLoader.DecodeCallback callback) {
        Logger.log("resultTakePhoto", this.currentPhotoPath);
        File file = new File(this.currentPhotoPath);
        scaleImage(file, null, 768, 768);
        byte[] buffer = new byte[(int) file.length()];

        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(new FileInputStream(file));
            bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
            ImageLoader.decodeAsync(this.currentPhotoPath, buffer, 768, 768, null, callback);
            scanMediaFile(file);
        }catch (FileNotFoundException e) {
            Logger.log("resultTakePhoto FileNotFoundException", e);
        }catch (IOException e) {
            Logger.log("resultTakePhoto IOException", e);
        }
    }

    /**
     * Same flow as the take-photo result: it scales the file named by currentPhotoPath in place,
     * then reads it.
     */
    public void onCropPhotoResult(ImageLoader.DecodeCallback callback){
        Logger.log("resultCropPhoto", this.currentPhotoPath);

        File file = new File(this.currentPhotoPath);
        scaleImage(file, null, 768, 768);
        byte[] buffer = new byte[(int) file.length()];

        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(new FileInputStream(file));
            bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();
            ImageLoader.decodeAsync(this.currentPhotoPath, buffer, 768, 768, null, callback);
            scanMediaFile(file);
        }catch (FileNotFoundException e) {
            Logger.log("resultCropPhoto FileNotFoundException", e);
        }catch (IOException e) {
            Logger.log("resultCropPhoto IOException", e);
        }
    }

}
