/*
 * Shared numeric ids and preference key names for the handwriting and drawing screens: the type
 * values, dialog ids, and two parallel color tables.
 */
package com.quararex.inote.lenovo.activity.drawpen;

import com.quararex.inote.lenovo.R;

public class DrawPenConstants {
	/**
	 * DrawPenActivity treats PEN as handwriting and any other type value as drawing.
	 */
	public static final int PEN=1;//手写
	public static final int DRAW=2;//手绘
	public static final int DIALOG_DELETE=0;//删除对话框
	public static final int DIALOG_SAVE_NOTE=2;//保存进度框
	public static final int DIALOG_LOAD_NOTE=3;//加载进度框
	public static final int DIALOG_CANCEL_ALERT = 4;
	public static final String ExtraDrawFile="ExtraDrawFile";
	
	/**
	 * Indexed in step with pensColor: index 2 pairs the dark pen image with the black pen color,
	 * so both arrays must keep the same order and length.
	 */
	public static final int[] colorImages=new int[]{R.drawable.draw_pen_purple,R.drawable.draw_pen_red,R.drawable.draw_pen_dark,
		R.drawable.draw_pen_blue,R.drawable.draw_pen_green,R.drawable.draw_pen_yellow};//手绘颜色图片
	public static final int[] pensColor=new int[]{R.color.purple_pen,R.color.red_pen,R.color.black_pen,
		R.color.blue_pen,R.color.green_pen,R.color.yellow_pen};//手绘颜色
	
	/**
	 * Each key holds an index into the color or size choices, not the value itself.
	 */
	public static final String HANDWRITING_PEN_COLOR="HandWritingPenColor";//手写颜色索引key值
	public static final String HANDWRITING_PEN_SIZE="HandWritingPenSize";//手写尺寸索引key值
	public static final String DRAW_PEN_COLOR="DrawPenColor";//手绘颜色索引key值
	public static final String DRAW_PEN_SIZE="DrawPenSize";//手绘尺寸索引key值
}
