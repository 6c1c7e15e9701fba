/*
 * Shows a picture cut into a grid of equal pieces, which the player rearranges by dragging one
 * piece onto another to swap them. initView reads the grid, image and screen size from
 * PuzzleMain's static fields and the hint button from its contextHolder. It then sizes the buffers
 * and calls createPieces, which slices the scaled image, records each piece's correct spot and
 * shuffles. Touch handling tracks one drag through dragState, selectedIndex and the slot the piece
 * came from. After each drop isSolved checks every piece, and a solve is signalled by setting
 * PuzzleMain.playPending.
 */
package bradezo.halloween.parade.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import data.GameData;

import java.util.Random;

import bradezo.halloween.parade.Start;

import util.PuzzlePiece;

public class PuzzleView extends View {
		
	public final static ThreadLocal contextHolder = new ThreadLocal();
		
	/**
	 * The whole scaled image as ARGB ints, viewWidth * viewHeight long.
	 */
	int[] pixels;
	Bitmap[] pieceBitmaps;
	/**
	 * Scratch pixels for one piece, reused for each piece because createBitmap copies from the
	 * array.
	 */
	int[] pieceBuffer;
	
	int pieceWidth,pieceHeight;
	
	Random random;
	
	int rows,cols,pieceCount;
	
	/**
	 * Where the dragged piece sat at touch-down; it either returns there or the target piece takes
	 * it.
	 */
	int slotX, slotY;	
	private int selectedIndex,targetIndex;
	int dragState=0;
	int dragOffsetY,dragOffsetX;
	private PuzzlePiece[] pieces;
	
