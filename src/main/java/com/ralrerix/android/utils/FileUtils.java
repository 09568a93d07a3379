/*
 * Stores, looks up and deletes bitmap images in the app's private "images" directory. Each name
 * has its path separators flattened to underscores, and its extension must be a supported image
 * type. validateImageFileName is the gate for those methods, and a null result makes them stop
 * without touching storage. saveJPGToInternalStorage and removeJPGFileIfExisting wrap the write
 * and the delete for <documentID>.jpg. getSharedFile and createActionSendIntent build a path into
 * the same directory and a FileProvider share intent for it. The remaining methods resolve an
 * external app directory and look up bundled drawables.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static final char FILE_EXT_SEPARATOR = '.';

    public static final String JPEGExt = "jpg";                //JPEG file extension without '.'
    public static final String JPEGExt1 = "jpeg";        //JPEG file extension without '.'
    public static final String PNGExt = "png";            //PNG file extension without '.'
    public static final String WEBPExt = "webp";        //Google WebP file extension without '.'
    public static final String BMPExt = "bmp";            //BMP file extension without '.'

    /**
     * The name passed to Context.getDir. Every read, write and delete in this class uses that
     * private directory.
     */
    final static String imageDir = "images";

    public static String getExternalAppDir(Context context) {

        String lDir = context.getFilesDir().getAbsolutePath();    // use internal directory by default

        File extDir = Environment.getExternalStorageDirectory();
        if (extDir != null) {    // external storage directory is available

            String appName = context.getPackageName();
            File type = new File(extDir.getAbsolutePath() + "/Android/data/" + appName);
            // Uses <external>/Android/data/<package> if it already exists as a directory or mkdirs
            // creates it. Otherwise the internal path is kept.
            if ((type.exists() && type.isDirectory()) || type.mkdirs()) {
                lDir = type.getAbsolutePath();
            }
        }
        return lDir;

    }

    /**
     * Take an image bitmap(Bitmap) and a file path with name(fileNameWithPath) to store the bitmap
     *
     * @param context
     * @param bitmapImage
     * @param fileNameWithPath
     * @param compressRatio
     * @return true for successfully stored, otherwise false
     */
    public static boolean writeBitmapFile(Context context, Bitmap bitmapImage, String fileNameWithPath, int compressRatio) {
        if (bitmapImage == null || fileNameWithPath == null) {
            return false;
        }

        boolean ret = true;

        // The original File Name/Path is used, except that path separators
        // are replaced, since they are invalid characters for a File Name
        String fileName = validateImageFileName(fileNameWithPath);
        if (null == fileName) {
            return false;
        }

        Bitmap.CompressFormat lCompressFormat = Bitmap.CompressFormat.JPEG;
        // This is the text after the last '.', which validation guarantees exists. For example,
        // photo.PNG gives PNG, which selects PNG case-insensitively. A .bmp name passes
        // validation, but no branch matches bmp, so it keeps the JPEG default.
        String lSuffix = fileName.substring(fileName.lastIndexOf(FILE_EXT_SEPARATOR) + 1);

        if (lSuffix.equalsIgnoreCase(PNGExt)) {
            lCompressFormat = Bitmap.CompressFormat.PNG;
        } else if (lSuffix.equalsIgnoreCase(JPEGExt) || lSuffix.equalsIgnoreCase(JPEGExt1)) {
            lCompressFormat = Bitmap.CompressFormat.JPEG;
        } else if (lSuffix.equalsIgnoreCase(WEBPExt)) {
            lCompressFormat = Bitmap.CompressFormat.WEBP;
        }

        //open(or create) a file with name and write the image data into it.
        try {
            File fileDir = context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE);
            File fileWithinDir = new File(fileDir, fileName);
            FileOutputStream lOutput = new FileOutputStream(fileWithinDir);
            // compressRatio is the quality hint, from 0 to 100. PNG ignores it because it is
            // lossless.
            bitmapImage.compress(lCompressFormat, compressRatio, lOutput);
            //flush to the file
            lOutput.flush();
            lOutput.close();
        } catch (FileNotFoundException fne) {
            // Removes any partly written file so that a later getExistingImageFile does not find a
            // truncated image.
            new File(context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE), fileName).delete();
            fne.printStackTrace();
            ret = false;
        } catch (IOException ie) {
            new File(context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE), fileName).delete();
            ie.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public static File getExistingImageFile(Context context, String fileNameWithPath, Rect outImageSize) {
        // The original File Name/Path is used, except that path separators
        // are replaced, since they are invalid characters for a File Name
        File retFile = null;
        String fileName = validateImageFileName(fileNameWithPath);
        if (null == fileName) {
            return retFile;
        }

        //check if file exists
        File fileDir = context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE);
        File fileWithinDir = new File(fileDir, fileName);
        if (fileWithinDir.exists() && fileWithinDir.isFile()) {

            // only read the image bounds when a size is requested
            retFile = fileWithinDir;
            if (outImageSize != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the header is read and no pixels are
                // allocated. outImageSize becomes (0, 0, width, height), e.g. a 640x480 image
                // gives right 640 and bottom 480.
                BitmapFactory.decodeFile(fileWithinDir.getAbsolutePath(), options);
                int actualHeight = options.outHeight;
                int actualWidth = options.outWidth;
                outImageSize.set(0, 0, actualWidth, actualHeight);
            }
        } else {
            // Clears whatever non-file entry sits at that name. If nothing exists, the delete just
            // returns false.
            fileWithinDir.delete();
        }
        return retFile;
    }

    public static void deleteImageFile(Context context, String fileNameWithPath) {
        String fileName = validateImageFileName(fileNameWithPath);
        if (null == fileName) {
            return;
        }
        File fileDir = context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE);
        File fileWithinDir = new File(fileDir, fileName);
        if (fileWithinDir.isFile() && fileWithinDir.exists()) {
            if (fileWithinDir.delete()) {
                Log.d("FileUtils", "delete image file: " + fileName);
            }
        }
    }

    public static String validateImageFileName(String fileNameWithPath) {
        if (null == fileNameWithPath) {
            return null;
        }
        // The position is taken before the replacement. That works because each separator becomes
        // exactly one underscore, so the lengths stay equal.
        final int separatorPos = fileNameWithPath.lastIndexOf(FILE_EXT_SEPARATOR);
        // replaceAll treats File.separator as a regex, which is a plain match for "/"; e.g.
        // cache/a.png becomes cache_a.png.
        String fileName = fileNameWithPath.replaceAll(File.separator, "_");
        if (separatorPos < 0 || separatorPos >= fileName.length()) {
            // 1. Return null if no separator or no extension after the separator
            return null;
        }

        // 2. Return null if the extension is not supported
        String fileExt = fileName.substring(separatorPos + 1);
        // The extension comes from the last '.', so dir.v2/file yields v2_file and is rejected. A
        // trailing '.' gives an empty extension, which is also rejected.
        if (fileExt != null && (!fileExt.equalsIgnoreCase(JPEGExt))
                && (!fileExt.equalsIgnoreCase(PNGExt))
                && (!fileExt.equalsIgnoreCase(WEBPExt))
                && (!fileExt.equalsIgnoreCase(BMPExt))
                && (!fileExt.equalsIgnoreCase(JPEGExt1))) {
            return null;
        }
        return fileName;
    }

    public static File saveJPGToInternalStorage(String documentID, Bitmap bitmapImage,
                                                Context context) {
        File file = null;
        String fileName = documentID + "." + FileUtils.JPEGExt;
        // After the write, the file is looked up again, so null is returned if either the write or
        // the name check failed.
        if (writeBitmapFile(context, bitmapImage, fileName, 100)) {
            file = getExistingImageFile(context, fileName, null);
        }
        return file;
    }

    public static void removeJPGFileIfExisting(String documentID, Context context) {
        String fileName = documentID + "." + FileUtils.JPEGExt;
        deleteImageFile(context, fileName);
    }

    public static Intent createActionSendIntent(String filePath, String chooseTitle, Context context) {
        Intent intent = null;
        // getSharedFile appends .jpg itself, so filePath here is a bare name such as a document
        // ID.
        File tempFile = FileUtils.getSharedFile(filePath, context);
        if (tempFile.exists()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // A content URI from the app's FileProvider, which the receiving app may read.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), tempFile);
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the provider's configured paths, and nothing here catches it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (chooseTitle != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, chooseTitle);
            }
        }
        return intent;
    }

    public static File getSharedFile(String fileName, Context context) {
        String backIter = "/\\w*\\s*\\w*";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Each path segment becomes "/..", e.g. /storage/emulated/0 gives
        // /storage/emulated/0/../../... That climbs back to the root, so the absolute private
        // images directory can be appended beneath it.
        String prefixDir = path + path.replaceAll(backIter, "/..");
        // Because .jpg is appended, validation always finds a jpg extension and only the
        // separators change, e.g. a/doc1 becomes a_doc1.jpg.
        String fullPath = prefixDir + context.getDir(FileUtils.imageDir, Context.MODE_PRIVATE) + File.separator + FileUtils.validateImageFileName(fileName + "." + FileUtils.JPEGExt);
        File fileForSharing = new File(fullPath);
        return fileForSharing;
    }

    public static Drawable getSDKBundleImage(String url) {
        Drawable drawable = null;
        if (url == null) {
            return null;
        }
        // Returns null for embedded image URLs or when the use_sdk_bundle_image resource flag is
        // false.
        if (DataService.isEmbeddedImageUrl(url)
                || MstrApplication.getInstance().getResources().getBoolean(R.bool.use_sdk_bundle_image) == false) {
            return drawable;
        }
        // The lowercased URL is used directly as the drawable resource name.
        drawable = Utils.getDrawableByName(url.toLowerCase(), null);
        return drawable;
    }
}
