/*
 * Static helpers for an Android photo app. They build time-stamped file paths in a per-app or
 * external folder, write bitmaps as JPEG, and copy files and streams. They also publish files to
 * MediaStore, share files through ACTION_SEND intents, and decode bitmaps scaled down or rotated.
 * The three path builders all go through getFolderPath, which creates the folder first. The
 * targeted share overloads fall back to the matching untargeted overload when the package is
 * missing or fails to start. addPhotoToGallery chooses between copyBitmap and a media-scanner
 * broadcast by SDK level.
 */
package com.ralrevex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ixvoro.photo.apps.hair.color.change.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class Utils {

    /**
     * Fields run from year down to second, so stamps sort in time order, and two calls within the
     * same second give the same text.
     */
    public static final String FILE_NAME_FORMAT = "yyyy-MM-dd-HH-mm-ss";


    /**
     * Reads src in 1 KB chunks until read reports no more bytes. dst is closed in the inner
     * finally even when a write fails, so the caller must not use dst afterwards; src is closed
     * last.
     */
    public static void copy(File src, OutputStream dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    dst.write(buf, 0, len);
                }
            } finally {
                dst.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * getDateFileName is called separately for each part. From Q on the result is
     * folder/STAMPprocess_image.type; below Q it is folder/STAMPSTAMP.type, and the two stamps can
     * differ if a second ticks between the calls.
     */
    public static String getFullFileName(Context ctx, String dirName, String type) {
        String result = getFolderPath(ctx, dirName) + "/";
        result += getDateFileName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result += "process_image";
        } else {
            result += getDateFileName();
        }

        return result + "." + type;

    }


    /**
     * From Q on the folder lives in the app's private files directory; below Q it lives at the
     * root of external storage. The folder is created if missing, though the mkdirs result is not
     * checked. A null dirName gives null.
     */
    public static String getFolderPath(Context ctx, String dirName) {
        if (dirName != null) {
            String filesPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                filesPath = ctx.getFilesDir() + "";
            } else {
                filesPath = Environment.getExternalStorageDirectory() + "";
            }

            File dir = new File(filesPath, dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
        return null;
    }


    /**
     * If formatting throws, the hex form of a random UUID's hash code is used as the name instead
     * of a time stamp.
     */
    public static String getDateFileName() {
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(FILE_NAME_FORMAT);
            return dateFormat.format(c.getTime());
        } catch (Exception ex) {
            return Integer.toHexString(UUID.randomUUID().hashCode());
        }
    }


    /**
     * The name is always folder/.temp.type, so every call with the same arguments returns the same
     * path, and each write replaces the last temp file.
     */
    public static String getFullTempFileName(Context ctx, String dirName, String type) {
        String result = getFolderPath(ctx, dirName) + "/";
        result += ".temp";
        return result + "." + type;
    }

    /**
     * Gives folder/STAMP.type. Two calls in the same second give the same path, and
     * FileOutputStream truncates an existing file with that name.
     */
    public static String getFullDateFileName(Context ctx, String dirName, String type) {
        String result = getFolderPath(ctx, dirName) + "/";
        result += getDateFileName();
        return result + "." + type;
    }


    /** Returns the written file, or null when it could not be written. */
    public static File saveBitmap(Bitmap bmp, String file) {
        File fileImage = new File(file);
        // The path must have a parent directory, because getParentFile is dereferenced; missing
        // parent folders are created.
        fileImage.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(fileImage)) {
            // Quality 100 is the highest JPEG quality. A false result from compress, or an
            // IOException, makes the method return null.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, output))
                fileImage = null;
        } catch (IOException e) {
            e.printStackTrace();
            fileImage = null;
        }
        // The bitmap is recycled in every outcome, so callers must not draw or reuse it
        // afterwards.
        bmp.recycle();
        return fileImage;
    }


    /**
     * A null Uri does nothing. FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context,
     * and the read grant lets the receiving app open the Uri. The extra text adds a store listing
     * address built from this app's package name.
     */
    public static void share(Context ctx, Uri fileUri, String fileType) {
        if (fileUri != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            share.setType(fileType);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.look_over_here) + " "
                    + "https://play.google.com/store/apps/details?id=" + ctx.getPackageName());
            ctx.startActivity(share);
        }
    }


    /**
     * The file is wrapped in a FileProvider Uri whose authority is the package name plus
     * ".genericfileprovider". getUriForFile throws IllegalArgumentException if the file lies
     * outside the provider's configured paths. Unlike the Uri overload, this one adds no text.
     */
    public static void share(Context ctx, String file, String fileType) {


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        shareIntent.setType(fileType);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
                .getUriForFile(ctx, ctx.getPackageName() + ".genericfileprovider", new File(file)));

        ctx.startActivity(shareIntent);
    }


    public static void share(Context ctx, Uri fileUri, String fileType, String packageName) {
        Log.d("Utils", "share: попытка шаринга в " + packageName);

        try {
            // getPackageInfo throws NameNotFoundException when the target package is not
            // installed; the outer catch turns that into the untargeted share.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            Log.d("Utils", "share: приложение " + packageName + " установлено");
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            share.setType(fileType);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            // setPackage limits the intent to that one app. If it has no matching activity,
            // startActivity throws and the inner catch falls back.
            share.setPackage(packageName); // Указываем целевой пакет
            
            try {
                ctx.startActivity(share);
                Log.d("Utils", "share: успешно запущен " + packageName);
            } catch (Exception e) {
                // Если конкретное приложение не запустилось, используем стандартный шаринг
                Log.e("Utils", "share: ошибка запуска " + packageName + ", используем общий шаринг", e);
                // The fallback is the Uri overload, so it also adds the store listing text.
                share(ctx, fileUri, fileType);
            }
        } catch (Exception e) {
            // Приложение не установлено, используем стандартный шаринг
            Log.d("Utils", "share: приложение " + packageName + " не установлено, используем общий шаринг");
            share(ctx, fileUri, fileType);
        }
    }


    public static void share(Context ctx, String file, String fileType, String packageName) {
        Log.d("Utils", "share: попытка шаринга в " + packageName);
        
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            Log.d("Utils", "share: приложение " + packageName + " установлено");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            shareIntent.setType(fileType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getUriForFile sits inside the outer try, so its failure also leads to the untargeted
            // file share. That share calls getUriForFile with the same file, and the exception
            // then reaches the caller.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
                    .getUriForFile(ctx, ctx.getPackageName() + ".genericfileprovider", new File(file)));
            shareIntent.setPackage(packageName); // Указываем целевой пакет
            
            try {
                ctx.startActivity(shareIntent);
                Log.d("Utils", "share: успешно запущен " + packageName);
            } catch (Exception e) {
                // Если конкретное приложение не запустилось, используем стандартный шаринг
                Log.e("Utils", "share: ошибка запуска " + packageName + ", используем общий шаринг", e);
                share(ctx, file, fileType);
            }
        } catch (Exception e) {
            // Приложение не установлено, используем стандартный шаринг
            Log.d("Utils", "share: приложение " + packageName + " не установлено, используем общий шаринг");
            share(ctx, file, fileType);
        }

    }


    public static Uri copyBitmap(Context ctx, String path, String contentType) throws IOException {
        Uri mediaContentUri = null;
        // Images go to DCIM/photoFolder and "video/mp4" goes to Movies/photoFolder. RELATIVE_PATH
        // is a MediaStore column from Q on, and the only caller in this class invokes this method
        // only on Q and above.
        String directory = Environment.DIRECTORY_DCIM + File.separator + ctx.getString(R.string.photoFolder);
        if (contentType.equals("video/mp4")) {
            directory = Environment.DIRECTORY_MOVIES + File.separator + ctx.getString(R.string.photoFolder);
        }


        // The path must contain a dot, or substring(-1) throws. The extension keeps its dot, so a
        // ".jpg" source gives the name STAMP.jpg.
        String extension = path.substring(path.lastIndexOf("."));
        String name = Utils.getDateFileName() + extension;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, contentType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, directory);
        ContentResolver resolver = ctx.getContentResolver();
        OutputStream stream = null;
        try {

            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (contentType.equals("video/mp4")) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            mediaContentUri = resolver.insert(contentUri, values);
            if (mediaContentUri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(mediaContentUri);

            // Write data into the new record.
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            // copy closes the MediaStore stream itself; the finally below closes it again.
            copy(new File(path), stream);

            return mediaContentUri;
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (mediaContentUri != null) {
                resolver.delete(mediaContentUri, null, null);
            }
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns false after logging any IOException. The destination is overwritten, and its parent
     * folder must already exist.
     */
    public static boolean copyFile(String sourcePath, String destPath) {
        try (InputStream in = new FileInputStream(new File(sourcePath));
             OutputStream out = new FileOutputStream(new File(destPath))) {
            copyFile(in, out);
            out.flush();
        } catch (IOException e) {
            Log.e("AssetsUtils", "Failed to copy file: " + sourcePath, e);
            return false;
        }
        return true;
    }

    /**
     * Copies until end of stream without closing either stream; callers own and close them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    public static Bitmap getThumbnailFromPath(String path, int desiredWidth, int desiredHeight) {
        // Узнаём размеры оригинального изображения
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels. If the file
        // cannot be decoded, the second decodeFile returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Установка уменьшенного в inSampleSize раз изображения и получение результата
        options.inSampleSize = calculateInSampleSize(options, desiredWidth, desiredHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Finds the largest power of two that keeps both sides at or above the requested size. For a
     * 4000x3000 image and a 500x500 request, the halves are 2000x1500. At 1 and 2 the loop
     * continues (2000/2=1000, 1500/2=750), and at 4 the height check fails (375<500), so the
     * result is 4 and the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Реальные размеры изображения
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is on for smoother rotated pixels. The input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Only the three plain rotation tags map to degrees; flips, transposes and undefined values
     * give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        return rotation;
    }

    /**
     * A file path for the picture behind the Uri: the path itself for a file Uri, otherwise a copy
     * of the content in the app's cache ("shared_<name>"). When the content cannot be read, the
     * Uri's own path is returned.
     */
    public static String getFilePathFromURI(Context ctx, Uri uri) {
        // A file Uri already carries a filesystem path, so nothing is copied.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = uri.getLastPathSegment();
        if (name == null)
            name = getDateFileName();
        // getName strips any directory parts from the segment, so the copy stays directly in the
        // cache directory. A later Uri with the same last segment overwrites this copy.
        File copy = new File(ctx.getCacheDir(), "shared_" + new File(name).getName());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null)
                return uri.getPath();
            try (OutputStream out = new FileOutputStream(copy)) {
                copyFile(in, out);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e("Utils", "getFilePathFromURI: " + uri, e);
            return uri.getPath();
        }
    }

    /**
     * Makes a saved picture visible in the gallery: from Q on a copy goes into MediaStore (DCIM/
     * photoFolder), below Q the media scanner is told about the file.
     */
    public static void addPhotoToGallery(Context ctx, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The MediaStore Uri returned by copyBitmap is dropped, and a failure is only
                // logged.
                copyBitmap(ctx, path, "image/jpeg");
            } catch (IOException e) {
                Log.e("Utils", "addPhotoToGallery: " + path, e);
            }
        } else {
            // The broadcast asks the media scanner to index the file at this path so it shows up
            // in the gallery.
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }
}
