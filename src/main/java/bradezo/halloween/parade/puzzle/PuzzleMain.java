/*
 * Runs a jigsaw level as a full-screen portrait activity. The level index picks a columns-by-rows
 * entry from gridSizes, and PuzzleView cuts the chosen image into that grid. A 500 ms timer polls
 * the static playPending flag, which the view raises on a solve; the timer then plays the next
 * sound if effects are on and moves to the next level. Static fields carry the grid, image and
 * screen data that PuzzleView reads, and the hint button reaches it through contextHolder. The
 * highest level reached for each profile is saved when the activity is destroyed.
 */
package bradezo.halloween.parade.puzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import data.GameData;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.RepeatTimer;
import util.ScreenUtil;

public class PuzzleMain extends Activity {    	
	
	
	
	PuzzleView puzzleView;
	private Dialog hintDialog;
	/**
	 * Each entry is {columns, rows} for one level, so {3, 2} gives 3 columns by 2 rows, or 6
	 * pieces; the sizes grow up to 13 by 12.
	 */
	public static int[][] gridSizes = {
		    {2, 2}, {3, 2}, {2, 3}, {3, 3}, {2, 4}, {4, 2}, {4, 3}, {3, 4}, {4, 4},
		    {5, 4}, {4, 5}, {5, 5}, {6, 4}, {4, 6}, {6, 5}, {5, 6}, {6, 6}, {7, 5},
		    {5, 7}, {7, 6}, {6, 7}, {7, 7}, {8, 6}, {6, 8}, {8, 7}, {7, 8}, {8, 8},
		    {6, 9}, {9, 6}, {7, 9}, {9, 7}, {8, 9}, {9, 8}, {9, 9}, {7, 10}, {10, 7},
		    {8, 10}, {10, 8}, {9, 10}, {10, 9}, {10, 10}, {11, 8}, {8, 11}, {9, 11},
		    {11, 9}, {10, 11}, {11, 10}, {11, 11}, {9, 12}, {12, 9}, {10, 12}, {12, 10},
		    {11, 12}, {12, 11}, {12, 12}, {10, 13}, {13, 10}, {11, 13}, {13, 11}, {12, 13},
		    {13, 12}
		};
	/**
	 * Used modulo the size of GameData.puzzleImages, so it can keep growing: with 5 images,
	 * imageNumber 7 shows image 2.
	 */
	public static int imageNumber = 0;
	/**
	 * Highest opened level per profile, indexed by GameData.currentProfile and written to
	 * preferences in onDestroy.
	 */
	public static int[] openedLevels;	
	public static int puzzleImageResId;
	public static int levelIndex;
			
	public static int gridWidth =  0, gridHeight = 0;
	static DisplayMetrics displayMetrics;
	static Random random;
	Configuration configuration;
	ImageView hintImage;
	View showButton;
    		
	public static int adHeight = 0;
	
	
	MediaPlayer mediaPlayer;
	
	public final static ThreadLocal puzzleViewHolder = new ThreadLocal();

	/**
	 * Holds the hint button for the thread that set it. PuzzleView.initView reads the button's
	 * height from it and does nothing while it is empty.
	 */
	public final static ThreadLocal contextHolder = new ThreadLocal();
	
	
	RepeatTimer timer;
	public static int soundIndex=0;
	/**
	 * Set by PuzzleView when a drop solves the puzzle. The timer callback clears it before moving
	 * on, so each solve advances the level once.
	 */
	public static boolean playPending = false;
	
	private void nextLevel(){
	  // After the last level the game goes on at level 0, so levelIndex stays inside gridSizes.
	  if (++levelIndex == gridSizes.length) levelIndex = 0;
	  // Only reaching a level past the profile's best raises the stored value and sets
	  // levels.needsRefresh.
	  if (levelIndex>openedLevels[GameData.currentProfile]){
			  openedLevels[GameData.currentProfile] = levelIndex;
			  levels.needsRefresh = true;
	  }
	    	

	  gridWidth = gridSizes[levelIndex][0];
	  gridHeight = gridSizes[levelIndex][1];
	  // imageNumber picks the next puzzle image in initView, so it advances with the level.
	  imageNumber++;
	  // initView rebuilds every piece from the new grid size and the image picked by imageNumber.
	  puzzleView.initView();
	  puzzleView.invalidate();
	  
	  AdHelper.showAd(this);
	}
	
	  
	
	
	
