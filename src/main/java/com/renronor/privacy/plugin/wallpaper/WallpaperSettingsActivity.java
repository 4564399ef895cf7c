/*
 * Previews an image in a crop view, lets the user pick how it is fitted, and either applies it as
 * the wallpaper or passes it to another app through an attach-data intent. The image path comes
 * from an intent extra or, if that is empty, from the intent's data URI. The bitmap is decoded
 * only after the crop view's first layout, so its size is known. The set button shows a progress
 * dialog and calls setWallpaper, which turns the crop view's handle into full-image pixels and an
 * output size, then runs the crop-and-set work on an AsyncTask. The task's result goes to
 * doAfterSetWallpaper, which dismisses the dialog and then either finishes with RESULT_OK or shows
 * a failure toast.
 */
package com.renronor.privacy.plugin.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Method;

public class WallpaperSettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Path of the image to use. It is read from the intent extra, and loadWallpaper fills it from
     * the intent data when empty. If it stays empty, the set button is hidden.
     */
    private String mSavePath;
    private int mWallpaperId;
    private View mSetView;
    private ProgressDialog mProcessingDialog;
    private View[] mSetModeViews;
    private CropScreen mCropScreen;

    /**
     * Subsampling factor the preview bitmap was decoded with, copied from the decode options in
     * loadWallpaper. setWallpaper multiplies preview coordinates by it to get full-image pixels:
     * with a factor of 2, a preview left of 300 becomes 600. It stays 0 until a load has run.
     */
    private int mInSampleSize;

    /**
     * Chooses between the handle-based crop path and the whole-bitmap path in setWallpaper.
     */
    private boolean mScrollable = true;

    public static final String ARGS_WALLPAPER_ID = "wallpaper_id";
    public static final String ARGS_SAVE_PATH = "save_path";

    public static final int CODE_REQUEST_SET_WALLPAPER = 11;
    /**
     * onActivityResult matches this code to close the screen after a successful set-as.
     */
    public static final int CODE_REQUEST_SET_AS = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wallpaper_settings);
        initContent();
        PermissionUtls.verifyStoragePermissions(this);
    }

    private void initContent() {
        Intent intent = getIntent();
        mSavePath = intent.getStringExtra(ARGS_SAVE_PATH);
        mWallpaperId = intent.getIntExtra(ARGS_WALLPAPER_ID, 0);

        // Each mode view carries its CropScreen mode constant as its tag. The click handler and
        // updateSettingsMode select views by comparing tags, not array positions.
        mSetModeViews = new View[4];
        mSetModeViews[0] = findViewById(R.id.rb_wp_settings_mode_normal);
        mSetModeViews[1] = findViewById(R.id.rb_wp_settings_mode_fixed);
        mSetModeViews[2] = findViewById(R.id.rb_wp_settings_mode_not_crop);
        mSetModeViews[3] = findViewById(R.id.rb_wp_settings_mode_scrollable);

        mSetModeViews[0].setTag(CropScreen.NORMAL);
        mSetModeViews[1].setTag(CropScreen.FIXED);
        mSetModeViews[2].setTag(CropScreen.NOT_CUT);
        mSetModeViews[3].setTag(CropScreen.SCROLLABLE);

        for (View view : mSetModeViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = (Integer) v.getTag();
                    // NOT_CUT makes setWallpaper use the whole bitmap. Every other mode
                    // takes the scrollable crop path.
                    mScrollable = CropScreen.NOT_CUT != mode;

                    // Marks only the view whose tag equals the clicked mode as selected, and
                    // passes that mode to the crop view.
                    for (View view : mSetModeViews) {
                        view.setSelected((Integer) view.getTag() == mode);
                        if (view.isSelected()) {
                            mCropScreen.onStatusChanged(mode);
                        }
                    }
                }
            });
        }

        // Assigned before any click can be handled, so the mode handlers above always see a crop
        // view.
        mCropScreen = findViewById(R.id.cs_wallpaper);
        mSetView = findViewById(R.id.btn_set);
        mSetView.setOnClickListener(this);
        findViewById(R.id.btn_set_as).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // loadWallpaper only registers a layout listener, so updateSettingsMode takes effect
        // before any bitmap is decoded.
        loadWallpaper();
        updateSettingsMode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_set_as) {
            // The file is shared as a FileProvider content URI with read permission granted to the
            // receiver. The authority must match a provider declared as the package name plus
            // ".wallpaper.fileprovider".
            File imgFile = new File(mSavePath);
            Uri attachment = FileProvider.getUriForFile(
                    this, getPackageName() + ".wallpaper.fileprovider", imgFile);
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(attachment, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.putExtra(ARGS_SAVE_PATH, mSavePath);
            intent.putExtra(ARGS_WALLPAPER_ID, mWallpaperId);
            // If no activity can handle the attach intent, the click does nothing.
            ResolveInfo ris = getPackageManager().resolveActivity(intent, 0);
            if (ris == null) {
                return;
            } else {
                // Below KitKat the intent is wrapped in a chooser titled with the set-as string.
                // From KitKat up it is started directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = Intent.createChooser(intent, getString(R.string.wallpaper_settings_set_as));
                }
                startActivityForResult(intent, CODE_REQUEST_SET_AS);
            }
        } else if (id == R.id.btn_set) {
            // The dialog is created once and reused. It stays up until doAfterSetWallpaper
            // dismisses it.
            if (mProcessingDialog == null) {
                mProcessingDialog = new ProgressDialog(this);
                mProcessingDialog.setMessage(getString(R.string.wallpaper_settings_waiting));
            }
            if (!mProcessingDialog.isShowing()) {
                mProcessingDialog.show();
            }
            setWallpaper();
        } else if (id == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful set-as closes this screen with RESULT_OK. Any other result leaves it
        // open.
        if(requestCode == CODE_REQUEST_SET_AS && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void updateSettingsMode() {
        // Starts in SCROLLABLE, which matches the initial mScrollable value of true.
        mCropScreen.setCurrentMode(CropScreen.SCROLLABLE);
        for (View view : mSetModeViews) {
            view.setSelected(CropScreen.SCROLLABLE == ((Integer) view.getTag()));
        }
    }

    private void loadWallpaper() {
        // Decoding waits for a global layout because the crop view's width and height are the
        // bounds for the thumbnail, and they are not known before layout.
        mCropScreen.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the load runs once even if layout
                        // passes repeat.
                        removeGlobalOnLayoutListener(mCropScreen, this);
                        try {
                            if (TextUtils.isEmpty(mSavePath)) {
                                Intent intent = WallpaperSettingsActivity.this.getIntent();
                                Uri uri = intent.getData();
                                String scheme = uri.getScheme();
                                // A missing or non-content scheme uses the whole data string as
                                // the path. A content URI is queried, and the "_data" column of
                                // its first row is used. With no row, mSavePath stays empty.
                                if (scheme == null || !scheme.startsWith("content")) {
                                    mSavePath = intent.getDataString();
                                } else {
                                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                    if(cursor != null){
                                        try {
                                            if(cursor.moveToNext()) {
                                                int fileNameIndex = cursor.getColumnIndex("_data");
                                                mSavePath = cursor.getString(fileNameIndex);
                                            }
                                        } finally {
                                            cursor.close();
                                        }
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(mSavePath)) {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // A file decode bounded by the view size is tried first, then a
                                // media lookup through the content resolver if it returns null.
                                // Both get the same opts, whose inSampleSize is read afterwards.
                                Bitmap bm = WallpaperUtils.createThumbnails(mSavePath, new Rect(0,
                                        0, mCropScreen.getWidth(), mCropScreen.getHeight()), opts);
                                if (bm == null) {
                                    bm = WallpaperUtils.createThumbnailsMedia(mSavePath, new Rect(0,
                                            0, mCropScreen.getWidth(), mCropScreen.getHeight()),
                                            opts, getContentResolver());
                                }
                                mInSampleSize = opts.inSampleSize;
                                mCropScreen.setCropBitmap(bm);
                            } else {
                                // Without a path only the set button is hidden; set-as stays
                                // visible.
                                mSetView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // Any exception in the load, including a NullPointerException when the
                            // intent has no data URI, also hides the set button.
                            mSetView.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Static and holding only the application context, so the base task keeps no activity
     * reference. The anonymous subclass made in executeWallpaperSetTask is what calls back into
     * the activity.
     */
    private static class BitmapCropTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mDownloadPath;
        private RectF mCropBounds = null;
        private int mOutWidth, mOutHeight;

        public BitmapCropTask(Context context, String downloadPath, RectF cropBounds,
                              int outWidth, int outHeight) {
            mContext = context.getApplicationContext();
            mDownloadPath = downloadPath;
            this.mCropBounds = cropBounds;
            this.mOutWidth = outWidth;
            this.mOutHeight = outHeight;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return WallpaperUtils.setWallpaperEx(mContext, mDownloadPath, mCropBounds, mOutWidth,
                        mOutHeight);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
                return false;
            }
        }
    }

    public void setWallpaper() {
        if (mScrollable) {
            Rect currentRect = mCropScreen.getCurrentShowDstRect();
            // With no displayed rectangle, the attempt ends as a failure without starting the
            // task.
            if (currentRect == null) {
                doAfterSetWallpaper(false);
                return;
            }

            // Crop offset and size are kept even, mapped back to bitmap pixels
            Rect handleRect = mCropScreen.getHandleRect();
            float scale = mCropScreen.getShowScale();
            // Offsets round to even by dropping one, and sizes by adding one. Example at scale 1:
            // handle left 331 minus shown left 30 gives 301, which becomes 300; a handle width of
            // 541 becomes 542.
            int left = Math.round((handleRect.left - currentRect.left) / scale);
            if (left % 2 != 0) {
                left -= 1;
            }

            int cropWidth = Math.round((handleRect.width()) / scale);
            if (cropWidth % 2 != 0) {
                cropWidth += 1;
            }

            int cropHeight = Math.round((handleRect.height()) / scale);
            if (cropHeight % 2 != 0) {
                cropHeight += 1;
            }

            // The top is always 0, so the crop runs from the image's top edge down to cropHeight.
            // With mInSampleSize 2, the example gives left 600 and right 1684 in full-image
            // pixels.
            Rect cropRect = new Rect(left * mInSampleSize, 0, (left + cropWidth) * mInSampleSize,
                    cropHeight * mInSampleSize);
            // The full image size is read from the file. A non-positive width or height counts as
            // a failure.
            Point bmBounds = WallpaperUtils.getBitmapBounds(mSavePath);
            if (bmBounds.x <= 0 || bmBounds.y <= 0) {
                doAfterSetWallpaper(false);
                return;
            }
            // Overshoot is trimmed from the right and bottom only; left is not moved. A 1084-wide
            // rectangle on a 1000-wide image loses 84 from its right edge.
            if (cropRect.width() > bmBounds.x) {
                int marginWidth = cropRect.width() - bmBounds.x;
                cropRect.right -= marginWidth;
            }
            if (cropRect.height() > bmBounds.y) {
                int marginHeight = cropRect.height() - bmBounds.y;
                cropRect.bottom -= marginHeight;
            }

            // Output height is the display's real height, and width follows the crop's aspect
            // ratio with integer division, but never below the display width. On 1080x2340, a
            // 2160x2340 crop gives 2160, while a 900x2340 crop gives 900, which is raised to 1080.
            int[] resSize = getDisplayRealSize(this);
            int outHeight = resSize[1];
            int outWidth = outHeight * cropRect.width() / cropRect.height();
            if (outWidth < resSize[0]) {
                outWidth = resSize[0];
            }

            executeWallpaperSetTask(this, new RectF(cropRect), outWidth, outHeight);
        } else {
            // The whole image is passed as the crop rectangle, with the display width and real
            // height as the output size.
            Point bmBounds = WallpaperUtils.getBitmapBounds(mSavePath);
            if (bmBounds.x <= 0 || bmBounds.y <= 0) {
                doAfterSetWallpaper(false);
                return;
            }

            int[] resSize = getDisplayRealSize(this);
            int outWidth = resSize[0];
            int outHeight = resSize[1];

            executeWallpaperSetTask(this, new RectF(0, 0, bmBounds.x, bmBounds.y),
                    outWidth, outHeight);
        }
    }

    /**
     * Returns {width, height}. On API 14 to 16 the height is replaced by the raw height, and on
     * API 17 and up by the display's real size, through reflection; both can include system bars.
     * If that call fails, the metrics height is kept.
     */
    public static int[] getDisplayRealSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int[] result = new int[2];

        display.getMetrics(dm);
        // Only the height is ever replaced below; the width is always the metrics width.
        result[0] = dm.widthPixels;
        result[1] = dm.heightPixels;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                result[1] = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final Point point = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
                result[1] = point.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * True only when a context is given, a connectivity manager is returned and the active network
     * reports connected. A null context, no manager or no active network all give false.
     */
    public static boolean isConnected(Context context) {
        boolean result = false;
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if ((ni != null) && (ni.isConnected())) {
                        result = true;
                    }
                }
            } catch (NoSuchFieldError e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The dialog is dismissed on both outcomes. Success finishes with RESULT_OK. Failure shows a
     * toast and keeps the screen open, so the user can try again.
     */
    private void doAfterSetWallpaper(boolean result) {
        if (mProcessingDialog != null && mProcessingDialog.isShowing()) {
            mProcessingDialog.dismiss();
        }
        if (result) {
            if (!isConnected(this)) {
                Toast.makeText(WallpaperSettingsActivity.this,
                        getString(R.string.wallpaper_settings_succeed), Toast.LENGTH_SHORT).show();
            }
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Toast.makeText(WallpaperSettingsActivity.this,
                    getString(R.string.wallpaper_settings_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older versions check finishing alone. A
     * null activity always counts as unavailable.
     */
    public static boolean isAvailable(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !(activity == null || activity.isDestroyed() || activity.isFinishing());
        } else {
            return !(activity == null || activity.isFinishing());
        }
    }

    /**
     * onPostExecute runs on the main thread and skips the callback once the activity is finishing
     * or destroyed. That avoids touching the dialog, showing toasts or calling finish on a dead
     * screen.
     */
    private void executeWallpaperSetTask(Context context, RectF rect, int outWidth, int outHeight) {
        new BitmapCropTask(context, mSavePath, rect, outWidth, outHeight) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (isAvailable(WallpaperSettingsActivity.this)) {
                    doAfterSetWallpaper(result);
                }
            }
        }.execute();
    }

    /**
     * removeOnGlobalLayoutListener exists from API 16; older versions use the older
     * removeGlobalOnLayoutListener name. The lint suppression covers the newer call.
     */
    @SuppressLint("NewApi")
    public void removeGlobalOnLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
