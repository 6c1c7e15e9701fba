/*
 * Draws a picture that the user reveals by rubbing with a finger. In hide mode an opaque scratch
 * layer lies over a warped base picture; in the gray and colour modes a filtered copy lies over
 * the unfiltered base. Touch events build a Path through startStroke, continueStroke and
 * endStroke. The stroke paint is transparent with SRC transfer, so wherever the path is drawn on
 * scratchCanvas it replaces the pixels with transparency, and the picture underneath shows
 * through. onDraw paints the path in progress each frame, and endStroke draws it for good. The
 * static path, paint and size are set in initScratch, which onSizeChanged calls before the first
 * loadPicture.
 */
package bradezo.halloween.parade.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import data.GameData;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

import util.WarpHelper;

public class ScratchView extends View {

	public final static ThreadLocal contextLocal = new ThreadLocal();
	public static Paint strokePaint;
    private static Path path;
    /**
     * Size of the drawing area in pixels; every bitmap that loadPicture builds uses this size.
     */
    static int viewWidth;
    static int viewHeight;
    static ViewGroup.LayoutParams layoutParams;
    static Xfermode xfermode;
    /**
     * Used as the cover in hide mode. The other modes fill it but do not draw it.
     */
    Bitmap scratchLayer;
    Bitmap baseBitmap;
    Bitmap pictureBitmap;
    Paint bitmapPaint = new Paint();
    /**
     * The 4x5 colour matrix. Rows 0 to 2 give R, G and B, and columns 0 to 2 weigh the R, G and B
     * of the input. With the same weights in every row, every output channel gets the same value,
     * so the result is gray. For example, a pixel (200,100,50) gives 0.3*200 + 0.59*100 + 0.11*50
     * = 124.5 in each channel.
     */
    float[] colorMatrix = {
			0.3f, 0.59f, 0.11f, 0, 0,
			0.3f, 0.59f, 0.11f, 0, 0,
			0.3f, 0.59f, 0.11f, 0, 0,
			0f, 0f, 0f, 1f, 0 };
    ColorFilter colorFilter;
    Bitmap filteredBitmap;
	Canvas filterCanvas;
	Paint filterPaint = new Paint();
	MotionEvent lastEvent;
	private Canvas scratchCanvas;
	private float lastX;
	private float lastY;
	Random random;
	/**
	 * Tracks the bitmaps this view creates, so that loadPicture can recycle them all before it
	 * builds new ones.
	 */
	LinkedList<Bitmap> allocatedBitmaps;
	/**
	 * Set on ACTION_UP, so that the next hide-mode draw sends one more event to WarpHelper.
	 */
	private boolean touchReleased;

