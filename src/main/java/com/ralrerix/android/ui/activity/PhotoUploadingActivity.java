/*
 * Lets the user take or pick a photo, crops or scales it, and saves a resized JPEG whose path and
 * caption go back to the caller as result extras. onCreate reads layout and behaviour settings
 * from the JSON params extra, then either opens the camera directly or shows a chooser.
 * executeRequest starts the camera or gallery, and onActivityResult passes the returned image to
 * doCrop. The crop result, or a 600x600 scale when no crop activity resolves, is previewed and
 * compressed into a timestamped file. Temporary files live in a private folder made by
 * getTempFile, and lastRequestCode survives recreation; uploadToServer is a separate static helper
 * that posts a file and waits for the server path.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadingActivity extends MSTRNonStartupBaseActivity {

	/**
	 * Extra keys for input: the calling intent must carry params as a JSON string.
	 */
	public final static String INTENT_EXTRA_CALLBACK = "callback";
	public final static String INTENT_EXTRA_PARAMS = "params";

	/**
	 * Result keys put on the returned intent when the user confirms an image.
	 */
	public static final String INTENT_EXTRA_IMAGEPATH = "imagePath";
	public static final String INTENT_EXTRA_IMAGEDESC = "imageDesc";

	/**
	 * READY_FOR_CHOOSE_REQUEST means no camera or gallery activity is pending; the other three are
	 * the request codes for startActivityForResult.
	 */
	protected final static int READY_FOR_CHOOSE_REQUEST = 0;
	protected final static int CAPTURE_IMAGE_REQUEST = 1;
	protected final static int BROWSE_GALLERY_REQUEST = 2;
	protected final static int CROP_IMAGE_REQUEST = 3;

	/**
	 * Fixed size used only when no crop activity exists, so the image is scaled to 600x600 without
	 * keeping its aspect ratio.
	 */
	protected final static int CROP_OUTPUT_X = 600;
	protected final static int CROP_OUTPUT_Y = 600;

	/**
	 * Subfolder of getFilesDir() that holds the capture, crop and upload files.
	 */
	public static final String TEMP_IMAGES_FOLDER = "uploading";

	/**
	 * Fixed names, so each capture or crop overwrites the previous one and the file can be found
	 * again after the activity is recreated.
	 */
	private final static String CAMERA_CAPTURE_FILE = "mstr_temp_camera.jpg";
	private final static String CROP_FILE = "mstr_temp_crop.jpg";

	private final static String STATE_REQUEST_CODE = "requestCode";

	private ActivityHelper helper;

	/**
	 * Saved in onSaveInstanceState so a recreated activity knows a request is still open and does
	 * not show the chooser again.
	 */
	private int lastRequestCode = READY_FOR_CHOOSE_REQUEST;

	/**
	 * Set by the get*Image methods; deleteTempFiles removes only the captured and cropped files,
	 * never uploadedImage, because the caller reads that file by path.
	 */
	private File capturedImage;
	private File croppedImage;
	private File uploadedImage;

	private JSONObject params;

	/**
	 * Value 0 selects dark button text and darker caption text; any other value selects light
	 * text.
	 */
	private int themeType = 0;

	private ImageView preview;
	private EditText descEdit;
	private View mainView;

	/**
	 * Defaults apply until params is parsed: chooser mode, original size (3) and medium JPEG
	 * quality (1).
	 */
	private int mDefaultCamera = 0;
	private int mAllowChooseImg = 0;
	private int mImageSize = 3;
	private int mImageQuality = 1;

	private Button okBtn;
	private Button cancelBtn;

	/**
	 * Only reached before Gingerbread, when temp files go on external storage; it finishes the
	 * activity through the helper when that storage is not mounted.
	 */
	private boolean checkRequirements() {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			helper.finishWithError("External storage is not avaible.");
			return false;
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new ActivityHelper(this, "Photo Uploading");
		this.setContentView(R.layout.photo_uploader);

		preview = (ImageView) this.findViewById(R.id.upload_preview);
		descEdit = (EditText) this.findViewById(R.id.photo_desc_edit);

		okBtn = (Button) this.findViewById(R.id.upload_ok);
		cancelBtn = (Button) this.findViewById(R.id.upload_cancel);
		mainView = this.findViewById(R.id.photo_uploader);

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String paramsStr = null;
				// The result is only returned once onActivityResult has written an upload file;
				// before that the activity stays open, but the temporary files are still deleted.
				if (uploadedImage != null) {
					paramsStr = uploadedImage.getAbsolutePath();
				}

				if (paramsStr != null) {
					getIntent().putExtra(INTENT_EXTRA_IMAGEPATH, paramsStr);
					getIntent().putExtra(INTENT_EXTRA_IMAGEDESC,
							descEdit.getText().toString());
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}

				// The capture and crop intermediates are no longer needed once the final JPEG
				// exists.
				deleteTempFiles();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteTempFiles();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		descEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Mirrors the OK button for the keyboard Done action; returning false lets the
				// editor keep its default handling of the key.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String paramsStr = null;
					if (uploadedImage != null) {
						paramsStr = uploadedImage.getAbsolutePath();
					}

					if (paramsStr != null) {
						getIntent().putExtra(INTENT_EXTRA_IMAGEPATH, paramsStr);
						getIntent().putExtra(INTENT_EXTRA_IMAGEDESC,
								descEdit.getText().toString());
						setResult(Activity.RESULT_OK, getIntent());
						finish();
					}

					deleteTempFiles();
				}
				return false;
			}
		});

		// If parsing fails partway, fields read before the failure keep their parsed values and
		// the rest keep their defaults.
		final String paramsStr = getIntent().getExtras().getString(
				INTENT_EXTRA_PARAMS);

		try {
			params = new JSONObject(paramsStr);

			// imgtoppadding shifts only the preview image down; the other paddings are set to
			// zero.
			preview.setPadding(0, params.getInt("imgtoppadding"), 0, 0);

			mAllowChooseImg = params.getInt("allowchoose");
			mDefaultCamera = params.getInt("defaultcamera");
			mImageQuality = params.getInt("imgquality");
			mImageSize = params.getInt("imgsize");

			themeType = params.getInt("theme");

			okBtn.setText(R.string.CAPITAL_DONE);
			cancelBtn.setText(R.string.CAPITAL_CANCEL);

			if (themeType == 0) {
				okBtn.setTextColor(0xFF333333);
				cancelBtn.setTextColor(0xFF333333);
				descEdit.setHintTextColor(0xFF8C8C8C);
				descEdit.setTextColor(0xFF8C8C8C);
				descEdit.setTextSize(15);
				descEdit.setTypeface(Typeface.create("roboto",
						Typeface.ITALIC));
			} else {
				okBtn.setTextColor(0xFFE0E0E0);
				cancelBtn.setTextColor(0xFFE0E0E0);
				descEdit.setHintTextColor(0xFF878787);
				descEdit.setTextColor(0xFF878787);
				descEdit.setTextSize(15);
				descEdit.setTypeface(Typeface.create("roboto",
						Typeface.ITALIC));
			}

			// The hint is wrapped in HTML italics so it appears italic regardless of the typeface
			// applied above.
			descEdit.setHint(Html.fromHtml("<i>" + getString(R.string.WRITE_A_CAPTION) + "</i>"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// When allowchoose is 1, every onCreate goes straight to the camera without the chooser,
		// or cancels the activity when camera access is unavailable.
		// Otherwise the chooser appears only when no camera or gallery request is pending, so
		// recreation while one is open does not show it twice.
		if (savedInstanceState != null) {
			lastRequestCode = savedInstanceState
					.getInt(STATE_REQUEST_CODE);
		}

		if (mAllowChooseImg == 1) {
			lastRequestCode = CAPTURE_IMAGE_REQUEST;
			// In camera-only mode there is no chooser to fall back to, so missing camera access
			// cancels the whole activity.
			if (!MstrApplication.getInstance().getSecurityHandler()
					.isFeatureAvailable(MSTRFeature.CameraAccess)) {
				Toast.makeText(PhotoUploadingActivity.this,
						R.string.CAMERA_ACCESS_DENIED_MSG, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else
				executeRequest(lastRequestCode);
		} else {
			if (lastRequestCode == READY_FOR_CHOOSE_REQUEST)
				showChooser();
		}
	}

	/**
	 * Item 0 is the camera and item 1 the gallery. lastRequestCode is set before launching so that
	 * a save during the external activity stops the chooser from reappearing; dismissing the
	 * dialog cancels the activity.
	 */
	private void showChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final CharSequence[] items = { getString(R.string.TAKE_PHOTO),
				getString(R.string.CHOOSE_GALLERY) };

		builder.setTitle(R.string.ADD_PHOTO);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				lastRequestCode = (item == 0 ? CAPTURE_IMAGE_REQUEST
						: BROWSE_GALLERY_REQUEST);
				// A denied camera choice only shows a toast, and the dialog closes without
				// starting any activity.
				if (lastRequestCode == CAPTURE_IMAGE_REQUEST
						&& !MstrApplication.getInstance().getSecurityHandler()
								.isFeatureAvailable(MSTRFeature.CameraAccess)) {
					Toast.makeText(PhotoUploadingActivity.this,
							R.string.CAMERA_ACCESS_DENIED_MSG, Toast.LENGTH_SHORT).show();
				} else {
					executeRequest(lastRequestCode);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The camera writes its full-size image into the capture file given as EXTRA_OUTPUT instead of
	 * returning a thumbnail.
	 */
	private void executeRequest(int requestCode) {
        Intent intent = new Intent();
		if (requestCode == CAPTURE_IMAGE_REQUEST) {
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // Above Marshmallow a FileProvider content URI is used, with the package name as
            // authority, and read/write access is granted to every activity that can handle the
            // intent, because the camera app the user will pick is not yet known.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri outputImageUri = FileProvider.getUriForFile(this, getPackageName(), getCapturedImage());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
                if (resInfoList.size() > 0) {
                    for (ResolveInfo resolveInfo : resInfoList) {
                        getApplicationContext().grantUriPermission(
                                resolveInfo.activityInfo.packageName, outputImageUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCapturedImage()));
            }

            // Sets the extra to 1 only when defaultcamera is 1; camera apps that do not read this
            // extra ignore it.
            if (mDefaultCamera == 1)
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		} else if (requestCode == BROWSE_GALLERY_REQUEST) {
			// Before KitKat any image content is requested; from KitKat on the picker is pointed
			// at the external images collection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		IntentHelper.checkAndStartActivityForResult(this, intent,
				requestCode);
	}

	/**
	 * Returns false when no activity handles the crop action, so onActivityResult scales the image
	 * itself; otherwise the crop activity later returns with CROP_IMAGE_REQUEST.
	 */
	private boolean doCrop(Uri inputUri) {
		boolean supportsCrop = true;

		final Intent intent = new Intent("com.android.camera.action.CROP");
		ResolveInfo cropActivity = getPackageManager().resolveActivity(intent, 0);

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0);
		// The first activity found by the query replaces the result of resolveActivity, and that
		// choice is later pinned with setComponent so the URI grants match the app that runs.
		if (list.size() > 0) {
			cropActivity = list.get(0);
		}

		if (cropActivity == null) {
			supportsCrop = false;
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intent.setDataAndType(inputUri, "image/*");
			} else {
				intent.setData(inputUri);
			}
			intent.putExtra("scale", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// return-data false makes the crop app write into the crop file given as EXTRA_OUTPUT
			// instead of returning a bitmap in the result intent.
			intent.putExtra("return-data", false);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				Uri outputImageUri = FileProvider.getUriForFile(this, getPackageName(), getCroppedImage());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);
				// The input URI may come from this app's own FileProvider (a camera capture), so
				// both input and output are granted explicitly to the chosen crop package.
				getApplicationContext().grantUriPermission(
						cropActivity.activityInfo.packageName, inputUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getApplicationContext().grantUriPermission(
						cropActivity.activityInfo.packageName, outputImageUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCroppedImage()));

			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
					.toString());
			intent.putExtra("noFaceDetection", true);
			intent.setComponent(new ComponentName(
					cropActivity.activityInfo.packageName,
					cropActivity.activityInfo.name));

			IntentHelper.checkAndStartActivityForResult(this, intent,
					CROP_IMAGE_REQUEST);
		}

		return supportsCrop;
	}

	/**
	 * Returns the named file inside the uploading folder, creating the folder and file if they are
	 * missing, and sets permissions so that other apps can reach the file only when they need
	 * direct file access.
	 */
	private File getTempFile(String fileName) {
		// before N, camera and crop apps receive file:// URIs and need direct access;
		// from N on, access is granted through FileProvider content URIs
		boolean shareWithOtherApps = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
		File outDir = new File(getFilesDir(), TEMP_IMAGES_FOLDER);
		if (!outDir.exists()) {
			outDir.mkdirs();
			if (shareWithOtherApps) {
				outDir.setReadable(true, false);
				outDir.setWritable(true, false);
				outDir.setExecutable(true, false);
			}
		} else if (!shareWithOtherApps && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			restrictToOwner(outDir);
			outDir.setExecutable(false, false);
			outDir.setExecutable(true, true);
		}
		File file = null;
		// From Gingerbread on the file goes in the private folder; below that it goes on external
		// storage, and only if checkRequirements finds it mounted.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			file = new File(outDir, fileName);
		} else if (checkRequirements()) {
			file = new File(Environment.getExternalStorageDirectory(), fileName);
		}

		// A creation failure deletes the intermediates and finishes the activity through the
		// helper with the exception.
		try {
			if (!file.exists())
				file.createNewFile();
		} catch (IOException e) {
			deleteTempFiles();
			helper.finishWithError(e);
		}
		if (shareWithOtherApps) {
			// make the file accessible to other apps (camera, crop)
			file.setReadable(true, false);
			file.setWritable(true, false);
			file.setExecutable(true, false);
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			restrictToOwner(file);
		}

		return file;
	}

	/**
	 * Permissions are cleared for everyone before being granted to the owner, because
	 * setReadable(true, true) alone only sets the owner bit and leaves any existing access for
	 * others in place.
	 */
	private void restrictToOwner(File file) {
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
	}

	/**
	 * Stored in the field so onActivityResult and deleteTempFiles refer to the same file the
	 * camera was given.
	 */
	private File getCapturedImage() {
		capturedImage = getTempFile(CAMERA_CAPTURE_FILE);
		return capturedImage;
	}

	/**
	 * The name carries a timestamp to the second, so uploads made in different seconds get
	 * different files.
	 */
	private File getUploadedImage() {
		String uploadedName = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String timeStamp = sdf.format(new Date());
		uploadedName = "image_" + timeStamp + ".jpg";
		uploadedImage = getTempFile(uploadedName);
		// Besides owner-only read and write, execute permission is removed for everyone on the
		// final image.
		if (uploadedImage != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			restrictToOwner(uploadedImage);
			uploadedImage.setExecutable(false, false);
		}

		return uploadedImage;
	}

	private File getCroppedImage() {
		croppedImage = getTempFile(CROP_FILE);
		return croppedImage;
	}

	/**
	 * A field that is still null means that file was never requested, so there is nothing to
	 * delete.
	 */
	private void deleteTempFiles() {
		if (capturedImage != null)
			capturedImage.delete();

		if (croppedImage != null)
			croppedImage.delete();
	}

	/**
	 * Builds a multipart request with the task parameters and the file, where xts is the current
	 * time in milliseconds. It runs the request on an AsyncTask and then blocks on get(), so the
	 * caller's thread waits for the upload. It returns null on interruption, on task failure, or
	 * when the server response has no "file" entry.
	 */
	public static String uploadToServer(File file, String fileName,
			String serverURL, String state, Activity activity) {
		HttpReq req = new HttpReq("", serverURL, "", "", "");
		req.addParam("sessionState", state);
		req.addParam("taskId", "uploadImageFile");
		req.addParam("fileName", fileName);
		req.addParam("taskEnv", "xhr");
		req.addParam("taskContentType", "json");
		req.addParam("xts", String.valueOf(new Date().getTime()));

		req.addFile(fileName, file);

		UploadToServerTask task = new UploadToServerTask(activity);
		task.execute(req);

		String path = null;
		try {
			path = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * Static, so the task holds only the Activity passed in and not an outer
	 * PhotoUploadingActivity instance.
	 */
	private static class UploadToServerTask extends
			AsyncTask<HttpReq, Void, String> {

		private Activity activity;

		public UploadToServerTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(HttpReq... params) {
			SynchronousHttpRequest shr = new SynchronousHttpRequest(params[0],
					activity);
			String response = shr.execute();

			String path = null;

			try {
				// The path is set only when the request succeeded and the response is JSON with a
				// "file" string; a JSONException is swallowed and null is returned.
				if (shr.success()) {
					JSONObject jsonResObj = new JSONObject(response);
					path = jsonResObj.getString("file");
				}
			} catch (JSONException e) {
			}

			return path;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	/**
	 * Camera and gallery results go through doCrop, and the crop result, or the self-scaled image
	 * when cropping is unavailable, is previewed and saved as JPEG.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Uri inputUri = null;
			Bitmap bmp = null;
			try {

				if (requestCode == CAPTURE_IMAGE_REQUEST) {
					// After recreation the field is null, but the fixed file name finds the same
					// file the camera wrote to.
					if (capturedImage == null)
						capturedImage = getTempFile(CAMERA_CAPTURE_FILE);
					if (capturedImage != null) {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            inputUri = FileProvider.getUriForFile(this, getPackageName(), capturedImage);
                        }else {
                            inputUri = Uri.fromFile(capturedImage);
                        }
                    }
				} else if (requestCode == BROWSE_GALLERY_REQUEST) {
					// For the gallery the image URI comes from the result intent, not from a file
					// of this app.
					inputUri = data.getData();
				} else if (requestCode == CROP_IMAGE_REQUEST) {
					if (croppedImage == null)
						croppedImage = getTempFile(CROP_FILE);
					if (croppedImage != null) {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            inputUri = FileProvider.getUriForFile(this, getPackageName(), croppedImage);
                        }else {
                            inputUri = Uri.fromFile(croppedImage);
                        }
						// Only the crop path decodes a bitmap here; for camera and gallery, bmp
						// stays null until the crop activity returns.
						bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), inputUri);
					}
				}

				if (inputUri == null) {
					helper.finishWithError("upload photo error");
					return;
				}
				boolean success = true;
				// Camera and gallery images are sent to the crop activity; a crop result is
				// already final and goes straight to saving.
				if (requestCode != CROP_IMAGE_REQUEST) {
					success = doCrop(inputUri);
				}
				// With no crop activity the image is decoded and forced to 600x600, so for example
				// a 3000x2000 photo becomes 600x600 and its proportions are distorted.
				if (!success) {
					bmp = MediaStore.Images.Media.getBitmap(
							getContentResolver(), inputUri);
					Bitmap resizedBmp = Bitmap.createScaledBitmap(bmp,
							CROP_OUTPUT_X, CROP_OUTPUT_Y, true);

					bmp = resizedBmp;
				}

				// bmp is null when a crop was just launched, so nothing is saved until
				// CROP_IMAGE_REQUEST comes back.
				if (bmp != null) {
					mainView.setVisibility(View.VISIBLE);
					preview.setImageBitmap(bmp);

					FileOutputStream outputStream = new FileOutputStream(
							getUploadedImage());

					// The preview shows the cropped bitmap, while the saved file gets the imgsize
					// reduction and the imgquality compression.
					bmp = getResizedImage(bmp);
					int compressRatio = getCompressRatio();
					bmp.compress(Bitmap.CompressFormat.JPEG, compressRatio,
							outputStream);

					outputStream.close();
				}

			} catch (final IOException e) {
				deleteTempFiles();
				helper.finishWithError(e);
			}
		} else {
			// In chooser mode a cancelled or failed request hides the preview and offers the
			// chooser again; in camera-only mode it cancels the activity.
			if (mAllowChooseImg == 0) {
				mainView.setVisibility(View.INVISIBLE);
                lastRequestCode = READY_FOR_CHOOSE_REQUEST;
				showChooser();
			} else {
				deleteTempFiles();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * Maps imgquality to JPEG quality: 0 gives 10, 1 gives 50, and any other value gives 100.
	 */
	private int getCompressRatio() {
		int compressRatio;
		if (mImageQuality == 0)
			compressRatio = 10;
		else if (mImageQuality == 1)
			compressRatio = 50;
		else
			compressRatio = 100;

		return compressRatio;
	}

	/**
	 * With size 0 an image needs resizing if either side exceeds 320x240, and with size 1 if
	 * either side exceeds 640x480. For example, 300x400 at size 0 needs it because 400 > 240. Size
	 * 3 never needs resizing, and any other value always does.
	 */
	private boolean isNeedToResize(Bitmap origBmp) {
		boolean needToResize = false;

		int imgW = origBmp.getWidth();
		int imgH = origBmp.getHeight();

		if (mImageSize == 3)// keep original size
			needToResize = false;
		else if (mImageSize == 0) {
			if (imgW > 320 || imgH > 240) {
				needToResize = true;
			}
		} else if (mImageSize == 1) {
			if (imgW > 640 || imgH > 480) {
				needToResize = true;
			}
		} else
			needToResize = true;

		return needToResize;
	}

	private Bitmap getResizedImage(Bitmap origBmp) {
		if (isNeedToResize(origBmp)) {
			int imgW = origBmp.getWidth();
			int imgH = origBmp.getHeight();
			// The aspect ratio is compared with 4:3 to decide which side is fixed to the bound, so
			// the other side never exceeds its limit.
			float rateWH = imgW * 1.0f / imgH;
			float standardRate = 4.0f / 3.0f;

			if (mImageSize == 2)// half size
				origBmp = Bitmap.createScaledBitmap(origBmp, imgW / 2,
						imgH / 2, true);
			else {
				if (mImageSize == 0) {// 320*240
					// At size 0, 1000x500 (ratio 2.0, at least 4:3) becomes 320x160, and 600x800
					// (ratio 0.75) becomes 180x240.
					if (rateWH < standardRate) {
						imgH = 240;
						imgW = (int) (imgH * rateWH);
					} else {
						imgW = 320;
						imgH = (int) (imgW / rateWH);
					}
					origBmp = Bitmap.createScaledBitmap(origBmp, imgW, imgH,
							true);
				} else {// 640*480
					// At size 1, 1920x1080 (ratio about 1.78) becomes 640x360.
					if (rateWH < standardRate) {
						imgH = 480;
						imgW = (int) (imgH * rateWH);
					} else {
						imgW = 640;
						imgH = (int) (imgW / rateWH);
					}
					origBmp = Bitmap.createScaledBitmap(origBmp, imgW, imgH,
							true);
				}
			}
		}

		return origBmp;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the pending request code is saved; the file fields are rebuilt from their fixed
		// names when needed.
		outState.putInt(STATE_REQUEST_CODE, lastRequestCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean shouldShowOfflineIndicator() {
		return false;
	}
}
