/*
 * Runs the dot puzzle screen. onCreate reads the saved language and difficulty, starts a
 * half-second redraw timer, builds three scaled bitmap sets in DotView's static arrays, then binds
 * the button row and loads the first puzzle. The prev and next buttons move the static levelIndex,
 * and the settings button sets DotView.pieceCount through a dialog. Each of these changes goes
 * through updateLevel, which reloads the puzzle and shows an ad. Static state is shared with
 * DotView, so onDestroy recycles and nulls the bitmaps, and onPause and onResume stop and restart
 * the timer.
 */
package bradezo.halloween.parade.dot_game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import data.GameData;

import java.util.Random;

import bradezo.halloween.parade.R;

import util.AdHelper;
import util.ScreenUtil;
import util.RepeatTimer;

public class DotMain extends Activity
{
	View nextButton;
	View prevButton;
	View levelButton;
	View languageButton;
    /**
     * Keeps a second language dialog from being stacked on the first; it is cleared when an item
     * is picked or the dialog is cancelled.
     */
    boolean languageDialogOpen = false;
    /**
     * Zero-based index of the current puzzle, static so other code can read it; reset to 0 in
     * onCreate and moved by the prev and next buttons.
     */
    public static int levelIndex;
    public static int adHeight;
	int languageIndex;
	
	// For drawing the lines
	public static Paint linePaint;
	public static int bitmapWidth, bitmapHeight;
	/**
	 * Makes the timer's first tick do nothing except clear this flag.
	 */
	public static boolean skipFirstTick = true;
	/**
	 * Handshake with the drawing side: a tick invalidates the view only while this is false, and
	 * it sets the flag back to true; this class never sets it false, so each further timer redraw
	 * needs it cleared elsewhere.
	 */
	public static boolean tickPending = true;
	RepeatTimer ticker;
	static Random random;
	static DisplayMetrics displayMetrics;
	Configuration configuration;
	DotView dotView;

	private void setupContent()
	{
		setContentView(R.layout.game_dot_admob_noad);
		// The layout has no ad view, so no height is reserved for one.
		adHeight = 0;
	}

	 private void redrawPuzzle()
	 {
		try
		{
			if (dotView != null)
				dotView.loadPuzzle(nextButton);
		}
		catch (OutOfMemoryError e)
		{
			// On an out-of-memory failure, collects once and retries the load; a second failure is
			// swallowed.
			try
			{
				System.gc();
				dotView.loadPuzzle(nextButton);
			    		        			
			}
			catch (OutOfMemoryError e2)
			{
				
			}
		}
	}

