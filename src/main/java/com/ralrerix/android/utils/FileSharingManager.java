/*
 * Saves a document's bitmap as a JPEG named after its document ID and shares it through an
 * ACTION_SEND chooser that carries a FileProvider content URI. The file goes either into the app's
 * internal files directory or into the application's image directory. share runs
 * saveToExternalStorage, then createActionSendIntent, then IntentHelper's guarded launch.
 * createActionSendIntent stores the path it was given in static state guarded by a lock.
 * removeSharingFile later deletes that same file, so call it once sharing is done.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class FileSharingManager {
    private final static String IMAGE_FILE_EXTENSION = ".jpg";
    /**
     * The path last passed to createActionSendIntent, recorded even when that file did not exist.
     * It is read and written only while holding SHARING_FILE_LOCK.
     */
    private static String currentSharingFile;
    private static final Object SHARING_FILE_LOCK = new Object();

    public static void removeFileIfExisting(String documentID, Context context) {
        // This is the same <filesDir>/<documentID>.jpg path that saveToInternalStorage writes, so
        // this method undoes it. A missing file is silently ignored.
        String fileName = context.getFilesDir() + File.separator + documentID + FileSharingManager.IMAGE_FILE_EXTENSION;
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            if (file.delete()) {
                Log.d("FileSharingManager", "Delete file: " + fileName);
            }
        }
    }

    public static File saveToInternalStorage(String documentID, Bitmap bitmapImage, Context context) throws JSONException {
        try {
            final String fileName = documentID + FileSharingManager.IMAGE_FILE_EXTENSION;
            FileOutputStream fos;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            else
                fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            // Quality 100 is the highest JPEG quality. On IOException the method returns null
            // instead of a file.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return new File(context.getFilesDir() + File.separator + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File saveToExternalStorage(String documentID, Bitmap bitmapImage, Context context) throws JSONException {
        try {
            String fileName = MstrApplication.getInstance().getImageFilePath() + File.separator + documentID + FileSharingManager.IMAGE_FILE_EXTENSION;
            // Creates the image directory tree first. mkdirs returns false when the directory
            // already exists, which is harmless because its result is ignored.
            new File(MstrApplication.getInstance().getImageFilePath()).mkdirs();
            FileOutputStream fos = new FileOutputStream(fileName);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return new File(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Intent createActionSendIntent(String filePath, String chooseTitle, Context context) {
        Intent intent = null;
        // The path is recorded before the existence check, so removeSharingFile targets it even
        // when no intent gets built.
        synchronized (SHARING_FILE_LOCK) { currentSharingFile = filePath; }
        File tempFile = new File(filePath);
        if (tempFile.exists()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // A content URI from the app's FileProvider, which the receiving app may read.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), tempFile);
            if (uri != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // With no title, the subject falls back to the file name, e.g. /x/doc1.jpg gives
                // doc1.jpg.
                intent.putExtra(Intent.EXTRA_SUBJECT, ((chooseTitle == null) ? tempFile.getName() : chooseTitle));
            } else {
                intent = null;
            }
        }

        return intent;
    }

    public static void share(String documentID, Bitmap bitmap, Activity activity) {
        FileSharingManager.share(documentID, bitmap, activity, null);
    }

    public static void share(String documentID, Bitmap bitmap, Activity activity, String chooseTitle) {
        try {
            File imageFile = FileSharingManager.saveToExternalStorage(documentID, bitmap, activity);
            // If saving failed, imageFile is null and getPath throws. The catch below absorbs
            // that, so no chooser appears.
            Intent shareIntent = FileSharingManager.createActionSendIntent(imageFile.getPath(), chooseTitle, activity);
            if (shareIntent != null) {
                // The chooser opens only if some activity can handle it. Request code 10023 comes
                // back to the activity's onActivityResult.
                IntentHelper.checkAndStartActivityForResult(activity, Intent.createChooser(shareIntent, activity.getString(R.string.SHARE_VIA)), 10023);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeSharingFile() {
        synchronized (SHARING_FILE_LOCK) {
            if (FileSharingManager.currentSharingFile == null) {
                return;
            }
            // Deletes the last recorded file but keeps the path recorded, so repeated calls target
            // the same path.
            File file = new File(FileSharingManager.currentSharingFile);
            if (file != null) {
                file.delete();
            }
        }
    }

    public static void deleteObsoleteFiles(Context context) {
        return;
    }
}
