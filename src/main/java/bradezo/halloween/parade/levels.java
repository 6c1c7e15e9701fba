/*
 * Shows a grid of level icons for one game, chosen by the "Game" intent extra as an ordinal of
 * Start.GameType. The adapter takes the level count from that game's level table and the highest
 * open index from its per-profile progress array. Each open cell gets its own copy of the unlock
 * icon with the level number drawn on it, and each locked cell shows the shared lock icon. Tapping
 * an open cell writes the position into the game's static level field and starts its activity. The
 * numbered copies stay in recycledBitmaps until onDestroy recycles them, and the static
 * needsRefresh flag asks onResume to rebind the grid.
 */
package bradezo.halloween.parade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import data.GameData;

import java.util.LinkedList;

import bradezo.halloween.parade.halloween_attack.HalloweenAttackMain;
import bradezo.halloween.parade.mahjong.BoardLayout;
import bradezo.halloween.parade.mahjong.MahjongMain;
import bradezo.halloween.parade.match.MatchMain;
import bradezo.halloween.parade.memory.MemoryMain;
import bradezo.halloween.parade.puzzle.PuzzleMain;
import bradezo.halloween.parade.puzzle8.Puzzle8Main;
import bradezo.halloween.parade.repeat.RepeatMain;
import bradezo.halloween.parade.rotate.RotateMain;
import bradezo.halloween.parade.rotate_puzzle.RotatePuzzleMain;
import bradezo.halloween.parade.shape.ShapeMain;
import bradezo.halloween.parade.sokoban.SokobanMain;

import a5.LevelData;

import util.ScreenUtil;

public class levels extends Activity
{
	/**
	 * Both icons are scaled once in onCreate to a quarter of the screen width. The unlock icon is
	 * only copied and never drawn on directly, while the lock icon is shared by every locked cell.
	 */
	private Bitmap unlockBitmap;
	private Bitmap lockBitmap;
	/**
	 * The cell view last built or reused by getView; each call overwrites it.
	 */
	private ImageView currentImage;

	private LevelAdapter adapter;
	private GridView gridView;
	/**
	 * Set when a level starts launching so that further taps are ignored; cleared again in
	 * onResume when this screen returns.
	 */
	private boolean launching;
	
	private Start.GameType gameType;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        setContentView(R.layout.choose_book);
        // The launching intent must carry a valid Game ordinal; the -1 default has no matching
        // constant, so the array lookup throws.
        gameType = Start.GameType.values()[this.getIntent().getIntExtra("Game", -1)];
        launching = false;

        gridView = findViewById(R.id.gridview);
        adapter = new LevelAdapter(this);
        gridView.setAdapter(adapter);
        final Context thisAct = this;
        