	public ScratchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		random = new Random();
		allocatedBitmaps = new LinkedList<>();

	}

	/**
	 * Needs ScratchMain.activeView set on the same thread first, because requireNonNull throws
	 * when it is empty. For example, a 1080x1920 screen with 135 px buttons and topOffset 0 gives
	 * a 1080x1785 area.
	 */
	public static void initScratch() {

		View v = (View) ScratchMain.activeView.get();
		Objects.requireNonNull(v);

		layoutParams = v.getLayoutParams();
		viewHeight = ScratchMain.displayMetrics.heightPixels-layoutParams.height-ScratchMain.topOffset;
		viewWidth = ScratchMain.displayMetrics.widthPixels;

		path = new Path();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		// SRC with a transparent colour writes transparent pixels instead of blending over them,
		// and this is what erases the cover.
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
		strokePaint.setXfermode(xfermode);
		strokePaint.setStrokeWidth(ScratchMain.strokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(Color.TRANSPARENT);

	}

	/**
	 * Ignores moves under 4 px on both axes. Otherwise it curves to the midpoint, using the
	 * previous point as the control point. For example, from (10,10) a touch at (20,14) adds a
	 * curve to (15,12), while a later touch at (22,15) is ignored.
	 */
	private void continueStroke(float x, float y) {
		if (path != null) {
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= 4 || dy >= 4) {
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
		}
	}

	private void startStroke(float x, float y) {

		if (path != null) {
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
		}

	}

	/**
	 * Closes the path at the last point, draws it onto scratchCanvas for good and clears it.
	 */
	private void endStroke() {

		if (path != null  && strokePaint!= null ) {
			path.lineTo(lastX, lastY);
			scratchCanvas.drawPath(path, strokePaint);
			path.reset();
		}

	}

	/**
	 * Each call makes a new bitmap and adds it to allocatedBitmaps. In colour mode, three random
	 * weights in the range 0 to 1 go into every row, so the output is still gray but with random
	 * weights. For example, weights (0.5, 0.2, 0.9) turn (200,100,50) into 100 + 20 + 45 = 165,
	 * and values over 255 are clamped.
	 */
	public Bitmap applyColorFilter( Bitmap source) {


		filteredBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		allocatedBitmaps.add(filteredBitmap);

		if (ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_COLOR) {
			float d = random.nextFloat();
			colorMatrix[5] = d;
			colorMatrix[0] = d;
			colorMatrix[10] = d;
			d = random.nextFloat();
			colorMatrix[11] = d;
			colorMatrix[6] = d;
			colorMatrix[1] = d;
			d = random.nextFloat();
			colorMatrix[12] = d;
			colorMatrix[7] = d;
			colorMatrix[2] = d;
		} else {

			colorMatrix[5] = 0.3f  ;
			colorMatrix[0] = 0.3f;
			colorMatrix[10] = 0.3f;
			colorMatrix[11] = 0.59f;
			colorMatrix[6] = 0.59f;
			colorMatrix[1] = 0.59f;
			colorMatrix[12] = 0.11f;
			colorMatrix[7] = 0.11f;
			colorMatrix[2] = 0.11f;
		}
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		filterPaint.setColorFilter(colorFilter);

	    filterCanvas = new Canvas(filteredBitmap);
		filterCanvas.drawBitmap(source, 0, 0,  filterPaint);

		return filteredBitmap;
	}

	/**
	 * Used when capturing for a share. Hide mode draws the cover without the warp matrix and mesh
	 * that onDraw uses.
	 */
	public void drawPicture(Canvas canvas) {


		if (ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_HIDE) {

			canvas.drawBitmap(baseBitmap, 0, 0, null);
			canvas.drawBitmap(scratchLayer, 0, 0, null);

		} else {
			canvas.drawBitmap(baseBitmap, 0, 0, null);
			canvas.drawBitmap(pictureBitmap, 0, 0, null);
		}

	}

	/**
	 * Frees every tracked bitmap, then builds the bitmaps for the current pictureMode. In hide
	 * mode scratchCanvas draws on a cover of a random opaque colour; in the gray and colour modes
	 * it draws on the filtered copy, and pictureBitmap stays null in hide mode. If the build
	 * throws, it tries once more after a gc, and a second failure is dropped.
	 */
	public void loadPicture() {

		Context context = getContext();
		while (!allocatedBitmaps.isEmpty()) {
			allocatedBitmaps.removeLast().recycle();
		}

		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}

		if (pictureBitmap != null) {
			pictureBitmap.recycle();
			pictureBitmap = null;
		}

		if (scratchLayer != null) {
			scratchLayer.recycle();
			scratchLayer = null;
		}

		scratchCanvas = null;
		System.gc();

		try  {

			scratchLayer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			allocatedBitmaps.add(scratchLayer);

			if (ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_GRAY || ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_COLOR) {

				// The picture is drawn at random from GameData.puzzleImages, which must not be empty,
				// or nextInt throws.
				Bitmap initialBitmap = BitmapFactory.decodeResource(context.getResources(), GameData.puzzleImages.get(random.nextInt(GameData.puzzleImages.size())));

				baseBitmap = Bitmap.createScaledBitmap(initialBitmap, viewWidth, viewHeight, true);

				allocatedBitmaps.add(baseBitmap);

				Bitmap filtered = applyColorFilter(baseBitmap);
				pictureBitmap = Bitmap.createScaledBitmap(filtered, viewWidth, viewHeight, false);
				allocatedBitmaps.add(pictureBitmap);
				initialBitmap.recycle();
				filtered.recycle();
				scratchCanvas = new Canvas(pictureBitmap);
				scratchLayer.eraseColor(0xFF8888FF);
			} else {

				// ORing in Color.BLACK sets alpha to 0xFF, so the random colour is always opaque.
				scratchLayer.eraseColor(Color.BLACK | random.nextInt());
				scratchCanvas = new Canvas(scratchLayer);

				Bitmap initialBitmap = BitmapFactory.decodeResource(context.getResources(), GameData.puzzleImages.get(random.nextInt(GameData.puzzleImages.size())));
				baseBitmap = Bitmap.createScaledBitmap(initialBitmap, viewWidth, viewHeight, true);

				allocatedBitmaps.add(baseBitmap);

				initialBitmap.recycle();
			}


			WarpHelper.prepare( baseBitmap);

			// Clears any half-drawn stroke so that it is not painted onto the new bitmaps.
			path.reset();
			invalidate();
		} catch(Exception | OutOfMemoryError e) {
			try {

				System.gc();
				scratchLayer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				allocatedBitmaps.add(scratchLayer);

				if (ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_GRAY || ScratchMain.pictureMode == ScratchMain.PictureMode.PICTURE_COLOR) {

					Bitmap initialBitmap = BitmapFactory.decodeResource(context.getResources(), GameData.puzzleImages.get(random.nextInt(GameData.puzzleImages.size())));
					baseBitmap = Bitmap.createScaledBitmap(initialBitmap, viewWidth, viewHeight, true);

					allocatedBitmaps.add(baseBitmap);

					Bitmap filtered = applyColorFilter(baseBitmap);
					pictureBitmap = Bitmap.createScaledBitmap(filtered, viewWidth, viewHeight, false);
					allocatedBitmaps.add(pictureBitmap);
					initialBitmap.recycle();
					filtered.recycle();
					scratchCanvas = new Canvas(pictureBitmap);
					scratchLayer.eraseColor(0xFF8888FF);
				} else {

					scratchLayer.eraseColor(Color.BLACK | random.nextInt());
					scratchCanvas = new Canvas(scratchLayer);
					Bitmap initialBitmap = BitmapFactory.decodeResource(context.getResources(), GameData.puzzleImages.get(random.nextInt(GameData.puzzleImages.size())));
					baseBitmap = Bitmap.createScaledBitmap(initialBitmap, viewWidth, viewHeight, true);
					allocatedBitmaps.add(baseBitmap);
					initialBitmap.recycle();
				}

				WarpHelper.prepare( baseBitmap);

				path.reset();
				invalidate();
			} catch (Exception | OutOfMemoryError e1) {
				// the retry failed as well; keep the current state
			}
		}


	}

	/**
	 * While there is no base bitmap it loads one instead of drawing, and the invalidate in
	 * loadPicture asks for another draw. A RuntimeException other than a null pointer reloads the
	 * picture.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		try {
			if (baseBitmap == null) {

				loadPicture();
			} else {

				if (ScratchMain.pictureMode != ScratchMain.PictureMode.PICTURE_HIDE) {
					canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
					// The stroke in progress is drawn onto the filtered copy before the copy is
					// drawn, so the base shows through it right away.
					scratchCanvas.drawPath(path, strokePaint);
					canvas.drawBitmap(pictureBitmap, 0, 0, bitmapPaint);
				} else {



                    // The warp matrix also applies to the cover drawn after it. A 20x20 mesh needs
                    // 21 * 21 * 2 = 882 floats in meshVerts.
                    canvas.concat(WarpHelper.matrix() );
					canvas.drawBitmapMesh( baseBitmap, 20, 20, WarpHelper.meshVerts, 0, null, 0, null);
                    scratchCanvas.drawPath(path, strokePaint);

					canvas.drawBitmap(scratchLayer, 0, 0, bitmapPaint);

					// Replays the saved up event once at (0,0) to WarpHelper, then asks for
					// another draw.
					if (touchReleased) {
						lastEvent.setLocation(0, 0);
						WarpHelper.onTouch(lastEvent);
						touchReleased = false;
						invalidate();
					}

				}
				return;
			}
		} catch (NullPointerException e) {
			Log.d("ERRORRRRRRRRRRRR", "Null PointerException");
		} catch (RuntimeException e) {
			System.gc();
			loadPicture();
		}

	}

	/**
	 * Each size change resets the mode to hide and loads a new picture, and loadPicture replaces
	 * the cover made here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		try {

			initScratch();
			scratchLayer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			allocatedBitmaps.add(scratchLayer);
			scratchCanvas = new Canvas(scratchLayer);
			ScratchMain.pictureMode = ScratchMain.PictureMode.PICTURE_HIDE;
			loadPicture();
		} catch (NullPointerException e) {
			Log.d("ERRORRRRRRRRRRRR", "Null PointerException");
		}

	}

	/**
	 * The raw action is compared, so multi-touch pointer actions match no case and only reach
	 * WarpHelper. Returning true keeps the later move and up events coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		try {
			int action = motionEvent.getAction();

			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			// A copy of the event is kept for the replay in onDraw after ACTION_UP; the framework
			// recycles the event itself after dispatch.
			lastEvent = MotionEvent.obtain(motionEvent);
			WarpHelper.onTouch(motionEvent);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					startStroke(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					continueStroke(x, y);
					break;
				case MotionEvent.ACTION_UP:
					endStroke();
					touchReleased = true;
					break;
			}
		} catch (NullPointerException e) {
		}
		invalidate();
		return true;
	}


	public void setContext(Context c) {
		contextLocal.set(c);
	}
}
