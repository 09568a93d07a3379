/*
 * Image request whose url is passed through ImageService.formRealUrl when it is constructed, so an
 * @2x name is swapped for the density suffix.
 */
package com.ralrerix.android.infrastructure;

public class ImageRequest extends DataRequest {

    public ImageRequest(String url, String projectID) {
        super(url, projectID);
        setUrl(ImageService.formRealUrl(url));
        serviceName = "Image";
    }

    public static ImageRequest newInstance() {
        return new ImageRequest(null, null);
    }
}