	private void showDifficultyDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.difficulty_title)
				.setItems(R.array.difficulty, (dialog, item) -> {
					// Maps the dialog row to a piece count, e.g. row 1 gives 15 pieces; the row
					// index itself is saved as "Level", which onCreate maps the same way.
					switch (item)
					{
					case 0:
						DotView.pieceCount = 10;
						break;
						
					case 1:
						DotView.pieceCount = 15;
						break;
						
					case 2:
						DotView.pieceCount = 20;
						break;
					}
					
					GameData.editor.putInt("Level", item);
					GameData.editor.commit();
					
					updateLevel();

					if (dotView != null)
						dotView.invalidate();
				}
			).show();
	}

	private void bindViews()
	{
		setupContent();

		dotView = findViewById(R.id.puzzle);
		prevButton = findViewById(R.id.prev);
		nextButton = findViewById(R.id.next);
		levelButton = findViewById(R.id.level);
		languageButton = findViewById(R.id.language);

	    // Each button becomes a square one eighth of the screen width, e.g. 135 px on a 1080 px
	    // wide screen; displayMetrics must already be set, which onCreate does before calling
	    // here.
	    ViewGroup.LayoutParams lp = prevButton.getLayoutParams();
	    lp.width = displayMetrics.widthPixels / 8;
	    lp.height = displayMetrics.widthPixels / 8;

	    lp = nextButton.getLayoutParams();
	    lp.width = displayMetrics.widthPixels / 8;
	    lp.height = displayMetrics.widthPixels / 8;

	    lp = levelButton.getLayoutParams();
	    lp.width = displayMetrics.widthPixels / 8;
	    lp.height = displayMetrics.widthPixels / 8;

	    lp = languageButton.getLayoutParams();
	    lp.width = displayMetrics.widthPixels / 8;
	    lp.height = displayMetrics.widthPixels / 8;
	    
		if (prevButton != null)
			prevButton.setBackgroundResource(R.drawable.prev);
					
		if (nextButton != null)
			nextButton.setBackgroundResource(R.drawable.next);
					

		if (levelButton != null)
			levelButton.setBackgroundResource(R.drawable.setting);

		if (languageButton != null)
			languageButton.setBackgroundResource(R.drawable.language);
 
		prevButton.setOnClickListener(v -> 
		{ 
			// At index 0 the click does nothing, so the first puzzle is the lower bound.
			int previous = levelIndex - 1;
			
			if (previous >= 0)
			{ 
				levelIndex = previous;
				updateLevel(); 
				if (dotView != null)
						dotView.invalidate();
			} 
		});
			
		levelButton.setOnClickListener(v -> showDifficultyDialog());
		languageButton.setOnClickListener(v -> showLanguageDialog());
			
		nextButton.setOnClickListener(v ->
		{
			try
			{
				// The upper bound is the frame count for the current profile, so the last
				// reachable index is size - 1; a missing list is caught and only logged.
				if (levelIndex + 1 < GameData.characterFrames.get(GameData.currentProfile).size())
				{
					levelIndex++; 
					updateLevel(); 
					if (dotView != null)
						dotView.invalidate();
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		});
	}

    void showLanguageDialog()
    {
	    if (!languageDialogOpen)
	    {
		    languageDialogOpen = true;
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setItems(R.array.language, (dialog, item) ->
	    	    {
	            	DotView.selectLanguage(item);

	        		GameData.editor.putInt("Language", item);
	        		GameData.editor.commit();
            
	        		languageDialogOpen = false;
	    	    });
            builder.setOnCancelListener(dialog -> languageDialogOpen = false);
	        builder.show();
	    }
    }
    
	public void updateLevel()
	{
		// Prepare to do the new level
		redrawPuzzle();
		// Every level or difficulty change passes through here, so each one reloads the puzzle and
		// then asks AdHelper to show an ad.
		AdHelper.showAd(this);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			random = new Random();
			configuration = getResources().getConfiguration();
			System.gc();

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			
    		languageIndex = GameData.preferences.getInt("Language", 0);
    		DotView.selectLanguage(languageIndex);

    		// With no saved difficulty, the default row 2 gives 20 pieces; a saved value outside 0
    		// to 2 leaves pieceCount unchanged.
    		switch (GameData.preferences.getInt("Level", 2))
			{
			case 0:
				DotView.pieceCount = 10;
				break;
				
			case 1:
				DotView.pieceCount = 15;
				break;
				
			case 2:
				DotView.pieceCount = 20;
				break;
			}

			levelIndex = 0;

			// Fires every 500 ms; any exception thrown by a tick is swallowed.
			ticker = new RepeatTimer(500, () -> {
				try
				{
					if (skipFirstTick)
					{
						skipFirstTick = false;
					}
					else if (!tickPending)
					{
						tickPending = true;
						dotView.invalidate();
					}
				}
				catch (Exception e)
				{ }
			});

			ticker.postDelayed(500);
			ticker.start();

			linePaint = new Paint();
			linePaint.setColor(Color.BLUE);
			linePaint.setStrokeWidth(7);

            DotView.pieceBitmaps = new Bitmap[GameData.pieceImageIds.size()];
            DotView.litPieceBitmaps = new Bitmap[GameData.pieceImageIds.size()];
            DotView.hintBitmaps = new Bitmap[GameData.pieceImageIds.size()];

            displayMetrics = ScreenUtil.getDisplayMetrics(getWindowManager());
            // Pieces are square at one eighteenth of the screen height, e.g. 106 px on a 1920 px
            // tall screen.
            bitmapWidth = bitmapHeight = displayMetrics.heightPixels / 18;

            // greenFrames and redFrames are read at the same index, so both must be at least as
            // long as pieceImageIds; each decoded resource is scaled to the piece size.
            for (int i = 0; i < GameData.pieceImageIds.size(); i++)
	        {
		        DotView.pieceBitmaps[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.pieceImageIds.get(i)), bitmapWidth, bitmapHeight, true);
		        DotView.litPieceBitmaps[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.greenFrames.get(i)), bitmapWidth, bitmapHeight, true);
		        DotView.hintBitmaps[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.redFrames.get(i)), bitmapWidth, bitmapHeight, true);
	        }

			// Runs after displayMetrics is set, because bindViews sizes the buttons from it.
			bindViews();
			
			redrawPuzzle();	    
		}
		catch (NullPointerException | OutOfMemoryError e)
		{
			// Resource not found or out of memory
			
            setResult(RESULT_OK);
            finish();
		}
	}
	
	@Override public void onDestroy()
	{
		// An ad is also shown when leaving the screen.
		AdHelper.showAd(this);
        setResult(RESULT_OK);
		
		prevButton = null;
		nextButton = null;
		levelButton = null;
		languageButton = null;
        super.onDestroy();
        
        try
        {
            linePaint = null;
            
	        // Recycles each scaled bitmap built in onCreate and drops the static arrays. If
	        // onCreate failed before building them, the null access is caught and the rest of this
	        // cleanup is skipped.
	        for (int i = 0; i < GameData.pieceImageIds.size(); i++)
	        {
	        	DotView.pieceBitmaps[i].recycle();
	        	DotView.pieceBitmaps[i] = null;
	        	DotView.litPieceBitmaps[i].recycle();
	        	DotView.litPieceBitmaps[i] = null;
	        	DotView.hintBitmaps[i].recycle();
	        	DotView.hintBitmaps[i] = null;
	        }

	        DotView.pieceBitmaps = null;
	        DotView.litPieceBitmaps = null;
	        DotView.hintBitmaps = null;
	        
	        dotView.release();
	        dotView = null;

	        System.gc();
        }
        catch (NullPointerException npe)
        { }
	}

	@Override public void onPause()
	{
		// Stopping the timer while paused keeps ticks from invalidating a hidden view; onResume
		// starts it again.
		if (ticker != null)
			ticker.stop();
	    super.onPause();
	}

	@Override public void onResume()
	{
	    super.onResume();
        if (ticker != null)
            ticker.start();
	}
}
