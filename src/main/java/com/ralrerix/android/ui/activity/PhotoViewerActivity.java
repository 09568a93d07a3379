/*
 * Shows a swipeable pager of images whose paths and captions come from intent extras, opening at
 * the selected position. Each page is a PhotoViewerFragment created on demand by a state-saving
 * fragment pager adapter, and a CirclePageIndicator follows the pager.
 */
package com.ralrerix.android.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralrerix.android.ui.fragment.PhotoViewerFragment;
import com.ralrerix.android.ui.view.CirclePageIndicator;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class PhotoViewerActivity extends MSTRNonStartupBaseActivity {

	public static final String IMAGE_PATH_NAME = "com.ralrerix.android.webapp.ImagePath";
	public static final String IMAGE_DESC_NAME = "com.ralrerix.android.webapp.ImageDesc";
	public static final String SELECTED_POSITION = "com.ralrerix.android.webapp.SelectedPosition";

	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private int position;
	private ArrayList<String> imagePaths;
	private ArrayList<String> imageDescriptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);

		// The path list is required; the description list may be shorter than the path list.
		imagePaths = getIntent().getExtras().getStringArrayList(IMAGE_PATH_NAME);
		imageDescriptions = getIntent().getExtras().getStringArrayList(IMAGE_DESC_NAME);
		position = getIntent().getExtras().getInt(SELECTED_POSITION);

		viewPager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new OriginalImagePageAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// The adapter is attached before setting the position, so the requested page can be
		// selected.
		viewPager.setCurrentItem(position);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}

	@Override
	protected boolean shouldShowOfflineIndicator() {
		return false;
	}

	private class OriginalImagePageAdapter extends FragmentStatePagerAdapter {

		public OriginalImagePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			String imagePath = imagePaths.get(position);
			// A page with no matching caption gets an empty one; for example, with 3 paths and 2
			// descriptions, page 2 is shown with "".
			String description = (position < imageDescriptions.size()) ? imageDescriptions.get(position) : "";
			return PhotoViewerFragment.newInstance(imagePath, description);
		}

		@Override
		public int getCount() {
			// The page count comes only from the paths, so descriptions beyond that count are
			// never shown.
			return imagePaths.size();
		}
	}
}
