package com.prirelix.tablisto.classes.help.intro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.R;
import android.support.v4.content.ContextCompat;

/**
 * Draws a row of small rounded lines, one per page,
 * highlighting the line of the current position.
 */
public class ViewpagerIndicator extends View
{

	private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	private boolean centered;
	private float lineWidth;
	private float gapWidth;

	private int count;
	private int currentPosition;

	public ViewpagerIndicator(Context context)
	{
		super(context);
		init();
	}

	public ViewpagerIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ViewpagerIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// In the layout editor, resource lookups are skipped, leaving zero widths, default paints
		// and centered false.
		if (isInEditMode())
			return;

		unselectedPaint.setColor(ContextCompat.getColor(getContext(), R.color
				.viewpager_dots_line_indicator_unselected_color));

		selectedPaint.setColor(ContextCompat.getColor(getContext(), R.color
				.viewpager_dots_line_indicator_selected_color));

		lineWidth = getResources().getDimension(R.dimen
				.viewpager_dots_line_indicator_line_width);

		gapWidth = getResources().getDimension(R.dimen
				.viewpager_dots_line_indicator_gap_width);

		setStrokeWidth(getResources().getDimension(R.dimen
				.viewpager_dots_line_indicator_stroke_width));

		centered = true;
	}

	/**
	 * <p>Set whether the indicator should be centered.</p>
	 * @param centered default true
	 */
	public void setCentered(boolean centered)
	{
		this.centered = centered;
		invalidate();
	}

	/**
	 * <p>Set the color of unselected lines.</p>
	 */
	public void setUnselectedColor(int color)
	{
		unselectedPaint.setColor(color);
		invalidate();
	}

	public int getUnselectedColor()
	{
		return unselectedPaint.getColor();
	}

	/**
	 * <p>Set the color of the selected line.</p>
	 */
	public void setSelectedColor(int color)
	{
		selectedPaint.setColor(color);
		invalidate();
	}

	public int getSelectedColor()
	{
		return selectedPaint.getColor();
	}

	/**
	 * <p>Set the width of the lines.</p>
	 */
	public void setLineWidth(float height)
	{
		lineWidth = height;
		invalidate();
	}

	public float getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * <p>Set the stroke width.</p>
	 */
	public void setStrokeWidth(float define)
	{
		selectedPaint.setStrokeWidth(define);
		unselectedPaint.setStrokeWidth(define);
		invalidate();
	}

	/**
	 * <p>Get the stroke width of the selected paint.</p>
	 */
	public float getStrokeWidth()
	{
		return selectedPaint.getStrokeWidth();
	}

	/**
	 * <p>Set the space width between lines.</p>
	 */
	public void setGapWidth(float gapWidth)
	{
		this.gapWidth = gapWidth;
		invalidate();
	}

	public float getGapWidth()
	{
		return gapWidth;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float lineWithGapWidth = lineWidth + gapWidth;
		// The last line has no trailing gap. For example, count 4, lineWidth 8 and gapWidth 4 give
		// a step of 12 and a width of 4*12-4 = 44. With count 0 nothing is drawn.
		float indicatorWidth = count * lineWithGapWidth - gapWidth;
		float paddingTop = getPaddingTop();
		float paddingLeft = getPaddingLeft();
		float paddingRight = getPaddingRight();
		float paddingBottom = getPaddingBottom();
		// This is the vertical midline of the content area; each line is centered on it.
		float top = paddingTop + (getHeight() - paddingTop - paddingBottom) / 2.0f;
		float left = paddingLeft;

		if (centered)
		{
			// For example, a content width of 100 and an indicator width of 44 give left =
			// paddingLeft + 28.
			left += ((getWidth() - paddingLeft - paddingRight) / 2.0f) - (indicatorWidth / 2.0f);
		}

		for (int i = 0; i < count; i++)
		{
			float start = left + (i * lineWithGapWidth);
			float stop = left + (i * lineWithGapWidth) + lineWidth;
			// The rect is lineWidth wide and stroke width tall, drawn with a 4 px corner radius.
			rect.set(start, top - getStrokeWidth() / 2.0f, stop, top + getStrokeWidth() / 2.0f);

			// A currentPosition outside 0 to count-1 leaves every line unselected.
			canvas.drawRoundRect(rect, 4.0f, 4.0f, i == currentPosition ? selectedPaint :
					unselectedPaint);
		}
	}

	public void setCurrentPosition(int currentPosition)
	{
		this.currentPosition = currentPosition;
		invalidate();
	}

	/**
	 * This setter alone neither invalidates nor requests layout; set the count before the view is
	 * measured and drawn.
	 */
	public void setCount(int count)
	{
		this.count = count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * The width follows the same formula as onDraw plus horizontal padding; for example, 4 lines
	 * of 8 with gaps of 4 give 44 plus padding.
	 */
	private int measureWidth(int measureSpec)
	{
		float result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Calculate the width according the views count
			result = getPaddingLeft() + getPaddingRight() + (count * lineWidth) + ((count - 1) * gapWidth);

			// Respect AT_MOST value if that was what is called for by measureSpec
			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		// Rounding up keeps fractional dimension values from cutting off the last pixel.
		return (int) Math.ceil(result);
	}

	/**
	 * The unconstrained height is the stroke width plus vertical padding, independent of
	 * lineWidth.
	 */
	private int measureHeight(int measureSpec)
	{
		float result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Measure the height
			result = selectedPaint.getStrokeWidth() + getPaddingTop() + getPaddingBottom();

			// Respect AT_MOST value if that was what is called for by measureSpec
			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return (int) Math.ceil(result);
	}

}
