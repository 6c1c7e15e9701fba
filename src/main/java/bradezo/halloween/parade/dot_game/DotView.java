/*
 * A connect-the-dots puzzle view. loadPuzzle scales a level image to the free screen area and
 * passes its pixels to TrailFinder. layoutPieces then walks the returned moves, placing one piece
 * every segmentLength steps, and separatePieces nudges overlapping pieces apart. onTouchEvent
 * accepts a tap only on the piece right after lastConnected, which lights that piece and plays its
 * numbered sound. onDraw draws the connecting lines, the lit and unlit pieces and an optional
 * hint, or the whole completed image once every piece is connected. The static piece bitmaps,
 * pieceCount and soundIds are filled from outside this class before loadPuzzle and the first tap
 * use them.
 */
package bradezo.halloween.parade.dot_game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import data.GameData;

import java.util.List;

import bradezo.halloween.parade.R;

import m3.Direction;
import m3.TrailFinder;
import m3.Trail;

@SuppressWarnings({ "unchecked", "deprecation" })
public class DotView extends View
{
	// Path built by TrailFinder.find; layoutPieces reads its start position and its list of moves.
	Trail trail;
	// Raw list of Direction values from the trail, so layoutPieces casts each element.
	List moves;

	// One position per piece, indexed by piece number; onDraw and pieceAt treat it as the bitmap's
	// top-left corner.
	private  Point[] points;
	
	// Level image scaled to the free area; onDraw shows it on completion and release recycles it.
	Bitmap completedImage;

	// Holds the scaled image's pixels only until they are handed to TrailFinder, then it is set
	// back to null.
	int[] pixels;

	// Trail steps between pieces, stepCount / pieceCount with integer division, e.g. 205 steps and
	// 20 pieces gives 10, so the last 5 steps are never used.
	private int segmentLength;

	
	
	// How many entries of points layoutPieces has filled; reset to 0 on every load.
	private int placedCount;
	// Index of the highest piece tapped in order, -1 when none; the puzzle counts as done when it
	// reaches placedCount - 1.
	int lastConnected;
	
	public static Bitmap[] pieceBitmaps;	
	public static Bitmap[] litPieceBitmaps;
	public static Bitmap[] hintBitmaps;
	public static int pieceCount;
	
	// Row of soundIdsByLanguage picked by selectLanguage, indexed by piece number.
	public static Integer [] soundIds;
	
