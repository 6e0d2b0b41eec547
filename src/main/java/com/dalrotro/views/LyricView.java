/*
 * Draws one line of lyric text twice: first in the normal color, then in the highlight color
 * clipped to a rectangle whose width comes from updateHightWidth, so a colored fill grows across
 * the text. setLyric measures the text with the view's paint, places the text rectangle for left
 * or right alignment, resets the highlight to zero width and caches each character's width.
 * setWidth and setTextAlign must come before setLyric, because it reads both when placing the
 * text. getMaxWidth and getWidthByIndex read the cached widths, so a caller can turn a character
 * index into a highlight width.
 */
package com.dalrotro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.dalrotro.util.Image;

public class LyricView extends View {
	protected Context context = null;
	private Paint m_Paint = null;
	private String m_strLyric = "";

	private int m_normalColor = 0xFFFFFFFF;
	private int m_hightColor = 0xFF31B6E7;
	private Align m_align = Align.LEFT;
	private int m_textSize = 15;
	/**
	 * Bounds of the whole measured lyric; the highlight clip is intersected with it.
	 */
	private RectF m_bgRect = new RectF();
	/**
	 * Left, top and bottom follow m_bgRect; onDraw recomputes the right edge as left plus
	 * m_hightWidth on every frame.
	 */
	private RectF m_hightRect = new RectF(0, 0, 0, 0);

	private float m_hightWidth = 0.0f;
	private int m_drawX = 0;
	private int m_drawY = 0;
	private int m_width = 0;

	public LyricView(Context context) {
		super(context);
		this.context = context;
		m_textSize = Image.dip2px(context, 15);
		initPaint();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		m_textSize = Image.dip2px(context, 15);
		initPaint();
	}

	/*
	 * 获取歌词显示的全部宽度
	 */
	public float getFullWidth() {
		return Image.getStringWidths(m_textSize, m_strLyric);
	}

	/*
	 * 设置歌词显示的宽度
	 */
	public void setWidth(int width) {
		m_width = width;
	}

	/*
	 * 设置歌词的对齐方式
	 */
	public void setTextAlign(Align align) {
		m_align = align;
	}

	/*
	 * 更新高亮处宽度
	 */
	public void updateHightWidth(float hightWidth) {
		m_hightWidth = hightWidth;
		invalidate();
	}

	/*
	 * 设置歌词颜色
	 */
	public void setLyricColor(int normalColor, int hightColor) {
		m_normalColor = normalColor;
		m_hightColor = hightColor;
	}

	/*
	 * 设置文字大小
	 */
	public void setTextSize(int textSize) {
		m_textSize = textSize;
		m_Paint.setTextSize(m_textSize);
	}

	/*
	 * 设置要显示的歌词
	 */
	public void setLyric(String strLyric) {
		m_strLyric = strLyric;
		int w = getStringWidth(m_strLyric);
		int h = getFontHeight();
		// For RIGHT the text ends at m_width, e.g. m_width 300 and a 120 px wide lyric give a left
		// edge and drawX of 180. Any other alignment keeps the rectangle and drawX from before.
		if (m_align == Align.LEFT) {
			m_bgRect.left = 0;
			m_bgRect.top = 0;
			m_bgRect.right = w;
			m_bgRect.bottom = h;
			m_drawX = 0;
		} else if (m_align == Align.RIGHT) {
			m_bgRect.left = m_width - w;
			m_bgRect.top = 0;
			m_bgRect.right = m_width;
			m_bgRect.bottom = h;
			m_drawX = m_width - w;
		}
		m_hightRect.left = m_bgRect.left;
		m_hightRect.top = m_bgRect.top;
		// Right equals left, so the highlight starts empty until updateHightWidth supplies a
		// width.
		m_hightRect.right = m_bgRect.left;
		m_hightRect.bottom = m_bgRect.bottom;
		// Sized by character count, so index i of getMaxWidth and getWidthByIndex is the i-th
		// character.
		m_textWidths = new float[m_strLyric.length()];
		getTextWidths(m_textWidths);
		invalidate();
	}

	private void initPaint() {
		m_Paint = new Paint();
		m_Paint.setTextSize(m_textSize);
		m_Paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The baseline sits at half the font height plus 4 px, taken from the paint's text size at
		// this point.
		m_drawY = getFontHeight() / 2 + 4;
	}

	protected void onDraw(Canvas canvas) {
		canvas.save();
		m_Paint.setColor(m_normalColor);
		canvas.drawText(m_strLyric, m_drawX, m_drawY, m_Paint);
		canvas.restore();

		m_hightRect.right = m_hightRect.left + m_hightWidth;
		canvas.save();
		m_Paint.setColor(m_hightColor);
		// Both clips together show the highlight color only over the part of the text left of
		// m_hightWidth, drawn on top of the normal-colored pass.
		canvas.clipRect(m_bgRect);
		canvas.clipRect(m_hightRect, Region.Op.INTERSECT);
		canvas.drawText(m_strLyric, m_drawX, m_drawY, m_Paint);
		canvas.restore();

		super.onDraw(canvas);
	}

	private int getStringWidth(String str) {
		return (int) m_Paint.measureText(str);
	}

	private int getFontHeight() {
		FontMetrics fMetrics = m_Paint.getFontMetrics();

		// FontMetrics.top is negative (above the baseline), so descent minus top is the full glyph
		// height; it is rounded up and padded by 2 px.
		return (int) (Math.ceil(fMetrics.descent - fMetrics.top) + 2);
	}

	private float[] m_textWidths;

	/*
	 * 获取歌词每个字的宽度
	 */
	public void getTextWidths(float[] widths) {
		Image.getTextWidths(widths, m_textSize, m_strLyric);
	}

	/**
	 * Sums the widths of characters 0 through idx inclusive, e.g. widths 10, 12, 8 with idx 1 give
	 * 22. An index out of range, or no lyric set yet, gives 0.
	 */
	public int getMaxWidth(int idx) {
		if (m_textWidths == null || idx >= m_textWidths.length || idx < 0)
			return 0;
		float f = 0;
		for (int i = 0; i <= idx; i++) {
			f += m_textWidths[i];
		}
		return (int) f;
	}

	/**
	 * Width of one character, truncated to int; 0 for an index outside the cached array or before
	 * any setLyric.
	 */
	public int getWidthByIndex(int idx) {
		return m_textWidths == null || idx >= m_textWidths.length || idx < 0 ? 0
				: (int) m_textWidths[idx];
	}
}
