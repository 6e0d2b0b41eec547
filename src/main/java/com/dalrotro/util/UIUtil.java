/*
 * Static Android UI helpers: a shared touch listener that dims a view's background while it is
 * pressed, monospace text measuring and drawing into a bitmap, dp/px conversion at the display
 * density, a centred toast with a custom layout, and a grey placeholder text view attached to a
 * list as its empty view. The helpers share no state except the single listener instance.
 */
package com.dalrotro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.kmcclientrelease.R;

public class UIUtil
{
	private static final float[] BUTTON_PRESSED = new float[] { 2.0f, 0, 0, 0, -50, 0, 2.0f, 0, 0, -50, 0, 0, 2.0f, 0,
			-50, 0, 0, 0, 5.0f, 0 };
	private static final float[] BUTTON_RELEASED = new float[] { 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0,
			0, 0, 0, 1.0f, 0 };
	
	/**
	 * One listener instance is shared by every view passed to setButtonStateChangeListener. It
	 * changes the alpha of the view's background Drawable, so the view must have a background or
	 * getBackground() returns null.
	 */
	private static final View.OnTouchListener touchListener=new View.OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.getBackground().setAlpha(200);
				System.out.println("ACTION_DOWN!!!");
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.getBackground().setAlpha(255);
				System.out.println("ACTION_UP!!!");
			}

			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs after the alpha change.
			return false;
		}

	};
	public static void setButtonStateChangeListener(View v)
	{
		v.setOnTouchListener(touchListener);
	}
	/**
	 * widths must hold at least text.length() entries, because Paint.getTextWidths writes one
	 * advance per character. The paint settings match getTextBitmap, so the measured widths agree
	 * with the drawn text.
	 */
	public static void getTextWidths(float[] widths, int fontsize, String text)
	{
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.getTextWidths(text, widths);
	}

	public static Bitmap getTextBitmap(int fontsize, int color, String text)
	{
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE);
		// The width is truncated to int. An empty text measures 0, and Bitmap.createBitmap rejects
		// a zero width.
		int PIC_WIDTH = (int) paint.measureText(text);
		Paint.FontMetrics fMetrics = paint.getFontMetrics();
		// One line's height is top to descent, rounded up, plus 2 px, and the bitmap is 20 such
		// lines tall. For example, top -30.2 and descent 8.1 give ceil(38.3)+2 = 41, so the bitmap
		// is 820 px high.
		int label_height = (int) (Math.ceil(fMetrics.descent - fMetrics.top) + 2);
		int PIC_HEIGHT = label_height * 20;
		Bitmap bitmap = Bitmap.createBitmap(PIC_WIDTH, PIC_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setStrokeWidth(0);
		paint.setColor(color);
		// The baseline sits at half a line height plus 4, using integer division: with 41 that is
		// 20+4 = 24 px from the top.
		canvas.drawText(text, 0, label_height / 2 + 4, paint);
		return bitmap;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5+0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// This uses the same rounding in reverse: 5 px at density 1.5 gives 3.33+0.5, which
		// truncates to 3 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * resId is a string resource shown in the toast_message layout's text view. duration goes
	 * straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void showMessageDialog(Context context, LayoutInflater inflater, int resId, int duration)
	{
		View v = inflater.inflate(R.layout.toast_message, null);
		TextView tv = (TextView) v.findViewById(R.id.toast_messagecontent);
		tv.setText(resId);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(v);
		toast.show();
	}
	public static void setEmptyView(Context context,ListView lv,int resId)
	{
		TextView emptyView = new TextView(context);
		emptyView.setTextColor(Color.LTGRAY);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText(resId);
        emptyView.setGravity(Gravity.CENTER);
        // The placeholder starts GONE; ListView.setEmptyView then shows it or hides it as the
        // adapter becomes empty or filled. The list must already have a ViewGroup parent, because
        // the text view is appended to that parent.
        emptyView.setVisibility(View.GONE);
        ((ViewGroup)lv.getParent()).addView(emptyView);
        lv.setEmptyView(emptyView);
	}
}
