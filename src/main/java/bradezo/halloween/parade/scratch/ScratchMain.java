/*
 * Runs the scratch game screen: it builds a row of square buttons, keeps brush size, picture mode
 * and share state in fields, and hands the drawing to ScratchView. Several fields are static and
 * are read directly by ScratchView: displayMetrics, topOffset and the registered mode button size
 * the drawing area, strokeWidth seeds the brush, and pictureMode picks how a picture is built and
 * drawn. onCreate must register the views before the first layout pass, because
 * ScratchView.onSizeChanged then calls initScratch, which reads them. Sharing renders the view
 * into a bitmap, writes it as a PNG and sends it through a FileProvider URI.
 */
package bradezo.halloween.parade.scratch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import bradezo.halloween.parade.R;

import util.AdHelper;
import util.AppInfo;
import util.ScreenUtil;

/**
 * Activity of the scratch game. It lets the user pick a picture mode, change the brush size and share the picture.
 */
public class ScratchMain extends Activity {

	/**
	 * Both are ThreadLocal, so a stored view is seen only by the thread that stored it; onCreate
	 * fills them on the UI thread, where ScratchView.initScratch later reads activeView.
	 */
	public final static ThreadLocal activeScratchView = new ThreadLocal();
	public final static ThreadLocal activeView = new ThreadLocal();
	public static int pageIndex = 0;
    /**
     * Holds 2, 3 or 4, which map to brush widths of 10, 20 and 30 dp.
     */
    public static int brushMode;
    static DisplayMetrics displayMetrics;
    static Bitmap snapshot;
    public static String savedPath;
	/**
	 * Read by ScratchView on every load and draw, so it has to be set before loadPicture is
	 * called.
	 */
	public static PictureMode pictureMode;
	/**
	 * Taken off the screen height in ScratchView.initScratch; initLayout sets it to 0, so only the
	 * button height is removed.
	 */
	public static int topOffset;
	/**
	 * Brush width in pixels. initScratch copies it into ScratchView.strokePaint once, and after
	 * that the mode button writes new widths straight into that paint.
	 */
	static int strokeWidth;
	static Random random;
	ScratchView scratchView;
	View modeButton;
	View greyButton;
	View colorButton;
	View newPicButton;
	View shareButton;
	Configuration configuration;
	/**
	 * Time in ms of the last picture switch that was accepted, used by switchPicture to ignore
	 * clicks for one second.
	 */
	long lastActionTime = 0;
	/**
	 * Stops a second share from starting until onResume clears it, which happens when the user
	 * comes back from the chooser.
	 */
	boolean shareStarted = false;

	/**
	 * Must run before the findViewById calls in onCreate, because they search the layout set here.
	 */
	private void initLayout() {

		setContentView(R.layout.game_scratch_admob_noad);
		topOffset = 0;
	}

	/**
	 * A NullPointerException during setup closes the screen with RESULT_OK. An OutOfMemoryError
	 * only triggers a gc, and the screen stays open with whatever was built before the error.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            random = new Random();
            configuration = getResources().getConfiguration();
            System.gc();
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            pageIndex = 0;
            initLayout();
            scratchView = findViewById(R.id.puzzle);
            newPicButton = findViewById(R.id.new_pic);
            modeButton = findViewById(R.id.mode);
            greyButton = findViewById(R.id.mode2);
            colorButton = findViewById(R.id.mode3);
            shareButton = findViewById(R.id.share);
            // Starts on the widest brush. With a density of 2.625, the case 4 branch gives
            // (int)(30 * 2.625) = 78 px.
            brushMode = 4;
            ViewGroup.LayoutParams params = modeButton.getLayoutParams();
            displayMetrics = ScreenUtil.getDisplayMetrics(getWindowManager());
            // Each button is a square one eighth of the screen width, so 1080 px gives 135 px. The
            // mode button's height is also taken off the drawing area in initScratch.
            params.width = displayMetrics.widthPixels / 8;
            params.height = displayMetrics.widthPixels / 8;
            ViewGroup.LayoutParams newPicParams = newPicButton.getLayoutParams();
            newPicParams.width = displayMetrics.widthPixels / 8;
            newPicParams.height = displayMetrics.widthPixels / 8;
            ViewGroup.LayoutParams shareParams = shareButton.getLayoutParams();
            shareParams.width = displayMetrics.widthPixels / 8;
            shareParams.height = displayMetrics.widthPixels / 8;
            ViewGroup.LayoutParams greyParams = greyButton.getLayoutParams();
            greyParams.width = displayMetrics.widthPixels / 8;
            greyParams.height = displayMetrics.widthPixels / 8;
            ViewGroup.LayoutParams colorParams = colorButton.getLayoutParams();
            colorParams.width = displayMetrics.widthPixels / 8;
            colorParams.height = displayMetrics.widthPixels / 8;
            switch (brushMode) {

                case 2:
                    modeButton.setBackgroundResource(R.drawable.pencil1);
                    strokeWidth = (int) (10 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                    break;
                case 3:
                    modeButton.setBackgroundResource(R.drawable.pencil2);
                    strokeWidth = (int) (20 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                    break;
                case 4:
                    modeButton.setBackgroundResource(R.drawable.pencil3);
                    strokeWidth = (int) (30 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                    break;
            }
            greyButton.setBackgroundResource(R.drawable.images_grey);
            colorButton.setBackgroundResource(R.drawable.images_color);
            newPicButton.setBackgroundResource(R.drawable.images);
            shareButton.setBackgroundResource(R.drawable.share);

            // Each click moves the brush one step round the cycle 4 → 2 → 3 → 4 and updates the
            // shared strokePaint, so the next stroke uses the new width.
            modeButton.setOnClickListener(v -> {
                if (modeButton != null) {
                    switch (brushMode) {

                        case 2:
                            modeButton.setBackgroundResource(R.drawable.pencil2);
                            strokeWidth = (int) (20 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                            ScratchView.strokePaint.setStrokeWidth(strokeWidth);
                            brushMode = 3;
                            break;
                        case 3:
                            modeButton.setBackgroundResource(R.drawable.pencil3);
                            strokeWidth = (int) (30 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                            ScratchView.strokePaint.setStrokeWidth(strokeWidth);
                            brushMode = 4;
                            break;
                        case 4:
                            modeButton.setBackgroundResource(R.drawable.pencil1);
                            strokeWidth = (int) (10 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
                            ScratchView.strokePaint.setStrokeWidth(strokeWidth);
                            brushMode = 2;
                            break;
                    }
                }
            });

            newPicButton.setOnClickListener(v -> {

                switchPicture(PictureMode.PICTURE_HIDE);
            });

            greyButton.setOnClickListener(v -> switchPicture(PictureMode.PICTURE_GRAY));

            colorButton.setOnClickListener(v -> switchPicture(PictureMode.PICTURE_COLOR));

            shareButton.setOnClickListener(v -> shareImage());

            // Registering the views here, before layout, lets ScratchView.initScratch find the
            // mode button during the first onSizeChanged.
            setScratchView(scratchView);
            setContext(modeButton);

        } catch (NullPointerException e) {
            setResult(Activity.RESULT_OK);
            this.finish();

        } catch (OutOfMemoryError e) {
            System.gc();
        }

	}

	/**
	 * Shows an ad, then lets go of the views and recycles the static snapshot from the last share,
	 * so its pixel memory is freed.
	 */
	@Override
	public void onDestroy() {

		AdHelper.showAd(this);
		if (null != scratchView) {
			scratchView = null;
		}

		if (null != snapshot) {
			snapshot.recycle();
			snapshot = null;
		}
		modeButton = null;
		greyButton = null;
		colorButton = null;
		newPicButton = null;
		shareButton = null;

		setResult(Activity.RESULT_OK);

		super.onDestroy();

	}

