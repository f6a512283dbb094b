package com.belrinex.BioRes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * A thumbnail that shows its bitmap, or its text when no bitmap is set.
 */
public class AltImageView extends ImageView {
	private String text = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AltImageView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) (96 * density);
		// ImageView measures at least the minimum size, so the text is visible without a bitmap
		setMinimumWidth(size);
		setMinimumHeight(size);
		setMaxWidth(size);
		setMaxHeight(size);
		setAdjustViewBounds(true);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null && text != null) {
			float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(text, getWidth() / 2f, y, paint);
		}
	}
}
