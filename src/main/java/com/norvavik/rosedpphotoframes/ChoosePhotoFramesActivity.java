/*
 * Shows a three-column grid of frames or backgrounds for the current package and lets the user
 * pick one. The list comes from Global.dataStore when it returns one, otherwise from a Volley POST
 * to Global.frmUrl, and more pages are fetched as the user scrolls to the end. The shared frames
 * list, frameIds and the noMoreFrames/loadingMore flags tie the scroll listener, loadMoreFrames
 * and the fetchFrames response handler together. Tapping a frame records its name and path in
 * AppConstants, logs an analytics event, and then either opens BackgroundDPActivity or asks for a
 * camera or gallery photo, which onActivityResult passes to FotoDPActivity. The banner tries an
 * adaptive size first and can fall back to a fixed-size banner, gated by flags in
 * Global.cacheInfo.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.data.AppUtils;
import app.data.FrameItem2;
import app.data.ConnectivityChecker;
import app.data.StringHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePhotoFramesActivity extends Activity implements FramesAdapter.OnFrameClickListener {

	/**
	 * Appended to the admob_banner string resource to form the settings key that adUnitId is read
	 * from.
	 */
	String adTag = "ChoosePhotoFramesActivity";
	GridLayoutManager gridManager;
	private RecyclerView recyclerView;
	/**
	 * Grid cell size in pixels, set in onCreate as screen width / 3.3 and passed to FramesAdapter;
	 * 1080 px gives 327.
	 */
	int itemSize;
	Context context;
	ProgressDialog progressDialog;
	RequestQueue requestQueue;
	/**
	 * Read from preferences in onCreate. 1 selects backgrounds (Global.backgroundDir,
	 * BackgroundDPActivity on tap); any other value selects frames. It is also sent as frame_type
	 * and used as the data store key.
	 */
	int frameType;
	private RecyclerView.Adapter frameAdapter;
	TextView titleView,subtitleView;
	ConnectivityChecker networkChecker = null;
	/**
	 * Backs the adapter and is grown in place by fetchFrames. During a load-more its last entry is
	 * a null placeholder for the loading row.
	 */
	ArrayList<FrameItem2> frames = null;
	private FirebaseAnalytics analytics;
	TextView noPhotoView;
	/**
	 * File the camera writes to: app-specific DCIM on Q and later, Global.pictureDir before that.
	 */
	public File cameraFile = null;
	public Uri cameraUri, galleryUri;
	/**
	 * cacheDir is set in onCreate as a hidden folder per packageId, and loadFrames creates it
	 * again if it is missing. picturePath is the path handed to FotoDPActivity after a capture.
	 */
	public static String picturePath, cacheDir;
	public static File appFolder;
	String storageRoot;
	/**
	 * Comma-separated ids of frames already shown, sent as frame_ids. It stays empty for the first
	 * load. loadMoreFrames rebuilds it, so ids 4 and 7 give "4,7,", with a trailing comma.
	 */
	StringBuilder frameIds = new StringBuilder();
	/**
	 * Set once the server answers with status 0. After that the scroll listener requests nothing.
	 */
	Boolean noMoreFrames = false;
	/**
	 * Keeps the scroll listener from starting a second load-more while one is pending.
	 */
	boolean loadingMore = false;

	/**
	 * Reused name for each capture; openCamera deletes the previous file before the camera writes.
	 */
	String tempFileName = "temp.jpg";
	String galleryPath,adUnitId;

	private AdView adView = null;
	/**
	 * Counts failed fixed-size banner loads. retryBannerAd compares it with
	 * Global.cacheInfo.getFailedRequest().
	 */
	int bannerFailCount = 0;


	/**
	 * First-page load. It makes sure the cache folder exists, shows a blocking progress dialog and
	 * calls fetchFrames. Only fetchFrames' handlers dismiss the dialog. When offline it shows a
	 * toast and sends nothing. Exceptions are reported to Crashlytics.
	 */
	private void loadFrames(Boolean loadMore) {

		try {
			File cache =new File(cacheDir);
			if (!cache.isDirectory()) {
				cache.mkdirs();
			}
			if (networkChecker.isOnline()) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.wait_msg));
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.show();
				fetchFrames(loadMore);

			} else {
				Toast.makeText(ChoosePhotoFramesActivity.this,getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private AdSize getAdSize() {

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Converts the pixel width to dp for the adaptive size: 1080 px at density 2.75 gives 392
		// dp.
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(context, adWidth);
	}

	/**
	 * Builds a new FramesAdapter over the same frames list. It is used when the data store returns
	 * a list and after the first network page.
	 */
	private void bindAdapter() {
		frameAdapter = new FramesAdapter(this.frames, this, itemSize, frameType, this::onItemClick);
		recyclerView.setAdapter(frameAdapter);
	}

	private void setupScrollListener() {

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (!noMoreFrames) {

					// Fires when the last visible position is the last index and the device is
					// online (fetchFrames sends nothing offline). The flag is set after the call,
					// but the response arrives asynchronously, so the handler still clears it
					// afterwards.
					if (!loadingMore && gridManager != null && frames != null && gridManager.findLastCompletelyVisibleItemPosition() == frames.size() - 1 && networkChecker.isOnline()) {
						//bottom of list!
						loadMoreFrames();
						loadingMore = true;
					}

				}
				else{
					// Once the end of the list is known, scrolling only clears the flag and never
					// starts a request.
					loadingMore=false;
				}
			}
		});
	}
	/**
	 * With CAMERA permission the camera opens at once. Without it, permission is requested with
	 * code 2, and onRequestPermissionsResult opens the camera when it is granted.
	 */
	private void onCameraOptionClick(AlertDialog dialog,View view) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (hasCameraPermission()) {
			openCamera();
		} else {
			requestCameraPermission();
		}
	}

	private void onGalleryOptionClick(AlertDialog dialog,View view) {

		// Result code 2 is handled in onActivityResult. If no app handles ACTION_PICK, the
		// exception is only printed and the dialog is already gone.
		Intent gallIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		gallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
			startActivityForResult(gallIntent, 2);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the next page. It appends the placeholder, rebuilds frameIds from the real frames so
	 * the server can exclude them, and calls fetchFrames in load-more mode. The response handler
	 * removes the placeholder.
	 */
	private void loadMoreFrames() {

		// a null item stands for the loading row at the end of the list
		frames.add(null);

		frameIds=new StringBuilder();
		for(FrameItem2 frame:frames){
			if(frame!=null) {
				frameIds.append(frame.getFrameId() + ",");
			}
		}
		fetchFrames(true);
	}

	/**
	 * Picks the camera output file by SDK level, builds a URI for it and launches
	 * ACTION_IMAGE_CAPTURE with request code 1.
	 */
	private void  openCamera() {

		// Stays correct before Q because it matches cameraFile there. On Q and later,
		// onActivityResult rebuilds it from the DCIM folder.
		picturePath = Global.pictureDir + "/" + tempFileName ;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {

				File parent = getExternalFilesDir(Environment.DIRECTORY_DCIM);
				cameraFile = new File(parent, tempFileName);
				if (cameraFile.exists()) {
					cameraFile.delete();
				}
			}catch (Exception ex){
				FirebaseCrashlytics.getInstance().recordException(ex);
				ex.printStackTrace();
			}
		}
		else {
			cameraFile = new File(new File(Global.pictureDir), tempFileName);
			if (cameraFile.exists()) {
				cameraFile.delete();
			} else {
				// Creates Global.pictureDir when the file is absent, so the camera has a folder to
				// write into.
				cameraFile.getParentFile().mkdirs();
			}
		}
		int chkVersion=Build.VERSION.SDK_INT;
		// Below Lollipop an empty MediaStore row is inserted and its content URI is used. Newer
		// versions use a FileProvider URI, whose authority is the package name plus
		// AppConstants.fileProviderSuffix.
		if (chkVersion < Build.VERSION_CODES.LOLLIPOP) {
			ContentValues values = new ContentValues();
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else {
			cameraUri = FileProvider.getUriForFile(context, getPackageName() + AppConstants.fileProviderSuffix, cameraFile);
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When the URI is null, no EXTRA_OUTPUT is set, so the camera returns only a thumbnail in
		// the "data" extra. onActivityResult handles that case below Lollipop.
		if (cameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			if (chkVersion >= Build.VERSION_CODES.KITKAT) {
				// Lets the camera app write to, and read, the content URI it was handed.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		startActivityForResult(intent, 1);
	}

	private void requestCameraPermission() {

		// Code 2 is matched in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(ChoosePhotoFramesActivity.this, new String[]{android.Manifest.permission.CAMERA}, 2);

	}

	/**
	 * Inflates the choose_photo layout. Both button handlers receive the dialog so they can
	 * dismiss it.
	 */
	private void showPhotoSourceDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.choose_photo, null);
		builder.setView(view);

		AlertDialog dialog = builder.create();

		view.findViewById(R.id.btn_camera).setOnClickListener(v -> onCameraOptionClick(dialog, v));

		view.findViewById(R.id.btn_gallery).setOnClickListener(v -> onGalleryOptionClick(dialog, v));
		dialog.show();

	}

	@Override
	public void onItemClick(int position) {

		FrameItem2 selectedFrame = frames.get(position);
		// A null entry is the loading row, so taps on it do nothing.
		if (selectedFrame != null) {

			AppConstants.frameName = selectedFrame.getFrameName();
			AppConstants.framePath = selectedFrame.getFramePath();

			Bundle eventParam = new Bundle();
			// Analytics values carry fixed prefixes ("PN ", "Id ", "PT ") ahead of the package
			// data.
			eventParam.putString("pkg_name", "PN " + AppConstants.packageName);
			eventParam.putString("pkg_id",  "Id " + AppConstants.packageId);
			eventParam.putString("pkg_title",  "PT " + AppConstants.packageTitle);

			if (frameType == 1) {
				eventParam.putString("type", "BG");
			} else {
				eventParam.putString("type", "Frame");
			}
			analytics.logEvent("selected_data", eventParam);

			// Backgrounds need no user photo. Frames first ask for a camera or gallery image.
			if(frameType==1) {
				Intent filterIntent = new Intent(this, BackgroundDPActivity.class);
				this.startActivity(filterIntent);
			}
			else {
				showPhotoSourceDialog();
			}
		}
	}


	/**
	 * Fixed-size banner. Every failure increments bannerFailCount and goes back through
	 * retryBannerAd, which stops once the limit is reached.
	 */
	public void loadBannerAd(LinearLayout adLayout) {

		// Clears the layout and destroys any earlier AdView, so only one banner exists at a time.
		adLayout.removeAllViews();
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);

		adLayout.addView(adView);

		AdRequest adRequest = null;
		// When non-personalized ads are required, the npa extras bundle from Global is attached to
		// the request.
		if (Global.nonPersonalizedAds) {
			adRequest = new AdRequest
					.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle())
					.build();
		} else {
			adRequest = new AdRequest
					.Builder()
					.build();
		}

		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);

				// Each failure counts toward the limit before the retry decides whether to load
				// again.
				bannerFailCount++;
				retryBannerAd(adLayout);

			}

			@Override
			public void onAdClicked() {
			}

			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLoaded() {
			}
		});
	}

	/**
	 * Same setup as loadBannerAd, but the size comes from getAdSize. This is the first banner
	 * tried from loadBannerIfAllowed.
	 */
	public void loadAdaptiveBannerAd(LinearLayout adLayout) {

		adLayout.removeAllViews();
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(context);
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);

		adLayout.addView(adView);

		AdRequest adRequest = null;
		if (Global.nonPersonalizedAds) {
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.createNpaBundle()).build();
		} else {
			adRequest = new AdRequest.Builder().build();

		}

		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);

				// No fill falls back to the fixed-size banner. Any other error runs the full
				// adaptive load again through loadBannerIfAllowed.
				if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {

					retryBannerAd(adLayout);

				} else {

					loadBannerIfAllowed(adLayout);

				}
			}

			@Override
			public void onAdClicked() {
			}

			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLoaded() {
			}
		});

	}

	public boolean hasCameraPermission() {
		// True only when CAMERA is granted for the application context.
		return androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Status 1 appends the returned frames and also saves each one to the data store. Status 0
	 * marks the end of the list. Any other status, a JSON error or a network error closes the
	 * dialog, drops the loading row and clears loadingMore.
	 */
	public void fetchFrames(Boolean loadMore) {

		try {

			// The POST body comes from getParams below, and the response is parsed as JSON with
			// "success", "frames" and "msg" fields.
			StringRequest postRequest = new StringRequest(Request.Method.POST, Global.frmUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							StringHolder holder = new StringHolder();
							holder.setValue(response);

							try {
								JSONObject jsonObj = new JSONObject(holder.getValue());
								int status = jsonObj.getInt("success");

								if(status==1) {

									JSONArray framesArray = jsonObj.getJSONArray("frames");
									if (framesArray != null) {

										if (loadMore && frames != null && frames.size()>0) {

											//remove null
											frames.remove(frames.size() - 1);

											//make sure to notify that null is removed
											int scrollPosition = frames.size();
											frameAdapter.notifyItemRemoved(scrollPosition);

										}
										// Start index for notifyItemRangeInserted. With 30 real
										// frames and 15 returned, this calls
										// notifyItemRangeInserted(30, 15).
										int curFrameSize=frames!=null?frames.size():0;
										int itemCount=0;
										for (int i = 0; i < framesArray.length(); i++) {
											JSONObject frameJson = framesArray.getJSONObject(i);
											// Each frame is stored under its type and packageId,
											// so a later onCreate can bind from the store without
											// fetching.
											Global.dataStore.saveFrame(frameJson, frameType, AppConstants.packageId);

											FrameItem2 frame = new FrameItem2();
											frame.setFrameId(frameJson.getInt("frame_id"));
											frame.setFrameName(frameJson.getString("frame_name"));
											frame.setFramePath(frameJson.getString("frame_path"));

											frames.add(frame);
											itemCount++;

										}
										// The dialog is dismissed only while the activity is still
										// alive.
										if (!isFinishing()){
											if (progressDialog != null)
												progressDialog.dismiss();
										}
										if (loadMore) {
											frameAdapter.notifyItemRangeInserted(curFrameSize,itemCount);
											loadingMore = false;
										} else {
											// The first page gets a fresh adapter. Later pages
											// only notify the existing one.
											bindAdapter();
										}

									}
								}
								else if(status==0){
									// No more frames

									if (loadMore) {
										if (frames != null) {

											// remove progress bar
											frames.remove(frames.size()-1);
											int scrollPosition = frames.size();
											frameAdapter.notifyItemRemoved(scrollPosition);
										}
										loadingMore = false;
									}
									// Stops further paging from the scroll listener.
									noMoreFrames=true;
									recyclerView.removeOnScrollListener(null);

									if (!isFinishing())
										if (progressDialog != null)
											progressDialog.dismiss();

									// The server's message, such as an end-of-list notice, is
									// shown as a toast.
									String message = jsonObj.getString("msg");
									Toast.makeText(ChoosePhotoFramesActivity.this, message, Toast.LENGTH_SHORT).show();
								}
								else{
									if (!isFinishing())
										if (progressDialog != null)
											progressDialog.dismiss();
									if (loadMore) {
										//remove progress item
										frames.remove(frames.size() - 1);

										int scrollPosition = frames.size();
										frameAdapter.notifyItemRemoved(scrollPosition);
										loadingMore = false;
									}
								}
							}
							catch (JSONException e) {
								if (!isFinishing())
									if (progressDialog != null)
										progressDialog.dismiss();
								// A bad frame can come after the loading row was dropped and some
								// frames were added, so the row goes wherever it is.
								if (loadMore) {
									frames.remove(null);
									frameAdapter.notifyDataSetChanged();
									loadingMore = false;
								}
								e.printStackTrace();
							}

						}
					},
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error) {

							if (!isFinishing()) {
								if (progressDialog != null)
									progressDialog.dismiss();
							}
							if (loadMore) {
								//remove progress item
								frames.remove(frames.size() - 1);
								frameAdapter.notifyItemRemoved(frames.size());
								loadingMore = false;
							}

						}
					}
			) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("pub_name", getResources().getString(R.string.account_name));
					params.put("package_name", AppConstants.packageName);
					params.put("frame_type", String.valueOf(frameType));
					// total_frame is the page size from AppConstants.framesPerRequest. frame_ids
					// is empty on the first load.
					params.put("total_frame", AppConstants.framesPerRequest);
					params.put("frame_ids", frameIds.toString());
					params.put("android_version", String.valueOf(AppConstants.sdkVersion));
					return params;
				}
			};

			// The request is queued only when online. The queue is created on first use and
			// stopped in onDestroy.
			if (networkChecker.isOnline()) {
				if (requestQueue == null) {
					requestQueue = Volley.newRequestQueue(this);
				}
				requestQueue.add(postRequest);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public Uri saveBitmapToUri(Context context, Bitmap bitmap) {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// Inserts the bitmap into MediaStore images with the title "Title" and returns the URI
		// parsed from the result.
		String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
		return Uri.parse(path);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is the camera capture from openCamera.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				int chkVersion=Build.VERSION.SDK_INT;
				// On Q and later, the path is rebuilt from the same app-specific DCIM folder that
				// openCamera wrote to. Between Lollipop and Q, the path set in openCamera is kept.
				if (chkVersion >= Build.VERSION_CODES.Q) {
					File parent = getExternalFilesDir(Environment.DIRECTORY_DCIM);
					picturePath = parent + "/" + tempFileName;
				}
				else if (chkVersion < Build.VERSION_CODES.LOLLIPOP) {
					// Without an output URI the camera returned a thumbnail, which is saved to
					// MediaStore first. The path is then read from the row's DATA column.
					if (cameraUri == null) {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						cameraUri = saveBitmapToUri(getApplicationContext(), bitmap);
					}
					String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
					Cursor imageCursor = getContentResolver().query(cameraUri, projection, null, null, null);
					imageCursor.moveToFirst();
					int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					picturePath = imageCursor.getString(columnIndex);
					imageCursor.close();
				}
				Intent filterIntent = new Intent(this, FotoDPActivity.class);
				filterIntent.putExtra("pic", picturePath);
				// "index" tells FotoDPActivity the source: 0 for camera, 1 for gallery.
				filterIntent.putExtra("index", 0);
				filterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				this.startActivity(filterIntent);
			} else {
				Toast.makeText(context, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
			}
		}

		// Request 2 is the gallery pick from onGalleryOptionClick.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// On Q and later the content URI string is passed as "pic". Earlier versions
					// resolve it to a file path through the DATA column. Any exception shows the
					// failure toast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						galleryUri = data.getData();
						galleryPath=galleryUri.toString();
					} else{
						galleryUri = data.getData();
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						// Get the cursor
						try (Cursor cursor = getContentResolver().query(galleryUri, filePathColumn, null, null, null)) {
							// Move to first row
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							galleryPath = cursor.getString(columnIndex);
						}
					}
					Intent filterIntent = new Intent(this, FotoDPActivity.class);
					filterIntent.putExtra("pic", galleryPath);
					filterIntent.putExtra("index", 1);
					this.startActivity(filterIntent);
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_frames);

		noPhotoView = (TextView) findViewById(R.id.txtNoPhoto);
		context=this;
		// The default 0 means frames when the preference is unset.
		frameType = AppUtils.getIntPref(AppUtils.chooseFrmTypeKey, 0, this);
		if(frameType==1){
			storageRoot=Global.backgroundDir;
		}
		else{
			storageRoot=Global.frmDir;
		}
		// The leading dot makes a hidden folder, one per packageId.
		cacheDir=storageRoot + "/." +AppConstants.packageId;
		File cache =new File(cacheDir);
		if (!cache.isDirectory())
			cache.mkdirs();

		networkChecker = new ConnectivityChecker(context);

		analytics = FirebaseAnalytics.getInstance(context);

		// Three columns at width / 3.3 leave spare width per row: 1080 px gives 327 px cells, 981
		// px in all.
		int limit = AppConstants.screenWidth;
		double imageViewSize = limit / 3.3;
		int imgSize = (int) imageViewSize;
		itemSize = imgSize;

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view_frames);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		gridManager = new GridLayoutManager(context, 3);
		recyclerView.setLayoutManager(gridManager);

		// Only a null result from the store triggers the network load. Any list returned is bound
		// as it is.
		frames = Global.dataStore.getFrames(frameType, AppConstants.packageId);
		if (frames == null) {
			frames = new ArrayList<FrameItem2>();
			loadFrames(false);
		}
		else{
			bindAdapter();
		}


		titleView=(TextView)findViewById(R.id.txtTitle);
		subtitleView=(TextView)findViewById(R.id.txtSubtitle);

		titleView.setText(AppConstants.packageTitle);
		subtitleView.setText(getResources().getString(R.string.title_frame_subtitle));

		appFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_path));
		if (!appFolder.exists()) {
			// mkdir fails when parent folders are missing, so mkdirs is tried next.
			if (!appFolder.mkdir()) {
				appFolder.mkdirs();
			}
		}

		File pictureFolder = new File(Global.pictureDir);
		if (!pictureFolder.exists()) {
			pictureFolder.mkdir();
		}

		LinearLayout adLayout=(LinearLayout)findViewById(R.id.llAds);
		// The banner loads only when online and Global.cacheInfo is present. Offline, the whole
		// banner container is hidden.
		if (networkChecker.isOnline()) {
			if (Global.cacheInfo != null) {
				loadBannerIfAllowed(adLayout);
			}
		}
		else{
			LinearLayout banner=(LinearLayout)findViewById(R.id.llShowBanner);
			banner.setVisibility(View.GONE);
		}

		// Installed last, after the first adapter binding or load request.
		setupScrollListener();
	}

	@Override
	public void onDestroy() {
		// Frees the banner and stops the Volley queue's dispatchers when the activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Pauses the banner with the activity and resumes it in onResume.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the camera permission request from requestCameraPermission. Denial leaves the
		// user on the grid.
		switch (requestCode) {
			// Request for camera permission.
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Camera permission has been granted
					openCamera();
				} else {
					// Permission request was denied.
				}
				break;
		}
	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	/**
	 * Fixed-size banner retry. At the limit, it resets the count and loads nothing. A no-fill
	 * adaptive failure calls this with the count unchanged. With a limit of 3, it makes three
	 * fixed-banner attempts: the failures raise the count to 1, 2 and 3, and the third stops
	 * retrying.
	 */
	public void retryBannerAd(LinearLayout adLayout) {

		try {

			if (networkChecker.isOnline()) {

				if (bannerFailCount >= Global.cacheInfo.getFailedRequest()) {

					bannerFailCount = 0;

				} else {

					String status = Global.cacheInfo.getAdmobBanner() == true ? "Show" : "Hide";

					String mode = Global.cacheInfo.getActiveAdmob() == true ? "Normal" : "Prod";

					// Loads only when both getAdmobBanner and getActiveAdmob are true.
					if (status.equals("Show") && mode.equals("Normal")) {

						// The unit id is read fresh each time from the setting keyed by the
						// admob_banner string plus adTag.
						adUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + adTag);

						if (!AppUtils.isNullOrEmpty(adUnitId)) {
							loadBannerAd(adLayout);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for the banner from onCreate and from non-no-fill adaptive failures. With the
	 * same gate as retryBannerAd, it loads the adaptive banner or hides the container when no unit
	 * id is configured.
	 */
	public void loadBannerIfAllowed(LinearLayout adLayout) {

		try {
			if (networkChecker.isOnline()) {

				String status = Global.cacheInfo.getAdmobBanner() == true ? "Show" : "Hide";

				String mode = Global.cacheInfo.getActiveAdmob() == true ? "Normal" : "Prod";

				if (status.equals("Show") && mode.equals("Normal")) {

					adUnitId = AppUtils.getTrimmedSetting(getResources().getString(R.string.admob_banner) + adTag);

					if (!AppUtils.isNullOrEmpty(adUnitId)) {

						loadAdaptiveBannerAd(adLayout);
					} else {
						LinearLayout llShowAd = (LinearLayout) findViewById(R.id.llShowBanner);
						llShowAd.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