    private void initLayout()
    {
    	setContentView(R.layout.game_puzzle_admob_noad);
    	// PuzzleView subtracts adHeight from its height; this layout has no ad, so it is zero.
    	PuzzleMain.adHeight = 0;    	
    }
    
    private void clearBackground(){
    	if(null != showButton)
    		showButton.setBackgroundResource(0);    	
    }
    
    private void setupViews(){
    	AtomicBoolean viewsReady = new AtomicBoolean(false);
    	initLayout();
    	PuzzleMain.this.puzzleView = findViewById(R.id.puzzle);
    	showButton = findViewById(R.id.show);
        ViewGroup.LayoutParams params = showButton.getLayoutParams();
        displayMetrics = ScreenUtil.getDisplayMetrics(getWindowManager());
        // The hint button is a square one eighth of the screen width, for example 135 px on a 1080
        // px screen, and PuzzleView takes this height away from its own.
        params.width = displayMetrics.widthPixels/8;
        params.height = displayMetrics.widthPixels/8;
                
        showButton.setOnClickListener(v -> {
            showHint();
            if(null != puzzleView)
            	puzzleView.invalidate();
        });
        
        View rootView = findViewById(R.id.RootView);
        // First value of usableHeight, used if the insets callback never runs; it still includes
        // the system bars.
        Start.usableHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels;
        
        // Apply edge-to-edge insets
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Usable height leaves out the status and navigation bars, for example 2000 - 80 - 120
            // = 1800 px; the bottom margin then lifts the button above the navigation bar.
            Start.usableHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels - systemBars.top - systemBars.bottom;
            if (null != showButton) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) showButton.getLayoutParams();
                layoutParams.bottomMargin = systemBars.bottom;
                showButton.setLayoutParams(layoutParams);
            }
            // The puzzle is rebuilt each time insets arrive, so piece size follows the new height;
            // the flag tells the fallback below this has happened.
            PuzzleMain.this.puzzleView.initView();
            viewsReady.set(true);
            return windowInsets;
        });

        // Fallback if callback never fired
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Only when no insets arrived within one second does the view build from the
            // unadjusted height.
            if (!viewsReady.get()) {
                PuzzleMain.this.puzzleView.initView();
                PuzzleMain.this.puzzleView.invalidate();
            }
        }, 1000);
        
		
		
    }
    
    public void showHint(){
    	try {
    		if(null != hintImage) {
        		// The hint dialog shows the whole image of the current puzzle; tapping the image
        		// closes it again.
        		hintImage.setImageResource(puzzleImageResId);
        		if(hintDialog != null) {
            		hintDialog.show();
        		}
    		}
    	}catch(NullPointerException e) {
    		e.printStackTrace();
    	}
    }
    
    public void closeWithResult(){
    	 clearBackground();
         // RESULT_OK is set here on the back-key path and also on every failure path in onCreate.
         setResult(RESULT_OK);
         showButton = null;
         hintDialog = null;
         hintImage = null;
         super.finish();
    }
    
    
    public void setCurrentPuzzleView(PuzzleView view) {
    	puzzleViewHolder.set(view);
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        PuzzleMain.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);             
	        PuzzleMain.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);            
	        PuzzleMain.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        PuzzleMain.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	         	        
	        random = new Random();
	        configuration = getResources().getConfiguration();
	        System.gc();
	
	        PuzzleMain.this.requestWindowFeature(Window.FEATURE_NO_TITLE);	        	 
	
	        // levelIndex is set by the caller before launch; imageNumber starts equal to it so the
	        // image cycles with the level.
	        PuzzleMain.gridWidth = gridSizes[levelIndex][0];
	        PuzzleMain.gridHeight = gridSizes[levelIndex][1];
	        PuzzleMain.imageNumber = levelIndex;
	        // The resource is needed now for the hint; initView picks it again the same way from
	        // imageNumber.
	        puzzleImageResId = GameData.puzzleImages.get(PuzzleMain.imageNumber % GameData.puzzleImages.size());
	        
	        // Each tick uses up playPending at most once. With effects on, it plays the next sound
	        // and then calls nextLevel; with effects off, it only calls nextLevel.
	        timer = new RepeatTimer(500, () -> {
	            try {
	                if (GameData.effectOn) {
	                    if (playPending) {
	                        playPending = false;
	                        if (null != mediaPlayer) {
	                            // Releasing before create keeps at most one MediaPlayer alive;
	                            // onDestroy releases the last one.
	                            mediaPlayer.release();
	                        }
	                        mediaPlayer = MediaPlayer.create(this, GameData.soundIds[soundIndex]);
	                        soundIndex++;
	                        // The sound index wraps after the last sound: with 3 sounds it runs 0,
	                        // 1, 2, 0.
	                        if (soundIndex == GameData.soundIds.length) {
	                            soundIndex = 0;
	                        }
	                        if (null != mediaPlayer) {
	                            mediaPlayer.start();
	                        }
	                        nextLevel();
	                    }
	                } else {
	                    if (playPending) {
	                        playPending = false;
	                        nextLevel();
	                    }
	                }
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	        });
	
	        timer.postDelayed(500);
	        timer.start();
	
	        hintDialog = new Dialog(PuzzleMain.this);
	        hintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        hintDialog.setContentView(GameData.dialogLayoutResId);
	        hintImage = hintDialog.findViewById(GameData.dialogImageResId);
	        hintImage.setOnClickListener(v -> {
	            hintDialog.dismiss();
	            hintImage.destroyDrawingCache();
	        });
		}catch(NullPointerException e) {
			setResult(RESULT_OK);
			PuzzleMain.this.finish();
			return;
		}
        try {
	        setupViews();	    	
	
	        setCurrentPuzzleView(puzzleView);
	         
	        // This must follow setupViews so the button exists, and it must come before the insets
	        // callback or the fallback calls initView, or the view builds nothing.
	        setContext(showButton);
	         
		}catch(OutOfMemoryError e){
			// On running out of memory, setup is collected and retried once, this time calling
			// initView directly; a second failure finishes the activity.
			try {
				System.gc();
				try {
			        setupViews();	    	
			  		
					setCurrentPuzzleView(puzzleView);
			      	          	
			        setContext(showButton);
		            puzzleView.initView();
				}catch(OutOfMemoryError ex) {
					setResult(RESULT_OK);
					PuzzleMain.this.finish();
				}
			}catch(NullPointerException ne) {
				setResult(RESULT_OK);
				PuzzleMain.this.finish();
			}
		}catch(Exception e) {
			try {
				setResult(RESULT_OK);
				PuzzleMain.this.finish();
			}catch(NullPointerException ne) {
				setResult(RESULT_OK);
				PuzzleMain.this.finish();
			}
		}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try{
	    	//Update levels        
	        GameData.editor.putInt("JigsawLastOpenLevel" + GameData.currentProfile, PuzzleMain.openedLevels[GameData.currentProfile]);
	        GameData.editor.commit();
	        if(null != puzzleView)
	        	puzzleView.recycle();
	        if(null != mediaPlayer)
	        	mediaPlayer.release();
	        	
	        puzzleView = null;
	        System.gc();
    	}catch(NullPointerException e){}
       
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back shows an ad and closes the puzzle; returning true keeps the default back
        	// handling from also running.
        	AdHelper.showAd(this);
        	closeWithResult();
                
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	public void setContext(View view) {
		contextHolder.set(view);
	}

	@Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which restarts the timer and restores the button background that
        // closeWithResult clears.
        if(null != timer)
        	timer.stop();
    }

     @Override
    public void onResume() {
        super.onResume();
        
        if(null != showButton){
        	showButton.setBackgroundResource(GameData.backgroundResId);
        }
        
        if(null != timer)
        	timer.start();
        
        
    }
    

    
	 
}
