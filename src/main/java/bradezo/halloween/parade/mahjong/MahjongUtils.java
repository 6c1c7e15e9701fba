package bradezo.halloween.parade.mahjong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Random;

import data.GameData;

import bradezo.halloween.parade.R;

public abstract class MahjongUtils {
	public static int typeCount;

	/**
     * Method which randomly shuffles an array of Images
     *
     * @param images array of ids where the shuffled images will be loaded
     */
	static void shuffle(int[] images) {
		// Each tile type appears exactly four times, so images must hold at least typeCount * 4
		// entries.
		int count = MahjongUtils.typeCount * 4;
		int imgs[] = new int[count];
		Random rand = new Random();
		int i = 0;
		for (int j = 0; j < MahjongUtils.typeCount; j++) {
			for (int k = 0; k < 4; k++) {
				imgs[i] = j;
				i++;
			}
		}
		count = MahjongUtils.typeCount * 4;
		// Picks a random remaining tile, appends it to the output, then shifts the rest left to
		// close the gap. With typeCount 2: 8 tiles, seven random picks, and the last one left is
		// copied after the loop.
		while (count > 1) {
			int k = rand.nextInt(count);
			// Always true, since nextInt(count) returns 0 to count - 1.
			if (k < count) {
				images[(MahjongUtils.typeCount * 4) - count] = imgs[k];
				for (int h = k + 1; h < count; h++) {
					imgs[h - 1] = imgs[h];
				}
				count--;
			}
		}
		// If typeCount is 0 this index is -1 and throws.
		images[(MahjongUtils.typeCount * 4) - 1] = imgs[0];
	}

	/**
     * Method which creates an AlertDialog showing an image.
     *
     * @param context     the Context
     * @param startPlay   selects the start image instead of the default one
     * @param click instructions when user clicks the button
     * @return AlertDialog
     */
	static AlertDialog buildImageDialog(Context context,
	                                    boolean startPlay,
	                                    DialogInterface.OnClickListener click) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.ok, click);
		builder.setCancelable(false);
		ImageView image = new ImageView(context);
		if (startPlay) {
			image.setImageBitmap(GameData.winBitmap);
		} else {
			image.setImageBitmap(GameData.gameOverBitmap);
		}
		builder.setView(image);
		// show() displays the dialog immediately; callers receive one that is already on screen.
		return builder.show();
	}

	/**
     * Creates a tile image.
     *
     * @return an image of the tile, 3D effect
     */
	public static Bitmap createTileBitmap(int x, int y, int shadow) {
		// The bitmap grows by the shadow size in both directions; x 40, y 50, shadow 4 gives a 44
		// by 54 image.
		int width = x + shadow;
		int height = y + shadow;
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		int x1 = width - 1;
		int y1 = height - 1;
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1f);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF9AF79C);
		// Face fill starts at the shadow offset, leaving the left strip for the 3D side.
		canvas.drawRect(shadow, 1, x1, y, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFC0C0C0);
		// left edge
		canvas.drawLine(shadow - 1, 1, shadow - 1, y, paint);
		// bottom edge
		canvas.drawLine(shadow - 1, y, width - 2, y, paint);
		canvas.drawPoint(shadow, 1, paint);
		canvas.drawPoint(shadow, y - 1, paint);
		canvas.drawPoint(width - 2, 1, paint);
		canvas.drawPoint(width - 2, y - 1, paint);
		// side shading
		paint.setColor(0xFFB0B0B0);
		// Draws shadow - 2 diagonal shading lines; with a shadow below 3 the loop does nothing.
		for (int i = 1; i < shadow - 1; i++) {
			canvas.drawLine(i, shadow - i, i, y1, paint);
			canvas.drawLine(1, y1 - i, x1 - shadow + i, y1 - i, paint);
		}
		paint.setColor(0xFF808080);
		canvas.drawLine(0, shadow, 0, y1, paint);
		canvas.drawLine(1, y1, x, y1, paint);
		// top left
		canvas.drawLine(0, shadow + 1, shadow + 1, 0, paint);
		canvas.drawLine(x, y1, x1, y, paint);
		canvas.drawLine(1, y1, shadow, y, paint);
		canvas.drawLine(shadow, 0, x1, 0, paint);
		canvas.drawLine(x1, 1, x1, y, paint);
		return image;
	}

	/**
     * Method which gets display metrics to match the screen.
     *
     * @param activity to obtain the window manager
     * @return a DisplayMetrics object
     */
	public static DisplayMetrics getDisplayMetrics(Context activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) activity.getSystemService(
				Context.WINDOW_SERVICE);
		// getDefaultDisplay metrics can exclude system bar areas, so heights may be smaller than
		// the physical screen.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
