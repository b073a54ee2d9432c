/*
 * Builds a popup view that shows a bitmap stretched over a box sized to fit the screen, and lets
 * callers lay invisible clickable rectangles over it, given in bitmap pixels. The constructor
 * computes one scale factor that fits the bitmap inside the display and stores it before laying
 * out, because the layout size depends on it. addClickArea reuses the same scale and the same 0.95
 * factor, so click areas line up with the drawn image.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.Logger;

@SuppressLint("ViewConstructor")
public class DefaultImagePopupView extends RelativeLayout {
	/**
	 * Ratio from bitmap pixels to screen pixels, set once in the constructor and read by both
	 * buildLayout and addClickArea.
	 */
	protected float scale;

	public DefaultImagePopupView(Context context, Bitmap bitmap) {
		super(context);

		// Must run before buildLayout, which reads this field to size the view; until then it is
		// still 0.
		this.scale = computeScale(bitmap);

		buildLayout(bitmap);
	}

	private void buildLayout(Bitmap bitmap) {
		setBackgroundColor(Color.TRANSPARENT);

		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bitmap);
		// FIT_XY stretches the bitmap to the view bounds, but both axes use the same scale, so the
		// aspect ratio holds up to integer truncation.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Example: an 800x1200 bitmap on a 1080x1920 display gives scale 1.35, so the view is
		// 1026x1539 pixels.
		setLayoutParams(new RelativeLayout.LayoutParams(
				(int)(bitmap.getWidth() * scale * 0.95f), 
				(int)(bitmap.getHeight() * scale * 0.95f)));
	}

	@SuppressWarnings("deprecation")
	private float computeScale(Bitmap bitmap) {
		// Returned when the display lookup throws, which keeps the view at 95% of the bitmap's own
		// pixel size.
		float scale = 1;

		try {
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int windowWidth;
			int windowHeight;
			// Display.getSize is not available before HONEYCOMB_MR2, so older systems use the
			// deprecated width and height getters.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				windowWidth = display.getWidth();
				windowHeight = display.getHeight();
			} else {
				Point p = new Point();
				display.getSize(p);
				windowWidth = p.x;
				windowHeight = p.y;
			}

			float scaleX = (float)windowWidth / bitmap.getWidth();
			float scaleY = (float)windowHeight / bitmap.getHeight();

			// The smaller ratio makes both dimensions fit; with the example above, scaleX 1.35
			// beats scaleY 1.6.
			scale = Math.min(scaleX, scaleY);
		} catch (Exception e) {
			Logger.debug("DefaultImagePopupView", e.toString());
		}

		return scale;
	}

	/**
	 * Places a transparent clickable view over the given bitmap-pixel rectangle. The caller's
	 * Rect is left unchanged, so the same area can be placed again.
	 */
	public void addClickArea(Rect rect, OnClickListener listener) {
		// The click area has no background or content, so it stays transparent and only receives
		// taps.
		View clickAreaView = new View(getContext());
		clickAreaView.setOnClickListener(listener);

		// Coordinates are multiplied by scale and the 0.95 factor used for the view size, and
		// truncated to whole pixels.
		rect = new Rect(
				(int)(rect.left * scale * 0.95f),
				(int)(rect.top * scale * 0.95f),
				(int)(rect.right * scale * 0.95f),
				(int)(rect.bottom * scale * 0.95f)
				);

		// The scaled width and height size the view, and the margins place it relative to this
		// layout's top-left corner.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		params.leftMargin = rect.left;
		params.topMargin = rect.top;
		addView(clickAreaView, params);
	}
}