        gridView.setOnItemClickListener((parent, view, position, id) ->
		{
        	// Each case accepts a tap only when position is at most the game's open index for the
        	// current profile, e.g. an open index of 2 allows positions 0 to 2. Taps on locked
        	// cells and on unlisted types do nothing.
        	if (!launching)
    		{
	            switch (gameType)
	    		{
				case JIGSAW:
		            if (position <= PuzzleMain.openedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			// The level is handed over through the activity's static field rather than
		    			// the intent, so it is written before startActivity.
		    			PuzzleMain.levelIndex = position;
			            Intent i = new Intent(thisAct, PuzzleMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case MAHJONG:
		            if (position <= MahjongMain.openLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			MahjongMain.currentLevel = position;
			            Intent i = new Intent(thisAct, MahjongMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case MATCH:
		            if (position <= MatchMain.unlockedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			MatchMain.levelIndex = position;
			            Intent i = new Intent(thisAct, MatchMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case MEMORY:
		            if (position <= MemoryMain.unlockedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			MemoryMain.level = position;
			            Intent i = new Intent(thisAct, MemoryMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case PUZZLE_N:
		            if (position <= Puzzle8Main.levelProgress[GameData.currentProfile])
		    		{
		    			launching = true;
		    			Puzzle8Main.levelIndex = position;
			            Intent i = new Intent(thisAct, Puzzle8Main.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case REPEAT:
		            if (position <= RepeatMain.unlockedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			RepeatMain.levelIndex = position;
			            Intent i = new Intent(thisAct, RepeatMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case ROTATE:
		            if (position <= RotatePuzzleMain.unlockedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			RotatePuzzleMain.levelIndex = position;
			            Intent i = new Intent(thisAct, RotatePuzzleMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case ROTATE_ONLY:
		            if (position <= RotateMain.levelProgress[GameData.currentProfile])
		    		{
		    			launching = true;
		    			RotateMain.currentLevel = position;
			            Intent i = new Intent(thisAct, RotateMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case SHAPE:
		            if (position <= ShapeMain.openedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			ShapeMain.levelIndex = position;
			            Intent i = new Intent(thisAct, ShapeMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
				case ATTACK:
		            if (position <= HalloweenAttackMain.openedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			HalloweenAttackMain.levelIndex = position;
			            Intent i = new Intent(thisAct, HalloweenAttackMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}
					break;
				case SOCOBAN:
		            if (position <= SokobanMain.unlockedLevels[GameData.currentProfile])
		    		{
		    			launching = true;
		    			SokobanMain.levelIndex = position;
			            Intent i = new Intent(thisAct, SokobanMain.class);
			            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
		    		}		            
					break;
	            default:
	            	break;
	            }
    		}
		});
        
        // A quarter of the screen width, e.g. 270 px on a 1080 px wide screen, which is the same
        // size getView gives each cell.
        int iconSize = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 4;
        unlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unlock);
        unlockBitmap =  Bitmap.createScaledBitmap(unlockBitmap, iconSize, iconSize, true);
        lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
        lockBitmap =  Bitmap.createScaledBitmap(lockBitmap, iconSize, iconSize, true);
        
        // Must exist before the grid draws any cell, since getView adds to it.
        recycledBitmaps = new LinkedList<Bitmap>();
    }
    
    /**
     * Supplies one cell per level of the chosen game; items and ids are just the position.
     */
    public class LevelAdapter extends BaseAdapter 
    { 
        private final Context context;

        public LevelAdapter(Context context) 
        { 
            this.context = context;
        } 

        @Override public int getCount() 
        { 
        	// The level count is the length of the chosen game's level table, and the Sokoban case
        	// uses the size of LevelData.levels; any other type gives an empty grid.
        	switch (gameType)
        	{
			case JIGSAW:
				return PuzzleMain.gridSizes.length;
				
			case MATCH:
				return MatchMain.levelSizes.length;
				
			case MEMORY:
				return MemoryMain.levelLayouts.length;
				
			case PUZZLE_N:
				return Puzzle8Main.levelSizes.length;
				
			case REPEAT:
				return RepeatMain.levelSizes.length;
				
			case ROTATE:
				return RotatePuzzleMain.levelTable.length;
				
			case ROTATE_ONLY:
				return RotateMain.levelTable.length;
				
			case SHAPE:
				return ShapeMain.levelSizes.length;
				
			case MAHJONG:
				return BoardLayout.layouts.length;
				
			case ATTACK:
				return HalloweenAttackMain.levelTable.length;
				
			case SOCOBAN:
				return LevelData.levels.size();
				
        	}
        	
        	return 0;
        } 

        @Override public Object getItem(int position) 
        { 
            return position; 
        } 

        @Override public long getItemId(int position) 
        { 
            return position; 
        } 

        @Override public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Cells are squares a quarter of the screen width, matching the icon size from
        	// onCreate.
        	int iconSize = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 4;

            if (convertView == null)
        	{
                // If it's not recycled, initialize some attributes
                currentImage = new ImageView(context);
                currentImage.setLayoutParams(new GridView.LayoutParams(iconSize, iconSize));
                currentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                currentImage.setPadding(2, 2, 2, 2);
            }
        	else
        	{
                currentImage = (ImageView) convertView;
                // The numbered copy this cell showed is dropped from the list; the cell gets a new
                // picture below.
                if (currentImage.getDrawable() instanceof BitmapDrawable)
                {
                    recycledBitmaps.remove(((BitmapDrawable) currentImage.getDrawable()).getBitmap());
                }
            }
            
            // Highest open level index for the current profile in the chosen game. It stays 0 for
            // unlisted types, so only their first cell shows as open.
            int unlockPosition = 0;

            switch (gameType)
    		{
			case JIGSAW:
				unlockPosition = PuzzleMain.openedLevels[GameData.currentProfile];
				break;
				
			case MATCH:
				unlockPosition = MatchMain.unlockedLevels[GameData.currentProfile];
				break;
				
			case MEMORY:
				unlockPosition = MemoryMain.unlockedLevels[GameData.currentProfile];
				break;
				
			case PUZZLE_N:
				unlockPosition = Puzzle8Main.levelProgress[GameData.currentProfile];
				break;
				
			case REPEAT:
				unlockPosition = RepeatMain.unlockedLevels[GameData.currentProfile];
				break;
				
			case ROTATE:
				unlockPosition = RotatePuzzleMain.unlockedLevels[GameData.currentProfile];
				break;
				
			case ROTATE_ONLY:
				unlockPosition = RotateMain.levelProgress[GameData.currentProfile];
				break;
				
			case SHAPE:
				unlockPosition = ShapeMain.openedLevels[GameData.currentProfile];
				break;
				
			case MAHJONG:
				unlockPosition = MahjongMain.openLevels[GameData.currentProfile];
				break;
				
			case ATTACK:
				unlockPosition = HalloweenAttackMain.openedLevels[GameData.currentProfile];
				break;
				
			case SOCOBAN:
				unlockPosition = SokobanMain.unlockedLevels[GameData.currentProfile];
				break;
				
    		}
        	
            if (position <= unlockPosition) 
            { 
	            try
	            {
	            	// A mutable ARGB_8888 copy is needed because the number is drawn onto it,
	            	// which leaves the shared unlock icon unmarked. The copy is appended, so
	            	// getLast below returns it.
	            	recycledBitmaps.add(unlockBitmap.copy(Bitmap.Config.ARGB_8888, true));
	            }
	            catch (OutOfMemoryError oom)
	            {
	    			// Retries once after a collection; if the second copy also fails the activity
	    			// finishes without drawing on this cell.
	    			System.gc();
	    			try
	    			{
	    				recycledBitmaps.add(unlockBitmap.copy(Bitmap.Config.ARGB_8888, true));
	    			}
				    catch (OutOfMemoryError oom2)
				    {
				    	finish();
				    	return currentImage;
				    }
	            }
	            
				// Draws onto the copy just added, which is the last element of the list.
				Canvas canvas = new Canvas(recycledBitmaps.getLast());
				Paint paint = new Paint();
				paint.setColor(Color.BLUE);
				paint.setAntiAlias(true);
				// Text is 9/30 of the icon, e.g. 81 px for a 270 px icon, centred at one third of
				// the width (90 px) with its baseline at three quarters of the height (202.5 px).
				paint.setTextSize(iconSize * 9 / 30.0f);
				paint.setStrokeWidth(20);
				paint.setTextAlign(Paint.Align.CENTER);

				// Cells show one-based numbers, so position 0 is labelled 1.
				canvas.drawText(String.valueOf(position  + 1), iconSize / 3.0f, iconSize * 3 / 4.0f, paint);
	            currentImage.setImageDrawable(new BitmapDrawable(currentImage.getContext().getResources(), recycledBitmaps.getLast()));
            }
            else
            {
            	// A locked cell gets a new drawable around the shared lock bitmap, so nothing is
            	// added to the list for it.
            	currentImage.setImageDrawable(new BitmapDrawable(currentImage.getContext().getResources(), lockBitmap));
            }

            return currentImage; 
        } 
    } 

	/**
	 * The numbered icon copies the cells show; a cell's copy leaves the list when the cell is bound
	 * again, and the rest are recycled in onDestroy.
	 */
	LinkedList<Bitmap> recycledBitmaps;
    
    @Override public void onDestroy()
    {
        // Releases every icon this screen made: first the two scaled source icons, then each
        // numbered copy still in the list.
        super.onDestroy();
        
        adapter = null;
        currentImage = null;
        
		lockBitmap.recycle();
		lockBitmap = null;

		unlockBitmap.recycle();
		unlockBitmap = null;
		
		while (!recycledBitmaps.isEmpty())
    	{
    		recycledBitmaps.removeLast().recycle();
    	}
    	
		recycledBitmaps = null;
		
        // Detaches each visible cell's drawable from its view; getChildAt returns null past the
        // visible children, and the null check skips those.
        GridView grid = findViewById(R.id.gridview);

        int len = grid.getCount();

        for (int i = 0; i < len; ++i )
        {
            ImageView cell = (ImageView)grid.getChildAt(i);
            if (cell != null )
            {
                if (cell.getDrawable() != null)
                {
                    cell.getDrawable().setCallback(null);
                    cell.setImageDrawable(null);
                }
            }
       }
    }

    @Override protected void onResume()
    {
        super.onResume();
        
        launching = false; // Done launching this activity
        
        // When needsRefresh has been set, the adapter is notified and reattached so every cell is
        // rebuilt against the current open index.
        if (needsRefresh)
        {
        	needsRefresh = false;
        	adapter.notifyDataSetChanged();
            gridView.setAdapter(adapter);
        }
    }
    
	/**
	 * Public and static so any code can request a rebuild; onResume reads it and clears it.
	 */
	public static boolean needsRefresh = false;
}
