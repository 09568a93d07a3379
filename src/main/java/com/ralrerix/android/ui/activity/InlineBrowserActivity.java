/*
 * Hosts a web fragment that loads the "url" extra, with the "title" extra as action bar title and
 * annotation and share menu items shown only when their boolean extras are true. Share sends a
 * bitmap of the fragment's view; annotate saves that bitmap to internal storage and opens
 * AnnotationActivity on the saved file. Back first walks the page's history and leaves only when
 * it has none.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.fragment.InlineBrowserFragment;
import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.FileSharingManager;
import com.ralrerix.android.websdk.R;

import java.io.File;

public class InlineBrowserActivity extends MSTRNonStartupBaseActivity {
	
	public static final String EXTRA_DATA_SHOW_ANNOTATION = "showAnnotation";
	public static final String EXTRA_DATA_SHOW_SHARE = "showShare";
	
	// this is the fragment that the activity manages and maintains
	InlineBrowserFragment webFragment;
	
	// this is the url that the web component loads
	String lastURL;
	
	// action bar title
	String actionBarTitle;
	
	private boolean showAnnotation;
	private boolean showShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inline_browser);
		
		Intent intent = this.getIntent();
		
		lastURL = intent.getStringExtra("url");
		
		// retrieve and set the url
		webFragment = new InlineBrowserFragment();
		// The URL is handed over before the transaction commits, so the fragment has it when it
		// starts.
		webFragment.setURL(lastURL);

		// add the fragment into the content view
		getFragmentManager().
			beginTransaction().
			replace(R.id.inline_browser_fragment_container, webFragment).
			commit();
		
		// set the action bar title
		actionBarTitle = intent.getStringExtra("title");
		
		setActionBarTitle(actionBarTitle);
		
		showAnnotation = intent.getBooleanExtra(EXTRA_DATA_SHOW_ANNOTATION, false);
		showShare = intent.getBooleanExtra(EXTRA_DATA_SHOW_SHARE, false);
		
		// Forces onPrepareOptionsMenu to run again with the flags just read.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inline_browser_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items stay hidden when their extras are absent.
		menu.findItem(R.id.inline_browser_action_annotation).setVisible(showAnnotation);
		menu.findItem(R.id.inline_browser_action_share).setVisible(showShare);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.inline_browser_action_annotation) {
			annotate();
		} else if (id == R.id.inline_browser_action_share) {
			FileSharingManager.share(actionBarTitle, BitmapUtils.getViewBitmap(webFragment.getView()), this);
		} else if (id == android.R.id.home) {
			super.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		if (webFragment.canGoBack())
		{
			webFragment.goBack();
		}
		else
		{
			super.onBackPressed();
			// Set after finishing so it applies to this screen's closing transition.
			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_exit);
		}
	}
	
	private void annotate() {
		String title = actionBarTitle.replaceAll("/", "_");		// filename cannot contain '/'

		File imageFile;
		try {
			// Any failure while saving aborts without opening the annotation screen; a null or
			// missing file does the same below.
			imageFile = FileSharingManager.saveToInternalStorage(title, BitmapUtils.getViewBitmap(webFragment.getView()), this);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if (imageFile == null || !imageFile.exists()) return;
		
		// Create Intent
		Intent annotationIntent = new Intent(this, AnnotationActivity.class);
		
		// Set Intent Extras
		annotationIntent.putExtra("imageUriString", imageFile.getAbsolutePath());
		// The sanitized title, with '/' replaced, is passed along rather than the original.
		annotationIntent.putExtra("title", title);

		this.startActivity(annotationIntent);
	}
}