	/**
	 * Clears shareStarted so the share button works again after the chooser, and looks up the
	 * share button again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		shareStarted = false;

		shareButton = findViewById(R.id.share);

	}

	public void setScratchView(ScratchView sv) {
		activeScratchView.set(sv);
	}

	public void setContext(View v) {
		this.activeView.set(v);
	}

	/**
	 * Ignores calls that come within 1000 ms of the last accepted one. For example, a switch at
	 * t=5000 is taken, one at 5800 is ignored because 800 is not more than 1000, and one at 6100
	 * is taken. Any exception closes the screen.
	 */
	void switchPicture(PictureMode pm) {

        try {
            long time = System.currentTimeMillis();
            if (time - lastActionTime > 1000) {
                // Starts a full turn of the view while loadPicture swaps the bitmaps below it.
                ViewCompat.animate(scratchView).rotationBy(360f);
                ScratchMain.pictureMode = pm;
                scratchView.loadPicture();
                lastActionTime = time;
            }
        } catch (Exception e) {
            System.gc();
            this.finish();

        }

	}

	/**
	 * Saves a PNG of the current picture, turns the file into a content URI and opens a send
	 * chooser; shareStarted guards against repeated taps.
	 */
	public void shareImage() {

		if (!shareStarted) {
			saveScreenshot("ScrapePrincess");
			// A failed save leaves no picture to share.
			if (savedPath == null)
				return;
			File file = new File(savedPath);
			// FileProvider only gives a URI if this authority matches a provider that the app
			// declares.
			String AUTHORITY = AppInfo.packageName + ".provider";
			Uri uri = FileProvider.getUriForFile(this, AUTHORITY, file);
			//Prepare the send action
			shareStarted = true;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, ""));
		}
	}

	/**
	 * Draws the view's picture into a new bitmap the size of the drawing area, so the buttons are
	 * not in the capture. It returns true in every case.
	 */
	boolean  captureScreen () {
		snapshot = Bitmap.createBitmap(ScratchView.viewWidth, ScratchView.viewHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(snapshot);
		scratchView.drawPicture(c);
		return true;
	}


	/**
	 * Builds the file name from the prefix plus the current time in milliseconds, so each save
	 * gets a new file. savedPath is set before writing and cleared if the write fails.
	 */
	public void saveScreenshot (String namePrefix) {

		// The folder is inside the app's own external files directory. mkdirs also succeeds when
		// the folder already exists.
		File folder = new File (getExternalFilesDir (null).getPath ()+"/ScrapePrincess");
		folder.mkdirs ();

		try {
			String fileName = namePrefix+Long.toString(System.currentTimeMillis());
			savedPath = folder+"/"+fileName+".png";
			FileOutputStream fos = new FileOutputStream (folder+"/"+fileName+".png");
			// For PNG the quality value of 100 is ignored, because PNG is lossless.
			if (captureScreen ()) {
				if (!snapshot.compress (Bitmap.CompressFormat.PNG, 100, fos))
					savedPath = null;
				fos.flush ();
				fos.close ();

			}
		}
		catch (IOException e) {
			savedPath = null;
			e.printStackTrace ();
		}
	}

	/**
	 * PICTURE_HIDE covers the picture with a solid colour layer. PICTURE_GRAY and PICTURE_COLOR
	 * draw the picture under a colour-filtered copy of itself.
	 */
	public enum PictureMode {
		PICTURE_HIDE, PICTURE_GRAY, PICTURE_COLOR
	}
}
