/*
 * Helpers for measuring and drawing text with Paint, converting between dp and pixels with the
 * display density, and decoding bitmaps at reduced size from a URL or a file. Each method is
 * static and builds its own Paint or decode options, so calls share no state.
 */
package com.dalrotro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Image
{
    /**
     * Uses the default typeface, while measureText and getTextBitmap switch to MONOSPACE, so
     * widths from them can differ for the same string.
     */
    static public float getStringWidths(int fontsize, String content)
	{
    	Paint paint = new Paint();
    	paint.setTextSize(fontsize);
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	return paint.measureText(content);
	}
    
    /**
     * widths must hold at least one entry per character of content; Paint writes each character's
     * advance into it.
     */
    static public void getTextWidths(float[] widths, int fontsize, String content)
    {
    	Paint paint = new Paint();
    	paint.setTextSize(fontsize);
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	paint.getTextWidths(content, widths);
    }
    
    static public Point measureText(int fontsize, String content)
    {
    	Point p = new Point(0, 0);
    	
    	Paint textPaint = new Paint();
    	textPaint.setTextSize(fontsize);
    	textPaint.setFlags(Paint.ANTI_ALIAS_FLAG); 
    	textPaint.setTypeface(Typeface.MONOSPACE);
    
    	int w = (int)textPaint.measureText(content);
    	
    	Paint.FontMetrics fMetrics = textPaint.getFontMetrics();
    	// top is negative, so descent - top spans the full line; e.g. top -22.3 and descent 5.1
    	// give ceil(27.4) + 2 = 30.
    	double nFontHeight = Math.ceil(fMetrics.descent - fMetrics.top)+2;
        int h = (int)nFontHeight;
    	
        p.x = w;
        p.y = h;
        
    	return p;
    }
    
    static public Bitmap getTextBitmap(int fontsize, int color, String content)
    {
    	Paint textPaint = new Paint();
    	textPaint.setTextSize(fontsize);
    	textPaint.setFlags(Paint.ANTI_ALIAS_FLAG); 
    	textPaint.setTypeface(Typeface.MONOSPACE);
    
    	int w = (int)textPaint.measureText(content);
    	
    	Paint.FontMetrics fMetrics = textPaint.getFontMetrics();
    	double nFontHeight = Math.ceil(fMetrics.descent - fMetrics.top)+2;
        int h = (int)nFontHeight;
    	
        // The bitmap is 20 line heights tall and the baseline sits at h / 2 + 4, e.g. 19 for h =
        // 30; content must measure at least one pixel wide, since createBitmap rejects a zero
        // width.
        Bitmap bitmap = Bitmap.createBitmap(w, 20*h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textPaint.setStrokeWidth(0);
        textPaint.setColor(color);
        int off = h / 2 +4;
        canvas.drawText(content, 0, off, textPaint);
        return bitmap;
    }

    static public int dip2px(Context context, float dpValue) 
	{  
	   final float scale = context.getResources().getDisplayMetrics().density;  
	   // Adding 0.5 before the cast rounds positive results to the nearest pixel: 11 dp at density
	   // 1.5 gives 16.5 + 0.5, cast to 17.
	   return (int) (dpValue * scale + 0.5f);  
	} 
    
    static public int px2dip(Context context, float pxValue) 
	{  
	   final float scale = context.getResources().getDisplayMetrics().density;  
	   return (int) (pxValue / scale + 0.5f);  
	} 
    
    static public Bitmap getThumbFromUrl(String aUrl, int scale) {
		Bitmap tBitmap = null;
		if (aUrl == null) 
		{
			return null;
		}
		URL url;
		InputStream is;
		byte[] data;
		try {
			url = new URL(aUrl);
			is = (InputStream) url.getContent();

			// The whole body is buffered in memory because the same bytes are decoded twice, first
			// for bounds and then for pixels.
			BufferedInputStream bis = new BufferedInputStream(is, 4096);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] isBuffer = new byte[4096];
			int len;
			while ((len = bis.read(isBuffer)) != -1) {
				out.write(isBuffer, 0, len);
			}
			out.close();
			bis.close();
			data = out.toByteArray();
		} catch (MalformedURLException e) {
			Log.e("Image loader error", aUrl + "URL地址不存在");
			return null;
		} catch (IOException e) {
			Log.e("Image loader error", aUrl + "文件地址不存在");
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// The sample size is the height divided by scale, kept between 1 and 3; e.g. height 1000 and
		// scale 200 gives 5, which is capped to 3.
		int sampleSize = (int) (opts.outHeight / ((float) scale));
		// A scale of 0 makes the quotient infinite for any positive height, which casts to
		// Integer.MAX_VALUE and is then capped to 3.
		if (sampleSize <= 0)
			sampleSize = 1;
		else if (sampleSize > 3)
			sampleSize = 3;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		try {
			tBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (OutOfMemoryError e) {
			// An out-of-memory decode requests garbage collection and returns null without
			// retrying.
			System.gc();
			tBitmap = null;
		}
		return tBitmap;
	}
    
    static public Bitmap getBitmapByWidthHeight(String path, int w, int h) 
	{   
        BitmapFactory.Options op = new BitmapFactory.Options();   
      
        // inJustDecodeBounds如果设置为true,仅仅返回图片实际的宽和高,宽和高是赋值给opts.outWidth和opts.outHeight;   
        op.inJustDecodeBounds = true;   
        Bitmap bmp = BitmapFactory.decodeFile(path, op); // 获取尺寸信息   
        
         
        // Integer division, so w and h must be non-zero; a 2000x1500 image with w = h = 500 gives
        // ratios 4 and 3, and an image smaller than the target gives 0, which BitmapFactory treats
        // as 1.
        int wRatio = op.outWidth / w;   
        int hRatio = op.outHeight / h;   
      
        // 取宽高缩放比中较大的一个
        int ratio = wRatio > hRatio ? wRatio : hRatio;   
        op.inSampleSize = ratio;   
      
        // inJustDecodeBounds设置为false,解码Bitmap对象   
        op.inJustDecodeBounds = false;   
        bmp = BitmapFactory.decodeFile(path, op);   
        
        return bmp;   
    } 
}
