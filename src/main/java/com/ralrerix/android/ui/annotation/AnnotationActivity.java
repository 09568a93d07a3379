/*
 * Hosts the annotation screen. It reads the document title and image URI from the launching
 * intent, inflates the annotation layout and shows a welcome dialog until the user turns it off.
 * That choice is stored in the default shared preferences under a boolean key that defaults to
 * true. Back presses go to the annotation fragment, and when the activity is destroyed the shared
 * file named after the document title is removed through FileSharingManager.
 */
package com.ralrerix.android.ui.annotation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.ralrerix.android.ui.activity.MSTRNonStartupBaseActivity;
import com.ralrerix.android.utils.FileSharingManager;
import com.ralrerix.android.websdk.R;

public class AnnotationActivity extends MSTRNonStartupBaseActivity {

    public static final String IMAGE_URI_STRING = "imageUriString";
    public static final String TITLE = "title";
    private static final String KEY_SHOW_WELCOME_PAGE = "showWelcomePage";
    private SharedPreferences sharedPrefs;
    private String documentTitle;
    private String imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent, in which case the matching getter returns null.
        this.documentTitle = this.getIntent().getStringExtra(TITLE);
        this.imageUri = this.getIntent().getStringExtra(IMAGE_URI_STRING);
        this.setContentView(R.layout.annotation);

        // The preferences must be loaded before showWelcomePageIfNecessary, which reads them.
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.showWelcomePageIfNecessary();
    }

    public String getDocumentTitle() {
        return this.documentTitle;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the fragment alone decides what back does; if
        // the fragment is missing, the press does nothing.
        AnnotationFragment fragment =
                (AnnotationFragment) this.getFragmentManager().findFragmentById(R.id.annotation_fragment);
        if (fragment != null) {
            fragment.onBackPressed();
        }

    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    public void inflate(int menuResId, Menu menu) {
        this.getMenuInflater().inflate(menuResId, menu);
    }

    public void showWelcomePageIfNecessary() {
        if (this.shouldShowWelcomePage()) {
            // A translucent, untitled full-screen dialog hosts the welcome pages.
            final Dialog dialog =
                    new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Dims whatever is behind the dialog to 80 percent.
            dialog.getWindow().getAttributes().dimAmount = 0.8F;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Cancelling the welcome dialog, for example with back, opens the confirmation built
            // below.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    final AlertDialog cancelWelcomePageDialog =
                            new AlertDialog.Builder(AnnotationActivity.this).create();
                    // This dialog can't be dismissed by an outside touch or by back, so the OK
                    // button is the only way out and the checkbox is always read there.
                    cancelWelcomePageDialog.setCanceledOnTouchOutside(false);
                    cancelWelcomePageDialog.setCancelable(false);
                    final CheckBox checkBox = new CheckBox(AnnotationActivity.this);
                    cancelWelcomePageDialog.setTitle(R.string.START_ANNOTATION_BELOW_OR_TAP_TO_ADD_COMMENT);
                    checkBox.setText(R.string.ANNOTATION_DISABLE_WELCOME_PAGE);
                    cancelWelcomePageDialog.setView(checkBox);
                    cancelWelcomePageDialog.setButton(AlertDialog.BUTTON_POSITIVE, AnnotationActivity.this
                            .getResources().getString(R.string.OK), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                // Only a checked box disables the page; if it is left unchecked,
                                // the welcome page shows again on the next launch.
                                if (checkBox.isChecked()) {
                                    AnnotationActivity.this.disableWelcomePage();
                                }
                            }
                        }
                    });
                    cancelWelcomePageDialog.show();
                }
            });

            ViewPager pager = new ViewPager(this);

            dialog.setContentView(pager);

            dialog.show();

            // The adapter receives both the pager and the dialog that contains it.
            WelcomePagerAdapter adapter = new WelcomePagerAdapter(this, pager, dialog);
            pager.setAdapter(adapter);
        }
    }

    private boolean shouldShowWelcomePage() {
        return this.sharedPrefs.getBoolean(KEY_SHOW_WELCOME_PAGE, true);
    }

    public void disableWelcomePage() {
        // commit writes the flag synchronously, so the next shouldShowWelcomePage check already
        // sees false.
        this.sharedPrefs.edit().putBoolean(KEY_SHOW_WELCOME_PAGE, false).commit();
    }

    public String getImageUri() {
        return this.imageUri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy and deletes the file by document title if it exists.
        FileSharingManager.removeFileIfExisting(this.documentTitle, this);
    }

}
