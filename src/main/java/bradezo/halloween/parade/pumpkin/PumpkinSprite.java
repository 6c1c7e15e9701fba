package bradezo.halloween.parade.pumpkin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.text.TextPaint;

/**
 * Holds a source bitmap and a cumulative transform matrix; every rotate or scale re-renders the
 * displayed bitmap from the untouched source.
 */
public class PumpkinSprite {
	int posX,posY;
	float scaleX =0, scaleY=0;
	private int originX;
	private int originY;
	private Bitmap bitmap,sourceBitmap;
	TextPaint paint;
	Path path;

	Matrix matrix;
	private int width;
	private int height;
	float textSize=25;
	private PumpkinMain.Owner owner;
	private boolean active = false;

	public PumpkinSprite(Bitmap bitmap, Point origin, PumpkinMain.Owner owner) 
	{
		this.originX = 0;
		this.originY = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		this.sourceBitmap = bitmap;
		this.bitmap =bitmap;
		this.posX = this.originX = origin.x;
		this.posY = this.originY = origin.y;
		this.height = bitmap.getHeight();
		this.width = bitmap.getWidth();
		this.owner = owner;
				
		// Scale starts at 1 so a sprite that is never resized keeps its source size.
		scaleY=1;
		scaleX=1;
		this.active  = true;
		
		matrix = new Matrix();
	}
	
	
	public void rotate(float degree){
		// postRotate accumulates, so two calls of 45 leave the sprite turned 90 degrees from the
		// source.
		matrix.postRotate(degree);
		applyMatrix();
	}
	
	public void applyMatrix() {
		try
		{
			if(null != sourceBitmap){
				// Rebuilds from sourceBitmap rather than bitmap so repeated transforms do not
				// compound resampling blur; width and height then follow the rotated bounds.
				this.bitmap = Bitmap.createBitmap(sourceBitmap, 0,0,sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
				height = bitmap.getHeight();
				width = bitmap.getWidth();
			}
		}catch(NullPointerException e){e.printStackTrace();}
	}
	
	/**
	 * Only drops references; the bitmaps are not recycled here.
	 */
	public void recycle(){
		this.sourceBitmap = null;
		this.bitmap = null;
		this.paint = null;
		this.path = null;
		System.gc();
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * @return the owner
	 */
	public PumpkinMain.Owner getOwner() {
		return owner;
	}
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return the originX
	 */
	public int getOriginX() {
		return originX;
	}
	/**
	 * @return the originY
	 */
	public int getOriginY() {
		return originY;
	}
	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}
	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
	
	void setOriginX(int x){originX = x;}
	
	void setOriginY(int y){originY = y;}
	
	public void setWidth(int w){
		// Sizes of 30 or less are ignored. The factor is taken against the current width, so 100
		// to 200 posts a scale of 2.
		if(w > 30){
			setScaleX((float)w / (float)width);
			width = w;
		}
	}
	
	public void setHeight(int h){
		if(h > 30){
			setScaleY((float)h / (float)height);
			height = h;
		}
	}
	
	public void applyScale(){
		// postScale multiplies into the existing matrix, so each call scales relative to the last
		// size, not to the source; the factors are used up, so a later call on one axis leaves the
		// other as it is.
		matrix.postScale(scaleX, scaleY);
		scaleX = scaleY = 1;
		applyMatrix();
	}
	
	public void setScaleX(float s){
		scaleX = s;
		applyScale();
	}
	
	public void setScaleY(float s){
		scaleY = s;
		applyScale();
	}
	
	public void setScale(float sx, float sy){
		scaleX = sx;
		scaleY = sy;
		applyScale();
	}
	
	public void setSize(int h, int w){
		// Sizes below 30 are raised to 30, unlike setWidth and setHeight, which ignore them.
		if(h < 30)
			h = 30;
		
		if(w < 30)
			w = 30;
		
		
		// Width and height are stored only after scaling so the ratio uses the old size;
		// applyMatrix has already set them to the rendered size, and they are then overwritten.
		setScale((float)w / (float)width, (float)h / (float)height);
		height = h;
		width = w;
	}
}