	// One row per language with 20 clips each, so a piece index above 19 has no sound.
	public static Integer [][] soundIdsByLanguage =
	{
        {
            R.raw.n1_en,R.raw.n2_en,R.raw.n3_en,R.raw.n4_en,R.raw.n5_en,R.raw.n6_en,
            R.raw.n7_en,R.raw.n8_en,R.raw.n9_en,R.raw.n10_en,R.raw.n11_en,R.raw.n12_en,
            R.raw.n13_en,R.raw.n14_en,R.raw.n15_en,R.raw.n16_en,R.raw.n17_en,R.raw.n18_en,
            R.raw.n19_en,R.raw.n20_en
        },
        {
            R.raw.n1_fr,R.raw.n2_fr,R.raw.n3_fr,R.raw.n4_fr,R.raw.n5_fr,R.raw.n6_fr,
            R.raw.n7_fr,R.raw.n8_fr,R.raw.n9_fr,R.raw.n10_fr,R.raw.n11_fr,R.raw.n12_fr,
            R.raw.n13_fr,R.raw.n14_fr,R.raw.n15_fr,R.raw.n16_fr,R.raw.n17_fr,R.raw.n18_fr,
            R.raw.n19_fr,R.raw.n20_fr
        },
        {
            R.raw.n1_it, R.raw.n2_it, R.raw.n3_it, R.raw.n4_it, R.raw.n5_it, R.raw.n6_it,
            R.raw.n7_it, R.raw.n8_it, R.raw.n9_it, R.raw.n10_it, R.raw.n11_it, R.raw.n12_it,
            R.raw.n13_it, R.raw.n14_it, R.raw.n15_it, R.raw.n16_it, R.raw.n17_it, R.raw.n18_it,
            R.raw.n19_it, R.raw.n20_it
        },
        {
            R.raw.n1_es,R.raw.n2_es,R.raw.n3_es,R.raw.n4_es,R.raw.n5_es,R.raw.n6_es,
            R.raw.n7_es,R.raw.n8_es,R.raw.n9_es,R.raw.n10_es,R.raw.n11_es,R.raw.n12_es,
            R.raw.n13_es,R.raw.n14_es,R.raw.n15_es,R.raw.n16_es,R.raw.n17_es,R.raw.n18_es,
            R.raw.n19_es,R.raw.n20_es
        },
        {
            R.raw.n1_ko,R.raw.n2_ko,R.raw.n3_ko,R.raw.n4_ko,R.raw.n5_ko,R.raw.n6_ko,R.raw.n7_ko,
            R.raw.n8_ko,R.raw.n9_ko,R.raw.n10_ko,R.raw.n11_ko,R.raw.n12_ko,R.raw.n13_ko,R.raw.n14_ko,
            R.raw.n15_ko,R.raw.n16_ko,R.raw.n17_ko,R.raw.n18_ko,R.raw.n19_ko,R.raw.n20_ko
        },
        {
            R.raw.n1_ja,R.raw.n2_ja,R.raw.n3_ja,R.raw.n4_ja,R.raw.n5_ja,R.raw.n6_ja,R.raw.n7_ja,
            R.raw.n8_ja,R.raw.n9_ja,R.raw.n10_ja,R.raw.n11_ja,R.raw.n12_ja,R.raw.n13_ja,R.raw.n14_ja,
            R.raw.n15_ja,R.raw.n16_ja,R.raw.n17_ja,R.raw.n18_ja,R.raw.n19_ja,R.raw.n20_ja
        },
        {
            R.raw.n1_ru,R.raw.n2_ru,R.raw.n3_ru,R.raw.n4_ru,R.raw.n5_ru,R.raw.n6_ru,R.raw.n7_ru,
            R.raw.n8_ru,R.raw.n9_ru,R.raw.n10_ru,R.raw.n11_ru,R.raw.n12_ru,R.raw.n13_ru,
            R.raw.n14_ru,R.raw.n15_ru,R.raw.n16_ru,R.raw.n17_ru,R.raw.n18_ru,R.raw.n19_ru,
            R.raw.n20_ru
        },
        {
            R.raw.n1_de,R.raw.n2_de,R.raw.n3_de,R.raw.n4_de,R.raw.n5_de,R.raw.n6_de,R.raw.n7_de,
            R.raw.n8_de,R.raw.n9_de,R.raw.n10_de,R.raw.n11_de,R.raw.n12_de,R.raw.n13_de,R.raw.n14_de,
            R.raw.n15_de,R.raw.n16_de,R.raw.n17_de,R.raw.n18_de,R.raw.n19_de,R.raw.n20_de
        },
        {
            R.raw.n1_nl, R.raw.n2_nl, R.raw.n3_nl, R.raw.n4_nl, R.raw.n5_nl, R.raw.n6_nl,
            R.raw.n7_nl, R.raw.n8_nl, R.raw.n9_nl, R.raw.n10_nl, R.raw.n11_nl, R.raw.n12_nl,
            R.raw.n13_nl, R.raw.n14_nl, R.raw.n15_nl, R.raw.n16_nl, R.raw.n17_nl, R.raw.n18_nl,
            R.raw.n19_nl, R.raw.n20_nl
        },
        {
            R.raw.n1_fi,R.raw.n2_fi,R.raw.n3_fi,R.raw.n4_fi,R.raw.n5_fi,R.raw.n6_fi,R.raw.n7_fi,
            R.raw.n8_fi,R.raw.n9_fi,R.raw.n10_fi,R.raw.n11_fi,R.raw.n12_fi,R.raw.n13_fi,R.raw.n14_fi,
            R.raw.n15_fi,R.raw.n16_fi,R.raw.n17_fi,R.raw.n18_fi,R.raw.n19_fi,R.raw.n20_fi
        },
        {
            R.raw.n1_no, R.raw.n2_no, R.raw.n3_no, R.raw.n4_no, R.raw.n5_no, R.raw.n6_no,
            R.raw.n7_no, R.raw.n8_no, R.raw.n9_no, R.raw.n10_no, R.raw.n11_no, R.raw.n12_no,
            R.raw.n13_no, R.raw.n14_no, R.raw.n15_no, R.raw.n16_no, R.raw.n17_no, R.raw.n18_no,
            R.raw.n19_no, R.raw.n20_no
        },
        {
            R.raw.n1_sv, R.raw.n2_sv, R.raw.n3_sv, R.raw.n4_sv, R.raw.n5_sv, R.raw.n6_sv,
            R.raw.n7_sv, R.raw.n8_sv, R.raw.n9_sv, R.raw.n10_sv, R.raw.n11_sv, R.raw.n12_sv,
            R.raw.n13_sv, R.raw.n14_sv, R.raw.n15_sv, R.raw.n16_sv, R.raw.n17_sv, R.raw.n18_sv,
            R.raw.n19_sv, R.raw.n20_sv
        },
        {
            R.raw.n1_da, R.raw.n2_da, R.raw.n3_da, R.raw.n4_da, R.raw.n5_da, R.raw.n6_da,
            R.raw.n7_da, R.raw.n8_da, R.raw.n9_da, R.raw.n10_da, R.raw.n11_da, R.raw.n12_da,
            R.raw.n13_da, R.raw.n14_da, R.raw.n15_da, R.raw.n16_da, R.raw.n17_da, R.raw.n18_da,
            R.raw.n19_da, R.raw.n20_da
        },
        {
            R.raw.n1_pt, R.raw.n2_pt, R.raw.n3_pt, R.raw.n4_pt, R.raw.n5_pt, R.raw.n6_pt,
            R.raw.n7_pt, R.raw.n8_pt, R.raw.n9_pt, R.raw.n10_pt, R.raw.n11_pt, R.raw.n12_pt,
            R.raw.n13_pt, R.raw.n14_pt, R.raw.n15_pt, R.raw.n16_pt, R.raw.n17_pt, R.raw.n18_pt,
            R.raw.n19_pt, R.raw.n20_pt
        },
        {
            R.raw.n1_hi, R.raw.n2_hi, R.raw.n3_hi, R.raw.n4_hi, R.raw.n5_hi, R.raw.n6_hi,
            R.raw.n7_hi, R.raw.n8_hi, R.raw.n9_hi, R.raw.n10_hi, R.raw.n11_hi, R.raw.n12_hi,
            R.raw.n13_hi, R.raw.n14_hi, R.raw.n15_hi, R.raw.n16_hi, R.raw.n17_hi, R.raw.n18_hi,
            R.raw.n19_hi, R.raw.n20_hi
        },
        {
            R.raw.n1_zh, R.raw.n2_zh, R.raw.n3_zh, R.raw.n4_zh, R.raw.n5_zh, R.raw.n6_zh,
            R.raw.n7_zh, R.raw.n8_zh, R.raw.n9_zh, R.raw.n10_zh, R.raw.n11_zh, R.raw.n12_zh,
            R.raw.n13_zh, R.raw.n14_zh, R.raw.n15_zh, R.raw.n16_zh, R.raw.n17_zh, R.raw.n18_zh,
            R.raw.n19_zh, R.raw.n20_zh
        },
        {
            R.raw.n1_tzs, R.raw.n2_tzs, R.raw.n3_tzs, R.raw.n4_tzs, R.raw.n5_tzs, R.raw.n6_tzs,
            R.raw.n7_tzs, R.raw.n8_tzs, R.raw.n9_tzs, R.raw.n10_tzs, R.raw.n11_tzs, R.raw.n12_tzs,
            R.raw.n13_tzs, R.raw.n14_tzs, R.raw.n15_tzs, R.raw.n16_tzs, R.raw.n17_tzs, R.raw.n18_tzs,
            R.raw.n19_tzs, R.raw.n20_tzs
        },
        {
            R.raw.n1_pl, R.raw.n2_pl, R.raw.n3_pl, R.raw.n4_pl, R.raw.n5_pl, R.raw.n6_pl,
            R.raw.n7_pl, R.raw.n8_pl, R.raw.n9_pl, R.raw.n10_pl, R.raw.n11_pl, R.raw.n12_pl,
            R.raw.n13_pl, R.raw.n14_pl, R.raw.n15_pl, R.raw.n16_pl, R.raw.n17_pl, R.raw.n18_pl,
            R.raw.n19_pl, R.raw.n20_pl
        },
        {
            R.raw.n1_ar,R.raw.n2_ar,R.raw.n3_ar,R.raw.n4_ar,R.raw.n5_ar,R.raw.n6_ar,R.raw.n7_ar,
            R.raw.n8_ar,R.raw.n9_ar,R.raw.n10_ar,R.raw.n11_ar,R.raw.n12_ar,R.raw.n13_ar,R.raw.n14_ar,
            R.raw.n15_ar,R.raw.n16_ar,R.raw.n17_ar,R.raw.n18_ar,R.raw.n19_ar,R.raw.n20_ar
        },
        {
            R.raw.n1_tr, R.raw.n2_tr, R.raw.n3_tr, R.raw.n4_tr, R.raw.n5_tr, R.raw.n6_tr,
            R.raw.n7_tr, R.raw.n8_tr, R.raw.n9_tr, R.raw.n10_tr, R.raw.n11_tr, R.raw.n12_tr,
            R.raw.n13_tr, R.raw.n14_tr, R.raw.n15_tr, R.raw.n16_tr, R.raw.n17_tr, R.raw.n18_tr,
            R.raw.n19_tr, R.raw.n20_tr
        },
        {
            R.raw.n1_bg, R.raw.n2_bg, R.raw.n3_bg, R.raw.n4_bg, R.raw.n5_bg, R.raw.n6_bg,
            R.raw.n7_bg, R.raw.n8_bg, R.raw.n9_bg, R.raw.n10_bg, R.raw.n11_bg, R.raw.n12_bg,
            R.raw.n13_bg, R.raw.n14_bg, R.raw.n15_bg, R.raw.n16_bg, R.raw.n17_bg, R.raw.n18_bg,
            R.raw.n19_bg, R.raw.n20_bg
        },
        {
            R.raw.n1_cz, R.raw.n2_cz, R.raw.n3_cz, R.raw.n4_cz, R.raw.n5_cz, R.raw.n6_cz,
            R.raw.n7_cz, R.raw.n8_cz, R.raw.n9_cz, R.raw.n10_cz, R.raw.n11_cz, R.raw.n12_cz,
            R.raw.n13_cz, R.raw.n14_cz, R.raw.n15_cz, R.raw.n16_cz, R.raw.n17_cz, R.raw.n18_cz,
            R.raw.n19_cz, R.raw.n20_cz
        },
        {
            R.raw.n1_he, R.raw.n2_he, R.raw.n3_he, R.raw.n4_he, R.raw.n5_he, R.raw.n6_he,
            R.raw.n7_he, R.raw.n8_he, R.raw.n9_he, R.raw.n10_he, R.raw.n11_he, R.raw.n12_he,
            R.raw.n13_he, R.raw.n14_he, R.raw.n15_he, R.raw.n16_he, R.raw.n17_he, R.raw.n18_he,
            R.raw.n19_he, R.raw.n20_he
        },
        {
            R.raw.n1_hu, R.raw.n2_hu, R.raw.n3_hu, R.raw.n4_hu, R.raw.n5_hu, R.raw.n6_hu,
            R.raw.n7_hu, R.raw.n8_hu, R.raw.n9_hu, R.raw.n10_hu, R.raw.n11_hu, R.raw.n12_hu,
            R.raw.n13_hu, R.raw.n14_hu, R.raw.n15_hu, R.raw.n16_hu, R.raw.n17_hu, R.raw.n18_hu,
            R.raw.n19_hu, R.raw.n20_hu
        }


    };
	
