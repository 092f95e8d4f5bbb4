/*
 * Draws text with an outline: every frame paints the text once as a stroke in strokeColor, then
 * again as a fill in the current text colour on top. Stroke width and colour come from the view's
 * attributes or from a text appearance, and the measured width grows to leave room for the stroke.
 */
package gov.lordenor.android.hk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lordenor.starhoppers3.R;

public class OutlineTextView extends AppCompatTextView {

	private float strokeWidth;
	private int fillColor;
	private int strokeColor;

	/**
	 * Without attributes, both stroke fields stay at 0 until the setters are called.
	 */
	public OutlineTextView(Context context) {
		super(context);
		initAttributes(null, 0);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	private void initAttributes(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			// The stroke colour falls back to the text colour.
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.OutlineTextView, defStyle, 0);
			if (a != null) {
				strokeWidth = a.getDimension(R.styleable.OutlineTextView_strokeWidth, 0);
				strokeColor = a.getColor(R.styleable.OutlineTextView_strokeColor, getCurrentTextColor());
				a.recycle();
			} else {
				strokeWidth = 0;
				strokeColor = getCurrentTextColor();
			}
		}
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	/**
	 * This replaces the normal text drawing, since super.onDraw is never called. Both passes use
	 * the TextView's own paint at x = strokeWidth and the first line's baseline, so the text is
	 * drawn as a single line.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		fillColor = getCurrentTextColor();
		ColorStateList fillColors = getTextColors();

		final float x = strokeWidth > 0 ? strokeWidth : 0;
		final Paint paint = getPaint();

		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		canvas.drawText(getText().toString(), x, getBaseline(), paint);

		// The paint is put back to fill with zero width, so the fill pass and any other use of the
		// shared paint draw plain text.
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);

		setTextColor(fillColors);
		paint.setColor(fillColor);
		canvas.drawText(getText().toString(), x, getBaseline(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Widen by the stroke on both sides to leave room for the outline; the height already
		// holds the padding.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(
				(int) (this.getMeasuredWidth() + (2 * strokeWidth)), this
						.getMeasuredHeight());
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}

	/**
	 * Unlike setStrokeColor, this neither invalidates nor remeasures, so the new width appears at
	 * the next draw and measure.
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void setTextAppearance(Context context, int resId) {
		super.setTextAppearance(context, resId);

		TypedArray a = context.obtainStyledAttributes(resId,
				R.styleable.OutlineTextView);

		if (a != null) {
			strokeWidth = a.getDimension(R.styleable.OutlineTextView_strokeWidth, 0);
			strokeColor = a.getColor(R.styleable.OutlineTextView_strokeColor, getCurrentTextColor());
			a.recycle();
		}
	}
}
