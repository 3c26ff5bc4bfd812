/*
 * Draws a microphone volume meter from twelve bitmaps named recorder_animation_00 to _11. The
 * constructor fetches each bitmap from ImageParser's cache or loads it through ImageParser, then
 * passes the first frame's size and the recording button's height to ImageParser. onDraw places
 * the frames at ImageParser.volumeLeft and volumeTop, lifted 20 pixels while the button is
 * visible. It always draws the base frame and, for a positive volume, a second background frame
 * plus one of ten foreground frames picked by volume band.
 */
package com.quararex.asr.recoginition.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.quararex.asr.recoginition.function.ImageParser;

/**
 * VolumeView 音量动画效果
 *
 */
public class VolumeView extends View {
	private final String Tag = VolumeView.class.getName();
	private Context mContext = null;
	private Paint mPaint;
	private float mVolumeValue;	
	private static String[] vol_res_name = { "recorder_animation_00",  "recorder_animation_01", "recorder_animation_02", "recorder_animation_03", "recorder_animation_04",
	        "recorder_animation_05", "recorder_animation_06", "recorder_animation_07", "recorder_animation_08", "recorder_animation_09"};
	/**
	 * Indices 0 and 1 fill mDrawableBg_Merge, and indices 2 to 11 fill mDrawableFg_Merge 0 to 9.
	 */
	private static String[] vol_res_name_merge = { "recorder_animation_00",  "recorder_animation_01", "recorder_animation_02", "recorder_animation_03", "recorder_animation_04",
            "recorder_animation_05", "recorder_animation_06", "recorder_animation_07", "recorder_animation_08", "recorder_animation_09","recorder_animation_10", "recorder_animation_11"};
	private Bitmap[] mDrawableBg = new Bitmap[2];
	private Bitmap[] mDrawableFg = new Bitmap[8];
	private Bitmap[] mDrawableBg_Merge = new Bitmap[2];
	private Bitmap[] mDrawableFg_Merge = new Bitmap[10];
	private boolean mBmpRecyled = false;	
	private boolean mButtonVisible = true;
	private ImageParser imageParser = null;
	/**
	 * Reused by every onDraw call, which overwrites all four edges each frame.
	 */
	RectF dst = new RectF();
	
	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mContext = context;	
		
          // 创建笔刷  
        mPaint = new Paint();  
        mPaint.setAntiAlias(true);  
        mPaint.setColor(Color.WHITE);
		mBmpRecyled = false;
		imageParser = ImageParser.getInstance(mContext);
		loadDrawable();
	}
	
	private void loadDrawable(){ 
	    // Each name maps by index, so for example i = 5 stores recorder_animation_05 in
	    // mDrawableFg_Merge[3].
	    for(int i=0;i<vol_res_name_merge.length;i++){
	    	if(!ImageParser.bitmapCache.containsKey(vol_res_name_merge[i]))
			{
	    		if(i <= 1){
	    			mDrawableBg_Merge[i] = ImageParser.getInstance(mContext).loadBitmap(mContext,vol_res_name_merge[i]);
	    		}else{
	    			mDrawableFg_Merge[i-2] = ImageParser.getInstance(mContext).loadBitmap(mContext,vol_res_name_merge[i]);
	    		}
			}else{
				if(i <= 1){
	    			mDrawableBg_Merge[i] = ImageParser.bitmapCache.get(vol_res_name_merge[i]);
	    		}else{
	    			mDrawableFg_Merge[i-2] = ImageParser.bitmapCache.get(vol_res_name_merge[i]);
	    		}
			}
	    }	
        loadVolumeViewParameter();
	}
	
	/**
	 * Reads mDrawableBg_Merge[0], so loadDrawable must have filled it first; a null bitmap there
	 * throws here.
	 */
	private void loadVolumeViewParameter(){
		//尺寸计算
        ImageParser.calculateSize(mDrawableBg_Merge[0].getWidth(),mDrawableBg_Merge[0].getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        display.getMetrics(dm);
        float density = dm.density;
	    //录音按键
        ImageParser.setButtonHeight(imageParser.loadDrawable(mContext,"recorder_button_on").getMinimumHeight());
	}
	
	/**
	 * Only mDrawableBg and mDrawableFg are recycled and nulled; the _Merge bitmaps that onDraw
	 * draws are not touched.
	 */
	public void ReleaseMemory() {
		mBmpRecyled = true;
		for(int i=0;i<mDrawableBg.length;i++){
			if (mDrawableBg[i] != null) {
				mDrawableBg[i].recycle();
				mDrawableBg[i] = null;
			}
		}
		
		for(int j=0;j<mDrawableFg.length;j++){
			if (mDrawableFg[j] != null) {
				mDrawableFg[j].recycle();
				mDrawableFg[j] = null;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float fButtonVol = 0;
		// A visible button raises the whole meter 20 pixels above ImageParser.volumeTop.
		if(mButtonVisible){ 
		    fButtonVol = ImageParser.volumeTop - 20;
		}else{
		    fButtonVol = ImageParser.volumeTop;
		}
		dst.left = ImageParser.volumeLeft;
		dst.right = dst.left + mDrawableBg_Merge[0].getWidth();
		dst.top = fButtonVol;
		// dst spans the base bitmap's size. After the base frame, the volume selects a band:
		// (0,10] draws foreground frame 0, each following 5-wide band up to 45 moves one frame up,
		// (45,50) draws frame 8 and 50 or more draws frame 9. Zero or a negative value draws only
		// the base, and volume 23 falls in (20,25] and draws mDrawableFg_Merge[3].
		dst.bottom = dst.top + mDrawableBg_Merge[0].getHeight();

		// 画录音动画背景
		canvas.drawBitmap(mDrawableBg_Merge[0], null, dst, mPaint);
		
		// 画动态显示的音量.
		if (mVolumeValue > 0 && mVolumeValue <= 10) {
			// 音量背景
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[0], null, dst, mPaint);
		} else if (mVolumeValue > 10 && mVolumeValue <= 15) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[1], null, dst, mPaint);
		} else if (mVolumeValue > 15 && mVolumeValue <= 20) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[2], null, dst, mPaint);
		} else if (mVolumeValue > 20 && mVolumeValue <= 25) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[3], null, dst, mPaint);
		} else if (mVolumeValue > 25 && mVolumeValue <= 30) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[4], null, dst, mPaint);
		} else if (mVolumeValue > 30 && mVolumeValue <= 35) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[5], null, dst, mPaint);
		} else if (mVolumeValue > 35 && mVolumeValue <= 40) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[6], null, dst, mPaint);
		} else if (mVolumeValue > 40 && mVolumeValue <= 45) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[7], null, dst, mPaint);
		} else if (mVolumeValue > 45 && mVolumeValue < 50) {
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[8], null, dst, mPaint);
		} else if (mVolumeValue >= 50) {
			// Because setVolumeValue caps at 100, every value from 50 to 100 shows this top frame.
			canvas.drawBitmap(mDrawableBg_Merge[1], null, dst, mPaint);
			// 音量显示
			canvas.drawBitmap(mDrawableFg_Merge[9], null, dst, mPaint);
		}
	}
	/**
	 * Takes effect only at the next onDraw, since nothing here requests a redraw.
	 */
	public void setButtonVisible(boolean visible){
	    mButtonVisible = visible;
	}

	/**
	 * Values above 100 become 100, with no lower bound; the view is not invalidated here, so the
	 * caller has to trigger a redraw.
	 */
	public void setVolumeValue(float v) {
		mVolumeValue = v;
		if (mVolumeValue > 100)
			mVolumeValue = 100;
	}
}