	// Stored per thread, so onTouchEvent only sees a context that was set on the thread delivering
	// touches.
	private static final ThreadLocal contextHolder = new ThreadLocal();
	
	// Contact codes returned by contactCode; movePiece maps each non-zero code to one diagonal
	// shift.
	final int codeNone      = 0;
	final int codeDownLeft  = 1;
	final int codeUpLeft    = 2;
	final int codeDownRight = 4;
	final int codeUpRight   = 8;

	// At most one player is kept; it is released before a new clip and in release.
	MediaPlayer player;
	
	// Focusable in touch mode so taps reach the view; the context is stored for creating sound
	// players later.
	public DotView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setContext(context);
	}

	// Hit-tests only the next expected piece, not all pieces, using a box grown by 5 px on each
	// side; the width is used for both axes. Example: point (100,200), width 40 accepts x 95..144
	// and y 195..244. It returns -1 once every piece is connected, and also when points is still
	// null, through the caught exception.
	private int pieceAt(int x, int y)
	{ try {
		int next = lastConnected +1;
		if (next < pieceCount)
		{
			if (x < points[next].x-5) { return -1; }
			if (x >= points[next].x + pieceBitmaps[next].getWidth()+5) { return -1; }
			if (y < points[next].y-5) { return -1; }
			if (y >= points[next].y+pieceBitmaps[next].getWidth()+5) { return -1; }
			return next;
		}
	}
	catch (NullPointerException e)
	{
		
	}

		return -1;
	}
	
	
	// An index outside the table throws ArrayIndexOutOfBoundsException.
	public static void selectLanguage(int index)
	{
		soundIds = soundIdsByLanguage[index];
	}
	
	
	// Replays the trail one pixel per move from its start, recording a piece position after every
	// segmentLength moves; a negative start y is made positive first. The loop runs for
	// TrailFinder.stepCount moves, so the move list must have at least that many entries.
	public void layoutPieces(int viewWidth, int viewHeight)
	{
		// now lay out the pieces
		
		int x = trail.startX();
		int y = trail.startY();
		if (y < 0) { y *= -1; }

		moves = trail.moves();
		
		int moveIndex = 0;
		

		for (int i=0; i<TrailFinder.stepCount; i++)
		{
			Direction move = (Direction) moves.get(i);
			switch (move)
			{
			case E : { x++;          break; }
			case W : { x--;          break; }
			case N : { y--;          break; }
			case S : { y++;          break; }
			case NE: { x++; y--;     break; }
			case NW: { x--; y--;     break; }
			case SE: { x++; y++;     break; }
			case SW: { x--; y++;     break; }
			}
			moveIndex++;
			// With segmentLength 10, pieces land after moves 10, 20, 30 and so on; when
			// segmentLength is positive the last piece is placed inside the loop.
			if (moveIndex == segmentLength)
			{
				Point centrePoint = new Point();
				points[placedCount] = centrePoint;
				// keep the piece inside the view without moving the trail position itself
				int pointX = x;
				int pointY = y;
				// Keeps half a piece clear of each edge. With bitmapHeight 40, x = 5 becomes 20,
				// and x = viewWidth - 10 becomes x - 20. The x axis uses bitmapHeight and the y
				// axis uses bitmapWidth.
				if (x - DotMain.bitmapHeight/2 < 0)
				{
					pointX = DotMain.bitmapHeight/2;
				}
				else
				{
					if ((x + DotMain.bitmapHeight/2) > viewWidth)
					{
						pointX = x - DotMain.bitmapHeight/2;
					}
				}
				if (y - DotMain.bitmapWidth/2 < 0)
				{
					pointY = DotMain.bitmapWidth/2;
				}
				else
				{
					if ((y + DotMain.bitmapWidth/2) > viewHeight)
					{
						pointY = y - DotMain.bitmapWidth/2;
					}
				}
				centrePoint.set(pointX, pointY);
				placedCount++;
				// Overlap removal runs only after all pieces exist, because it compares every
				// pair.
				if (placedCount == pieceCount)
				{
					separatePieces(viewWidth, viewHeight);
					break;
				}
				moveIndex = 0;
			}
		}

	}
	
	// Builds a level: scales the category image to the free area, finds a trail over its pixels,
	// and lays the pieces along it. On any exception or out-of-memory error it runs gc and tries
	// the same steps once more, which gives a failed large allocation a second chance.
	public void loadPuzzle(View theView)
	{
		if (theView != null)
		{
			int availableHeight;
			
			try
			{
				ViewGroup.LayoutParams lp = theView.getLayoutParams();
			
				// The free height is the screen height, minus the other view's layout height,
				// minus DotMain.adHeight, minus two piece heights.
				availableHeight = (DotMain.displayMetrics.heightPixels)
				         - lp.height
				         - DotMain.adHeight
				         - (DotMain.bitmapWidth*2) ;

				int theWidth  = DotMain.displayMetrics.widthPixels;
				int theHeight = availableHeight;
				
				// The frame is picked by the current profile and DotMain.levelIndex, then
				// stretched to the full width and the computed height.
				completedImage = Bitmap.createScaledBitmap
				(BitmapFactory.decodeResource(this.getResources(), GameData.characterFrames.get(GameData.currentProfile).get(DotMain.levelIndex)),
				         theWidth, theHeight, true);

				
				placedCount	= 0;
			
				// read the pixels of the scaled image
				pixels = new int[theWidth*theHeight];
				// Stride equals theWidth, so the array holds rows back to back with no padding.
				completedImage.getPixels(pixels, 0, theWidth, 0, 0, theWidth, theHeight);
				points = new Point[pieceCount];
				TrailFinder  finder = new TrailFinder(theWidth, theHeight, pixels);
				// After this line the pixel array is referenced only by the finder.
				pixels = null;
				trail= finder.find();
				segmentLength = TrailFinder.stepCount / pieceCount;
			
				layoutPieces(theWidth, theHeight);
			
				// Set after layout so no piece counts as connected and onDraw does not treat the
				// new level as complete.
				lastConnected = -1;
				
			}
			catch (Exception | OutOfMemoryError e)
			{
				try
				{
				
				System.gc();
				
				ViewGroup.LayoutParams lp = theView.getLayoutParams();
				
				availableHeight = (DotMain.displayMetrics.heightPixels)
				         - lp.height
				         - DotMain.adHeight
				         - (DotMain.bitmapWidth*2) ;

				int theWidth  = DotMain.displayMetrics.widthPixels;
				int theHeight = availableHeight;
				
				completedImage = Bitmap.createScaledBitmap
				(BitmapFactory.decodeResource(this.getResources(), GameData.characterFrames.get(GameData.currentProfile).get(DotMain.levelIndex)),
				         theWidth, theHeight, true);

				
				placedCount	= 0;
			
				// read the pixels of the scaled image
				pixels = new int[theWidth*theHeight];
				completedImage.getPixels(pixels, 0, theWidth, 0, 0, theWidth, theHeight);
				points = new Point[pieceCount];
				TrailFinder  finder = new TrailFinder(theWidth, theHeight, pixels);
				pixels = null;
				trail= finder.find();
				segmentLength = TrailFinder.stepCount / pieceCount;
			
				layoutPieces(theWidth, theHeight);
			
				lastConnected = -1;
				}
				catch (Exception e2)
				{
					// If the second attempt also fails, the failure is only printed, and any
					// fields set before the failing step keep their new values.
					e2.printStackTrace();
				}
				
				
			}
		}
		
		
		
	}	
	
	public void setContext(Context c)
	{
		contextHolder.set(c);
	}
			
	// For every ordered pair it shifts piece `to` away from piece `from` up to 10 times, stopping
	// early once contactCode reports no contact. This is a single pass, so a shift that creates
	// contact with a pair already checked is not revisited.
	void separatePieces(int theWidth, int theHeight)
	{
		for (int from=0; from<placedCount; from++)
		{
			for (int to=0; to<placedCount; to++)
			{
				if (from == to) { continue; }
				int attempts = 0;
				do
				{
					int contact = contactCode(from, to);
					if (contact == codeNone)
					{
						break;
					}
					movePiece(to, contact, theWidth, theHeight);
					attempts++;
				}
				while (attempts < 10);
			}
		}
	}
	
	// Negative coordinates go to 0, and a coordinate past the edge goes to the edge minus
	// bitmapHeight, e.g. width 480 and x 500 give 440. A value exactly at the edge is left as it
	// is.
	void clampPoint(int index, int theWidth, int theHeight)
	{
		Point point = points[index];
		if (point.x < 0) { point.x = 0; }
		if (point.x > theWidth)  { point.x = theWidth-DotMain.bitmapHeight; }
		if (point.y < 0) { point.y = 0; }
		if (point.y > theHeight) { point.y = theHeight-DotMain.bitmapHeight; }
	}
	
	// completedImage is recycled without a null check, so this only works after a load that
	// created the image.
	public void release()
	{
		if (player != null) {player.release(); }
		pixels = null;
		points = null;
		completedImage.recycle();
		completedImage = null;
		trail= null;
	}
	
	// Shifts the piece one bitmapHeight on each axis in the direction the code names, then clamps
	// it; codeNone moves nothing but still clamps.
	void movePiece(int pointIndex, int contactCode, int theWidth, int theHeight)
	{
		switch (contactCode)
		{
		
		case codeDownLeft:
		{
			points[pointIndex].x -= DotMain.bitmapHeight;
			points[pointIndex].y += DotMain.bitmapHeight;
			break;
		}
		case codeUpLeft:
		{
			points[pointIndex].x -= DotMain.bitmapHeight;
			points[pointIndex].y -= DotMain.bitmapHeight;
			break;
		}
		case codeDownRight:
		{
			points[pointIndex].x += DotMain.bitmapHeight;
			points[pointIndex].y += DotMain.bitmapHeight;
			break;
		}
		case codeUpRight:
		{
			points[pointIndex].x += DotMain.bitmapHeight;
			points[pointIndex].y -= DotMain.bitmapHeight;
			break;
		}


		}
		
		clampPoint(pointIndex, theWidth, theHeight);	

	}
	
	// to stop pieces from coinciding
	
	int contactCode(int reference, int moving)
	{
		// Check downRight and upRight corner contact with reference piece
		// If yes, return the relevant code
		
		// Check downLeft and upleft corner contact with reference piece
		// If yes, return the relevant code
		
		Point movingPoint = points[moving];
		Point referencePoint = points[reference];
		
		// First branch: the moving piece's left edge lies within the reference's span; its top
		// inside gives codeDownRight, and if not, its bottom inside gives codeUpRight. Example
		// with bitmapHeight 40: reference (100,100) and moving (120,130) give codeDownRight, which
		// moves it to (160,170), where no contact remains.
		if ((movingPoint.x >= referencePoint.x) && (movingPoint.x <= referencePoint.x+DotMain.bitmapHeight))
		{
			if ((movingPoint.y >= referencePoint.y) && (movingPoint.y <= referencePoint.y+DotMain.bitmapHeight))
			{
				return codeDownRight;
			}
			if (((movingPoint.y+DotMain.bitmapHeight) >= referencePoint.y) && ((movingPoint.y+DotMain.bitmapHeight) <= referencePoint.y+DotMain.bitmapHeight) )
			{
				return codeUpRight;
			}
		}
		else
		{
			// Otherwise the moving piece's right edge is tested against the span, giving the
			// left-hand codes with the same top-then-bottom order.
			if (((movingPoint.x+DotMain.bitmapHeight) >= referencePoint.x) && ((movingPoint.x+DotMain.bitmapHeight) <= referencePoint.x+DotMain.bitmapHeight))
			{
				if ((movingPoint.y >= referencePoint.y) && (movingPoint.y <= referencePoint.y+DotMain.bitmapHeight))
				{
					return codeDownLeft;
				}
				if (((movingPoint.y+DotMain.bitmapHeight) >= referencePoint.y) && ((movingPoint.y+DotMain.bitmapHeight) <= referencePoint.y+DotMain.bitmapHeight) )
				{
					return codeUpLeft;
				}
			}
		}
		
		return codeNone;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{	try {
		canvas.drawColor(0xFF74A1CF);
	
	
		// Before any load lastConnected is 0 and placedCount is 0, so this test only passes after
		// loading, when the last piece is tapped.
		if (lastConnected == placedCount-1)
		{
			// a puzzle is completed.
			canvas.drawBitmap( completedImage, 0, 0, null);
			return;
		}

		if (points == null) { return; }
		
		// Draws a line from piece i-1 to piece i for each connected pair, offset by half of piece
		// i's width to reach the centre.
		for (int i=1; i<=lastConnected; i++)
		{
			int pOffset = pieceBitmaps[i].getWidth() / 2;
			int thisPointX = points[i-1].x + pOffset;
			int thisPointY = points[i-1].y + pOffset;
			int otherPointX = points[i].x + pOffset;
			int otherPointY = points[i].y + pOffset;
			canvas.drawLine(thisPointX, thisPointY, otherPointX, otherPointY, DotMain.linePaint);
			
		}

	
		for (int i=0; i<placedCount; i++)
		{
			// Pulls a piece that overhangs the right side of the screen back inside by changing
			// its stored position, so the change lasts for later frames and taps.
			if (pieceBitmaps[i].getWidth()+points[i].x > DotMain.displayMetrics.widthPixels)
			{
				points[i].x = DotMain.displayMetrics.widthPixels - pieceBitmaps[i].getWidth();
			}

			if (i <= lastConnected)
			{

				canvas.drawBitmap(litPieceBitmaps[i], points[i].x, points[i].y, null);
			}
			else
			{
				canvas.drawBitmap(pieceBitmaps[i], points[i].x, points[i].y, null);
			}
				
		}

		// lastConnected + 1 is a valid index here because the completed case already returned.
		if (DotMain.tickPending)
		{
			canvas.drawBitmap(hintBitmaps[lastConnected+1], points[lastConnected+1].x, points[lastConnected+1].y, null);
		}
	}
	catch(Exception e)
	{
		
	}



	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int action = event.getAction();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		// Only a finger lift is acted on; other actions just trigger a redraw.
		if (action == MotionEvent.ACTION_UP)
		{
			int hit = pieceAt(eventX, eventY);
			if (hit != -1)
			{
				// pieceAt only ever returns lastConnected + 1, so any hit connects the next piece
				// in order.
				if ((hit-1) == lastConnected)
				{
					
					lastConnected = hit;
					DotMain.skipFirstTick = true;
					DotMain.tickPending = false;
					if (GameData.effectOn)
					{
						if (player != null) {player.release(); }
						// The clip comes from soundIds at the newly connected index; create can
						// return null, which is checked before start.
						player = MediaPlayer.create((Context)contextHolder.get(), soundIds[lastConnected]);
						if (player != null) {player.start();}
					}
				}
			}
		}
		// Every event is consumed and causes a redraw, so the view keeps receiving the gesture
		// through to its ACTION_UP.
		invalidate();
		return true;
	}


}
