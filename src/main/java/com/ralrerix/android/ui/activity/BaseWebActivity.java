/*
 * Hosts a web page in an inline browser fragment. Subclasses supply the URL and set up the action
 * bar. The system back key first walks back through the fragment's page history before it leaves
 * the activity.
 */
package com.ralrerix.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralrerix.android.ui.fragment.InlineBrowserFragment;
import com.ralrerix.android.ui.fragment.InlineFragmentWithoutHA;
import com.ralrerix.android.websdk.R;

abstract public class BaseWebActivity extends MSTRNonStartupBaseActivity {
	InlineBrowserFragment webFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inline_browser);
		webFragment = initWebFragment();
		getFragmentManager().beginTransaction().replace(R.id.inline_browser_fragment_container, webFragment).commit();
		initActionBar();
	}
	protected abstract void initActionBar();
	protected abstract String getURL();
	/**
	 * getURL is called from inside onCreate, so a subclass must be able to answer it before any of
	 * its own onCreate code that runs after the super call.
	 */
	InlineBrowserFragment initWebFragment() {
		InlineFragmentWithoutHA fragment = new InlineFragmentWithoutHA();
		fragment.setURL(getURL());
		return fragment;
	}
	@Override
	public void onBackPressed() {
	    if (webFragment.canGoBack()) {
	    	webFragment.goBack();
	    } else {
	        super.onBackPressed();
	    }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;
	    switch (item.getItemId())
	    {
	        // The action bar home button skips the fragment's page history and leaves the activity
	        // directly.
	        case android.R.id.home:
	    		super.onBackPressed();
	            consumed = true;
	            break;
	        default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}
}
