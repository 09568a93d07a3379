/*
 * Shows one image with its description, both read from the fragment arguments that newInstance
 * sets. The image comes from the first source that applies: an image bundled with the SDK, then
 * the shared request manager when RequestServiceManager.ENABLE is set, then a standalone
 * ImageService. Each source hands the image to a PhotoViewerImageGetter, which fills the image
 * view and drives the progress bar. A tap on the image or anywhere on the item finishes the host
 * activity.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.ui.view.widget.PhotoViewerImageGetter;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.websdk.R;

/**
 * A fragment that displays a single photo with its description.
 */
public class PhotoViewerFragment extends Fragment implements View.OnClickListener{
    public static final String KEY_PATH = "path";
    public static final String KEY_DESCRIPTION = "description";

    // --------------------------------------------------
    // Fragment Creation
    // --------------------------------------------------

    public static PhotoViewerFragment newInstance(String path, String description) {
        // The values go in the argument bundle, so they survive the framework recreating the
        // fragment.
        PhotoViewerFragment f = new PhotoViewerFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        args.putString(KEY_DESCRIPTION, description);
        f.setArguments(args);

        return f;
    }

    // --------------------------------------------------
    // Life Cycle
    // --------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View photoViewerItemView = inflater.inflate(R.layout.photo_viewer_item, container, false);
        
        ImageView iv = (ImageView) photoViewerItemView.findViewById(R.id.image);
        
        photoViewerItemView.setOnClickListener(this);
        // Both views get the listener, so a tap closes the viewer whether or not it lands on the
        // image.
        iv.setOnClickListener(this);

        TextView tv = (TextView) photoViewerItemView.findViewById(R.id.desc);
        tv.setText(getArguments().getString(KEY_DESCRIPTION));

        // The display size in pixels is passed to the getter along with the target image view.
        Point screenSize = getDisplaySize();
        PhotoViewerImageGetter imageGetter = new PhotoViewerImageGetter(iv, getActivity(), screenSize.x, screenSize.y);
        ProgressBar progressBar = (ProgressBar) photoViewerItemView.findViewById(R.id.progress_bar);
        imageGetter.setProgressBar(progressBar);

        Drawable dw = FileUtils.getSDKBundleImage(getArguments().getString(KEY_PATH));
        if (dw != null) {
            // This assumes the bundled drawable is a BitmapDrawable. Any other kind throws
            // ClassCastException.
            imageGetter.setImageBitmap(((BitmapDrawable) dw).getBitmap());
        } else if(RequestServiceManager.ENABLE) {
            ImageRequest imageRequest = new ImageRequest(getArguments().getString(KEY_PATH), null);
            // The getter receives the loaded image from the request.
            RequestServiceManager.getInstance().startRequest(imageRequest, imageGetter);
        } else {
            ImageService imageService = new ImageService(getArguments().getString(KEY_PATH), imageGetter);
            imageService.start();
        }

        return photoViewerItemView;
    }

    // --------------------------------------------------
    // Helper
    // --------------------------------------------------

    private Point getDisplaySize() {
        Point screenSize = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // getSize fills the point with the width and height of the default display in pixels.
        display.getSize(screenSize);

        return screenSize;
    }

    @Override
    public void onClick(View v) {
        getActivity().finish();
    }

}