	static int viewHeight;
	int viewWidth;
	private Point[] piecePositions,originalPositions;
	
	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		setFocusable(true);
	    setFocusableInTouchMode(true);
	    random = new Random();	    
	}
	
	
	/**
	 * Only exact coordinate matches count, and an empty grid counts as solved.
	 */
	private boolean isSolved() {
	    for (int i = 0; i < pieceCount; i++) {
	        PuzzlePiece piece = pieces[i];
	        
	        if (piece.getX() != piece.getCorrectX() || piece.getY() != piece.getCorrectY())
	        {
	            return false;
	        }
	    }

	    return true;
	}
	      
	 private void createPieces() {
		 selectedIndex = 0;
         targetIndex = 0;
         PuzzlePiece.reset();
         
	         try {
	             Bitmap source = BitmapFactory.decodeResource(getResources(), PuzzleMain.puzzleImageResId);
	             
	             if(null != source){	            	 
	            	 // The image is stretched to the view's own aspect ratio; both bitmaps are
	            	 // recycled once their pixels are read.
	            	 Bitmap resizedSource = Bitmap.createScaledBitmap(source, viewWidth,  viewHeight, true);
	            	 source.recycle();
		             resizedSource.getPixels(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight);
		             resizedSource.recycle();
	
		             int index, y, pieceIndex, imageOffset;
	
		             for (int row = 0; row < rows; row++) {
		                 for (int col = 0; col < cols; col++) {	                     
		                     index = (cols * row) + col;
	
		                     pieceIndex = 0;
		                     // Start of this piece in the full image. With viewWidth 1080,
		                     // pieceWidth 360 and pieceHeight 300, row 1, col 2 starts at
		                     // 1*300*1080 + 2*360 = 324720, and each line then moves on by
		                     // viewWidth.
		                     imageOffset = (row * pieceHeight * viewWidth) + (col * pieceWidth);
	
		                     // copy this piece's pixels out of the full image, one line at a time
		                     for (y = 0; y < pieceHeight; y++) {
		                         System.arraycopy(pixels, imageOffset, pieceBuffer, pieceIndex, pieceWidth);
		                         pieceIndex += pieceWidth;
		                         imageOffset += viewWidth;
		                     }
	
		                     pieceBitmaps[index] = Bitmap.createBitmap(pieceBuffer,pieceWidth, pieceHeight,Bitmap.Config.RGB_565);
	
		                     Point piecePoint = new Point();
		                     piecePoint.x = col * pieceWidth;
		                     piecePoint.y = row * pieceHeight;
		                    
		                     piecePositions[index] = piecePoint;
		                     originalPositions[index] = piecePoint;
		                     
		                 }
		             }
	
		             for (int i = 0; i < pieceCount; i++)
		             {
		                 pieces[i] = new PuzzlePiece(pieceBitmaps[i], piecePositions[i], originalPositions[i]);
		             }
	
		             shufflePieces();
	             }
	         } catch(Exception e) {
	         }		 
	 }
	 
	 /**
	  * Piece index moves to secondIndex's current position. secondIndex moves to index's own
	  * position when fromPiece is true, ignoring x and y, or to the given x and y otherwise. The
	  * drop handler passes the drag-start slot because the dragged piece no longer sits on it.
	  */
	 private void swapPieces(int index, int secondIndex, int x, int y, boolean fromPiece)
     {
         Point secondPiecePoint = new Point();

         if (fromPiece)
         {
        	 secondPiecePoint.x = pieces[index].getX();
        	 secondPiecePoint.y = pieces[index].getY();
         }
         else
         {
        	 secondPiecePoint.x = x;
             secondPiecePoint.y = y;
         }

         pieces[index].setX(pieces[secondIndex].getX());
         pieces[index].setY(pieces[secondIndex].getY());
         pieces[secondIndex].setX(secondPiecePoint.x);
         pieces[secondIndex].setY(secondPiecePoint.y);
     }	 
	 
	 /**
	  * Uses the same row-major index as createPieces and needs the arrays that initView allocated.
	  */
	 public void recycle(){
		 pixels = null;
		 pieceBuffer = null;
		 piecePositions = null;
		 originalPositions = null;
		 int index = 0;
		 for (int y = 0; y < rows; y++)
		 {
		     for (int x = 0; x < cols; x++)
		     {
		    	 index = (cols * y) + x;
		    	 if(null != pieceBitmaps[index]){
		    		 pieceBitmaps[index].recycle();		    		 
		    		 pieceBitmaps[index] = null;
		    	 }
		    	 
		    	 if(null != pieces[index]){
		    		 pieces[index].recycle();		    		 
		    		 pieces[index] = null;
		    	 }
		     }
		 }
		 pieceBitmaps = null;
		 pieces = null;
		 random = null;
		 
	 }
	 
	 public void shufflePieces() 
	 {
	    int firstIndex, secondIndex;
	
	    for (int col = 0; col < cols; col++)
	      for (int row = 0; row < rows; row++)
	      {
	        // Index is built as rows*col+row, not the cols*row+col layout used elsewhere; it matches
	        // only when the grid is square.
	        firstIndex = (rows * col) + row;
	        // A random slot anywhere in the grid; a pick equal to the current slot is skipped, so
	        // a piece may keep its place.
	        secondIndex = (random.nextInt(cols) * rows) + random.nextInt(rows);	
	
	        if (firstIndex != secondIndex)
	          swapPieces(firstIndex, secondIndex, pieces[firstIndex].getX(), pieces[firstIndex].getY(), true);
	      }
	}

	 public void initView(){
		 try{
			 // Nothing is built until PuzzleMain.contextHolder holds the hint button on this
			 // thread.
			 if(null != PuzzleMain.contextHolder.get()){
				 
				this.rows = PuzzleMain.gridHeight;				
				this.cols = PuzzleMain.gridWidth;
				pieceCount = rows*cols;
				pieces = new PuzzlePiece[pieceCount];
				piecePositions = new Point[pieceCount];
				originalPositions = new Point[pieceCount];
				pieceBitmaps = new Bitmap[pieceCount];
				
				PuzzleMain.puzzleImageResId = GameData.puzzleImages.get(PuzzleMain.imageNumber % GameData.puzzleImages.size());
											
				View hintButton = ((View)PuzzleMain.contextHolder.get());			
				ViewGroup.LayoutParams params = hintButton.getLayoutParams();
		        
		        // Height left for the puzzle: 1800 usable minus a 135 px button and no ad gives
		        // 1665, so 3 rows are 555 px each.
		        PuzzleView.viewHeight = Start.usableHeight - params.height -PuzzleMain.adHeight;
				
				this.viewWidth = PuzzleMain.displayMetrics.widthPixels;
				pixels = new int[viewWidth*viewHeight];			
				// Integer division drops the remainder: 1080 / 7 = 154 leaves a 2 px strip on the
				// right that no piece covers.
				pieceWidth = viewWidth / cols;
				pieceHeight = viewHeight / rows;
				pieceBuffer = new int[pieceWidth*pieceHeight];
				createPieces();
		 }}catch(NullPointerException e){}
	}
	       
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	try{
	        canvas.drawColor(Color.BLACK);
			// The selected piece is drawn last, so a piece being dragged stays on top.
			for (int i=0;i<pieceCount;i++){
				if (i!=selectedIndex) canvas.drawBitmap(pieces[i].getBitmap(),pieces[i].getX(),pieces[i].getY(),null);
			}		
			canvas.drawBitmap(pieces[selectedIndex].getBitmap(),pieces[selectedIndex].getX(),pieces[selectedIndex].getY(),null);
	    	}catch(Exception e){}
	    }    
	    
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {	    	
			int action = event.getAction();

	        final int x = (int)event.getX();
	        final int y = (int)event.getY();
	        
			if(action==MotionEvent.ACTION_DOWN){
	    		try{
	        	if (dragState==0){
					// The hit test uses strict bounds, so a touch exactly on a piece edge selects
					// nothing; the stored offset keeps the same point of the piece under the
					// finger.
					for (int i=0;i<pieceCount;i++)
						if ((x>pieces[i].getX())&&(x<pieces[i].getX()+pieces[i].getWidth())&&
								(y>pieces[i].getY())&&(y<pieces[i].getY()+pieces[i].getHeight())){
							selectedIndex=pieces[i].getIndex();
							slotX=pieces[i].getX();
							slotY=pieces[i].getY();
							dragOffsetX=x-slotX;
							dragOffsetY=y-slotY;
							dragState=1;							
							break;
						}
				}}catch(NullPointerException e){}
			}
			else if(action==MotionEvent.ACTION_UP)
			{	
				try{
				if (dragState==1){
					// targetIndex starts equal to the selected piece, so if it is still equal
					// after the loop the finger was over no other piece.
					targetIndex=selectedIndex;
					//if the first piece is selected we get the second within first rectangle
					for (int i=0;i<pieceCount;i++)					
						if ((pieces[i].getIndex() != selectedIndex) && (x>pieces[i].getX())&&(x<pieces[i].getX()+pieces[i].getWidth())&&
								(y>pieces[i].getY())&&(y<pieces[i].getY()+pieces[i].getHeight())){
							targetIndex=pieces[i].getIndex();
							break;
						}
					if (selectedIndex==targetIndex)
					{
						// dropped on no other piece: back to its slot
						pieces[selectedIndex].setX(slotX);
						pieces[selectedIndex].setY(slotY);
					}
					else if ((pieces[selectedIndex].getX()==slotX)&&(pieces[targetIndex].getY()==slotY))
					{
						// nothing to swap, end the drag without checking the solution
						dragState=0;
						invalidate();
						return true;
					}
					else // now swap pieces
					{
						// The target takes the drag-start slot and the dragged piece takes the
						// target's place.
						swapPieces(selectedIndex, targetIndex, slotX, slotY, false);
					}
					
					// The solve check runs after a swap or a return to the slot; PuzzleMain's
					// timer picks up playPending and changes the level.
					if(isSolved()){
						PuzzleMain.playPending = true;
					}
					dragState=0;
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}}
			else if(action==MotionEvent.ACTION_MOVE){
				try{
				if (dragState==1){
					//moving only selected object
					pieces[selectedIndex].setX(x-dragOffsetX);
					pieces[selectedIndex].setY(y-dragOffsetY);					
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}}
			
	        // Every event, including ones ignored above, redraws the view and is reported as
	        // handled.
	        invalidate();
	        return true;
	    }
	    
		public void setContext(Context mContext) {
			contextHolder.set(mContext);
		}
	        
	     
	}
