/*
 * Activity that lets the user pick a color as HSV from a vertical hue strip and a square
 * saturation/value field, then returns it under the extra "RETURN_COLOR" when Back is pressed. The
 * bitmaps depend on the display size, so show creates them when the window first gains focus, and
 * the touch handlers assume this has already happened. drawGradient paints the field for the
 * current hue into bitmapBufferGradient. drawSelected copies that buffer into the displayed
 * bitmapGradient, draws the pointer and recomputes selectedColor and the preview.
 */
package ru.daltano.rreader.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import ru.daltano.rreader.R;

public class ColorPicker extends Activity {

	ImageView hue, gradient;
	Bitmap bitmapHue, bitmapBufferGradient, bitmapGradient;

	float selectedHue = 0;
	/**
	 * ARGB start color; show converts it to HSV to place both pointers.
	 */
	int selectedColor = -0xff01;

	/**
	 * Pointer position in gradient-bitmap pixels: x gives saturation, and y gives value counted
	 * from the bottom.
	 */
	int xSaturation;
	int yValue;
	
	private int POINTER_RADIUS = 5;
	
	Paint paintHsvPointer;
	Paint paintHuePointer;
	View selected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		hue = (ImageView) findViewById(R.id.hue);
		gradient = (ImageView) findViewById(R.id.gradient);
		
		selected = findViewById(R.id.selected);
		selected.setBackgroundColor(selectedColor );
		
		
		
		paintHsvPointer = new Paint();
		paintHsvPointer.setColor(Color.BLACK);
		paintHsvPointer.setStyle(Style.STROKE);
		
		paintHuePointer = new Paint(paintHsvPointer);
		paintHuePointer.setStyle(Style.FILL_AND_STROKE);		
	
		
		this.hue.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent motionEvent) {
				Log.i("ACTION", "" + motionEvent.getAction());
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// Top of the strip gives 360 and the bottom gives 0; with height 200 and y =
					// 50, hue = 360 * 150 / 200 = 270.
					selectedHue = 360 * (bitmapHue.getHeight() - motionEvent.getY())
							/ bitmapHue.getHeight();
					// Order matters: the field is repainted for the new hue before drawSelected
					// copies it, and the strip is redrawn so its marker moves; the
					// saturation/value pointer keeps its place.
					drawGradient(bitmapBufferGradient, selectedHue);
					drawHue(bitmapHue);
					drawSelected();
					gradient.invalidate();
					hue.invalidate();
					return true;
				}
				return false;
			}

		});
		this.gradient.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Handles every action type, including moves, so dragging updates the color
				// continuously.
				yValue =  (int)motionEvent.getY();
				xSaturation =(int)motionEvent.getX();
				drawSelected();
				gradient.invalidate();
				return true;
			}

		});
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("RETURN_COLOR", selectedColor);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	private void drawSelected(){
		// With height 200 and yValue 50, v = 0.75; s runs from 0 at the left edge toward 1 at the
		// right.
		float v = (bitmapBufferGradient.getHeight() - yValue) * 1f / bitmapBufferGradient.getHeight();
		float s = xSaturation * 1f/ bitmapBufferGradient.getWidth();
		
		selectedColor = Color
				.HSVToColor(0xff, new float[] { selectedHue, s, v });
		
		selected.setBackgroundColor(selectedColor);
		
		// Copying the clean buffer first clears the previous pointer circle before the new one is
		// drawn.
		Canvas c = new Canvas (bitmapGradient);
		c.drawBitmap(bitmapBufferGradient, 0, 0, null);
		
		c.drawCircle(xSaturation, yValue, POINTER_RADIUS, paintHsvPointer);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus can change many times, but show only sets up when bitmapHue is still null.
		super.onWindowFocusChanged(hasFocus);
		Display display = getWindowManager().getDefaultDisplay();
		show(display);
	}

	private void show(Display display) {
		
		if (bitmapHue == null) {
			
			// Uses the shorter display side minus 10 scaled units; on a 500-wide display at
			// scaledDensity 1 this gives 490, so h = 392, the strip is 98x392 and the field is
			// 392x392.
			int width = display.getWidth();

			if (width > display.getHeight()) {
				width = display.getHeight();
			}

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			float scaledDensity = metrics.scaledDensity;
			width = (int) (width - 10 * scaledDensity);

			int h = width * 4 / 5;

			bitmapHue = Bitmap.createBitmap(width / 5, h, Config.ARGB_8888);
			bitmapBufferGradient = Bitmap.createBitmap(h, h, Config.ARGB_8888);
			bitmapGradient = Bitmap.createBitmap(h, h, Config.ARGB_8888);

			float [] hsv = new float[3];
			// Moves the start color's saturation to x and its value to an inverted y, matching how
			// drawSelected reads them back.
			Color.RGBToHSV((selectedColor&0xff0000) >> 16, (selectedColor&0xff00) >> 8, selectedColor&0xff,
					hsv);
			selectedHue = hsv[0];
			xSaturation = (int)(bitmapBufferGradient.getWidth()*hsv[1]);
			yValue =  bitmapBufferGradient.getHeight() - (int)(bitmapBufferGradient.getHeight()*hsv[2]);
			
			drawHue(bitmapHue);

			drawGradient(bitmapBufferGradient, selectedHue);

			hue.setImageBitmap(bitmapHue);
			gradient.setImageBitmap(bitmapGradient);
			
			drawSelected();			
		}
	}

	private void drawHue(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);

		// Colors run around the hue circle from bottom to top, so a y position matches the hue
		// computed in the strip's touch handler.
		GradientDrawable rgbGradient = new GradientDrawable(
				Orientation.BOTTOM_TOP, new int []{0xffff0000,0xfeffff00,0xff00ff00,0xfe00ffff,
						 0xff0000ff,0xfeff00ff, 0xffff0000});
		rgbGradient.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		rgbGradient.draw(canvas);
		
		// Inverse of the touch mapping; with height 200 and hue 270, y = 50.
		int y =(int)( bitmap.getHeight() *(360- selectedHue) / 360) ;
		canvas.drawCircle(0, y, POINTER_RADIUS, paintHuePointer);
		canvas.drawCircle(bitmap.getWidth(), y, POINTER_RADIUS, paintHuePointer);		
		canvas.drawLine(0, y, bitmap.getWidth(), y, paintHuePointer);	
		
	}

	private void drawGradient(Bitmap bitmap, float hue) {
				
		// The bitmap is square, so w and h are the same size. The index (w - column - 1) * h + row
		// puts value 0 (column 0) on the bottom pixel row and saturation across each row.
		int w = bitmap.getHeight();
		int h = bitmap.getWidth();	
		
		int[] colors = new int[w*h];
		
		Log.i("SIZE", "" + colors.length);
		
		float[] hsv = new float[3];
		
		// saturation grows to the right, value grows upwards
		for (int row = 0; row < h; row++) {

			for (int column =  0; column < w; column++) {

				hsv[0] = hue;
				hsv[1] = (float) (row * 1.0 / h);
				hsv[2] = (float) ( column * 1.0 / w);
				int color = Color.HSVToColor(0xff, hsv);
				 colors[(w - column -1)*h + row] = color;

			}

		}
		
		bitmap.setPixels(colors, 0, h, 0, 0, h, w);
	}
}
