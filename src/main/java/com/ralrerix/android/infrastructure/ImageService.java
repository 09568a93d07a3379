/*
 * Fetches and caches images, translating between @2x names and density-suffixed names, and decodes
 * bytes into bitmaps sized for the screen. Urls are rewritten to the density variant when a
 * service is created. A network miss on that variant is retried under the @2x name, and cache
 * lookups fall back to the @2x file in the same way. All projects share one image folder, entries
 * never expire by age, and work runs on a static cached thread pool that cancleAllServices
 * replaces.
 */
package com.ralrerix.android.infrastructure;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.Utils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageService extends DataService {

        /**
         * The executor
         */
        private static ExecutorService imageExecutor = Executors.newCachedThreadPool();

        ImageService(DataRequest request) {
                super(request);

        }

        public ImageService(String imageUrl, DataServiceCallback delegate) {
                super(imageUrl, delegate);

        }

        @Override
        public boolean isCacheFileValid(byte[] result) {
                // A cached file counts as valid only if the whole byte array decodes as a bitmap;
                // null or undecodable data is rejected.
                boolean flag = false;
                if (result != null) {
                        Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                        if (bm != null) {
                                flag = true;
                        }
                }
                return flag;
        }

        public static String formRealUrl(String url) {
                // embedded image, just return the original url
                if (isEmbeddedImageUrl(url)) {
                        return url;
                }

                String[] strings = url.split("\\.");
                if (strings.length >= 2) {
                        String sub = strings[strings.length - 2];
                        String temp = null;
                        if (sub.length() >= 3) {
                                temp = sub.substring(sub.length() - 3);
                        }
                        if ("@2x".equalsIgnoreCase(temp)) {
                                String dpi = Utils.getImageNameSuffixForDPI();
                                if (dpi != null && dpi.length() > 0) {
                                        // replace swaps every occurrence of the matched text in
                                        // the url, not only the one before the extension.
                                        url = url.replace(temp, dpi);
                                }
                        }
                }
                return url;
        }

        public static String form2XUrl(String url) {
                Pattern p = Pattern.compile("_[m,h,x]{1,4}dpi");
                Matcher m = p.matcher(url);
                if (m.find()) {
                        return url.replaceAll("_[m,h,x]{1,4}dpi", "@2x");
                }
                return null;
        }

        @Override
        protected DataService createService(DataRequest request) {
                // Normalises the request url to its density variant before the new service uses
                // it.
                String url = formRealUrl(request.getUrl());
                if (url != null) {
                        request.setUrl(url);
                }
                return new ImageService(request);
        }

        @Override
        protected byte[] loadDataFromNet(String url) {
                byte[] dataFromNet = super.loadDataFromNet(url);
                // When the download of a density-named url fails, the @2x name is tried, and that
                // name is stored in the request so the request reflects the url actually fetched.
                if (dataFromNet == null) {
                        Pattern p = Pattern.compile("_[m,h,x]{1,4}dpi");
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                                String s = url.replaceAll("_[m,h,x]{1,4}dpi", "@2x");
                                this.dataRequest.setUrl(s);
                                dataFromNet = super.loadDataFromNet(s);
                        }
                }
                return dataFromNet;
        }

        @Override
        protected String buildCacheFileName(String cacheKey) {
                // Keys are rewritten the same way as request urls, so an @2x key and its density
                // key map to the same cache file.
                String s = formRealUrl(cacheKey);
                return super.buildCacheFileName(s != null ? s : cacheKey);
        }

        @Override
        protected byte[] getCache(String filePath) {
                // When nothing is read under the density name, the same path is tried with its @2x
                // name.
                byte[] ret = super.getCache(filePath);
                if (ret == null) {
                        ret = super.getCache(form2XUrl(filePath));
                }
                return ret;
        }

        @Override
        protected String checkCache(String cacheKey) {
                String fileName = buildCacheFileName(cacheKey);
                java.io.File f = new java.io.File(fileName);
                // A density-named file that is missing is looked up under its @2x name instead.
                if (fileName.contains("dpi")) {
                        if (!f.exists()) {
                                f = new File(form2XUrl(fileName));
                        }
                }
                boolean expired = false;
                // With this class's timeout of -1 the age check is skipped, and only the file's
                // existence decides.
                if (getCacheTimeOut() != -1) {
                        if (System.currentTimeMillis() - f.lastModified() >= getCacheTimeOut()) {
                                expired = true;
                        }
                }
                if (!f.exists() || expired) {
                        // Returns null when no file was found or it has expired; otherwise returns
                        // the built name.
                        fileName = null;
                }
                return fileName;
        }

        @Override
        protected String getFilePathPrefix() {
                // App specify image path
                return MstrApplication.getInstance().getImageFilePath();
        }

        @Override
        protected String constructCacheFolder(String prefix, String projectID) {
                // Image cache is shared by different projects and servers.
                return getFilePathPrefix() + "/";
        }

        /**
         * With null options, the image is decoded sampled down to the screen size. Given options
         * are used as they are, and if decoding with them runs out of memory, the decode is
         * retried sampled to the screen size.
         */
        public static Bitmap decodeBitmap(byte[] image, BitmapFactory.Options options) {
            Bitmap bitmap = null;
            if (image == null) {
                return bitmap;
            }
            try {
                if (options == null) //try to use screen width & height if options is not assigned
                {
                    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                    return decodeBitmap(image, dm.widthPixels, dm.heightPixels);
                }
                else
                {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
                }
            } catch (OutOfMemoryError e) {
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                return decodeBitmap(image, dm.widthPixels, dm.heightPixels);
            }
            return bitmap;
        }

        /**
         * Reads only the image bounds first, then decodes with the power-of-two sample size from
         * calculateInSampleSize; null input returns null.
         */
        public static Bitmap decodeBitmap(byte[] image, int reqWidth, int reqHeight) {
                Bitmap bitmap = null;
                if (image == null) {
                        return bitmap;
                }
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Calculate inSampleSize
                BitmapFactory.decodeByteArray(image, 0, image.length, options);
                int i = calculateInSampleSize(options.outWidth, options.outHeight,
                                reqWidth, reqHeight);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inSampleSize = i;
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length,
                                options);
                return bitmap;
        }

        /**
         * Doubles the sample size while both halved dimensions still exceed the request, then
         * keeps doubling until neither dimension exceeds the larger screen side. Example: a
         * 4000x3000 image requested at 1000x750 stops the first loop at 2, since 1500/2 is not
         * above 750. On a screen whose larger side is 1920, 4000/2=2000 is too large, giving 4. An
         * image already within the request returns 1 with no screen check.
         */
        public static int calculateInSampleSize(int width, int height,
                        int reqWidth, int reqHeight) {
                int sampleSize = 1;
                if (height > reqHeight || width > reqWidth) {
                        int halfWidth = width / 2;
                        int halfHeight = height / 2;
                        while ((halfHeight / sampleSize) > reqHeight
                                        && (halfWidth / sampleSize) > reqWidth) {
                                sampleSize *= 2;
                        }
                    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                    int maxSize = Math.max(dm.widthPixels,dm.heightPixels);
                    // keep both dimensions within the larger screen dimension
                    while ((width / sampleSize) > maxSize || (height / sampleSize) > maxSize)
                    {
                        sampleSize *= 2;
                    }
                }
                return sampleSize;
        }

        @Override
        protected ExecutorService getExecutor() {
                return imageExecutor;
        }
        @Override
        protected int getCacheTimeOut()
        {
                // always use cache first
                return -1;
        }
        /**
         * The new pool is installed before the old one is shut down, so services started
         * afterwards get a live pool; shutdownNow interrupts tasks still running on the old pool.
         */
        public static void cancleAllServices()
        {
                ExecutorService tmp = imageExecutor;
                imageExecutor = Executors.newCachedThreadPool();
                tmp.shutdownNow();
        }

        /**
         * Deletes the whole shared image folder, which holds the images of every project.
         */
        public static void  clearCache(){
                String filePath = MstrApplication.getInstance().getImageFilePath();

                File jsonStates = new File(filePath);
                deleteDirectory(jsonStates);
        }
}
