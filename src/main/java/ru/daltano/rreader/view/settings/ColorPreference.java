/*
 * Preference that stores an opaque ARGB color as an int and edits it in a dialog holding a
 * vertical hue strip, a square saturation-value field and a text field. selectedColor is the state
 * all parts share: touches on the strip or field, or text typed in the field, change it, and the
 * draw methods then repaint the bitmaps from it. The bitmaps are created only once the dialog view
 * has been laid out, in a posted call to show, because their size depends on the view width. OK
 * persists the color and updates the swatch in the preference row; cancel restores the persisted
 * value.
 */
package ru.daltano.rreader.view.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.daltano.rreader.R;

public class ColorPreference extends DialogPreference  {
	Paint paintHsvPointer;
	Paint paintContour;
	Paint paintHuePointer;
	int selectedColor;
	ImageView hue;
	ImageView gradient;
	View selected;
	Bitmap bitmapHue;
	Bitmap bitmapGradient;
	Bitmap bitmapBufferGradient;
	View selectedSummary;
	private int defaultColor;
	EditText etColor;

	/**
	 * Radius in pixels of the pointer circles drawn on the field.
	 */
	private int POINTER_RADIUS = 5;
	/**
	 * Last hue chosen, kept so that a gray color, whose own hue is undefined, still shows the hue
	 * the user picked.
	 */
	private float selectedHue;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		create();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		create();
	}

	private void create() {
	   	setDialogLayoutResource(R.layout.color_picker);
    	setPositiveButtonText(android.R.string.ok);
    	setNegativeButtonText(android.R.string.cancel);
    	setDialogIcon(null);
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		init(view);
		// Posted so it runs after layout, when the view has a non-zero width to size the bitmaps.
		view.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
				show(dm, view.getWidth(), view.getHeight());
			}
		});
		return view;
	}

	private TextWatcher watcher;
	
	{
		// Checks typed text as it changes: either "#" followed by at most six hex digits, or plain
		// decimal digits up to 16777215, the largest 24-bit value. A change that breaks this is
		// removed again from the field.
		watcher = new TextWatcher() {
			
			private Set<Character> digits = new HashSet<Character>(Arrays.asList('0','1','2','3','4','5','6','7','8','9'));
			private Set<Character> hex = new HashSet<Character>(Arrays.asList('0','1','2','3','4','5','6','7','8','9', 'a', 'b', 'c', 'd', 'e', 'f'));
		    
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// Set when the text is refused; a refused deletion stays in the field, unparsed.
			private boolean refused;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refused = false;
				if (s.length()>0) {
					boolean toContinue = true;
					Editable e = etColor.getText();
					if (s.charAt(0)=='#') {
					    for (int j=1; j<s.length(); j++) {
					    	char ch = Character.toLowerCase(s.charAt(j));
					        if (!hex.contains(ch)) {
					        	// Removes only the inserted span, leaving the earlier text.
					        	e.delete(start,start+count);
					        	toContinue = false;
					        	break;
					        }
					    }
					    // Seven characters is "#" plus six hex digits.
					    if (toContinue && e.toString().length()>7) e.delete(start,start+count);
				    } else {
					    for (int j=0; j<s.length(); j++) {
					        if (!digits.contains(s.charAt(j))) {
					        	e.delete(start,start+count);
					        	toContinue = false;
					        	break;
					        }
					    }
					    if (toContinue) {
					    	if (Long.parseLong(e.toString())>16777215) e.delete(start,start+count);
					    }
				    }
				    refused = !toContinue;
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (refused) return;
				int c;
				String color = s.toString();
				if (color.length()>0) {
					if (color.startsWith("#")) 
					{
						if (color.length()>1) {
							c = Integer.parseInt(color.substring(1), 16);
						} else c = 0;
					}
					else c = Integer.parseInt(color);
				} else c = 0;
				// Alpha is forced to opaque: "#ff8000" gives 0xFFFF8000, decimal "255" gives
				// 0xFF0000FF, and an empty field or a lone "#" gives black.
				setSelected(0xFF000000 | c);
				drawHue();
				drawGradient();
				drawSelected();
			}
		};
		
	}
	
	private void init(View view) {
		hue = (ImageView)view.findViewById(R.id.hue);
		gradient = (ImageView)view.findViewById(R.id.gradient);
		selected = view.findViewById(R.id.selectedColor);
		etColor = (EditText)view.findViewById(R.id.etColor);
		// updateInput runs after the watcher is attached, but it detaches the watcher while it
		// sets the text.
		etColor.addTextChangedListener(watcher);
		updateInput();
		
		paintHsvPointer = new Paint();
		paintHsvPointer.setColor(0xFF000000);
		paintHsvPointer.setStyle(Paint.Style.STROKE);
		
		paintHuePointer = new Paint(paintHsvPointer);
		paintHuePointer.setStyle(Paint.Style.FILL_AND_STROKE);

		paintContour = new Paint();
		paintContour.setStyle(Paint.Style.STROKE);
		paintContour.setColor(0xFF888888);
		
		// Only the first touch counts on the hue strip, while the field below follows every move.
		// Order matters here: drawGradient refills the buffer with the new hue, and drawSelected
		// then copies it to the shown bitmap.
		hue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					changeHue(event.getY());
					drawGradient();
					drawHue();
					drawSelected();
					return true;
				}
				return false;
			}
		});
		
		gradient.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeGradient((int)event.getY(), (int)event.getX());
				drawSelected();
				return true;
			}
		});
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A missing default gives 0, which as ARGB is fully transparent.
		defaultColor = (defaultValue==null) ? 0 : (Integer)defaultValue;
		if (restoreValue) {
			setSelected(getPersistedInt(defaultColor));
		} else {
			setSelected(defaultColor);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a decimal integer string.
		return Integer.parseInt(a.getString(index));
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			persistInt(selectedColor);
			selectedSummary.setBackgroundColor(selectedColor);
		} else {
			setSelected(getPersistedInt(defaultColor));
			updateInput();
			drawGradient();
			drawSelected();
			drawHue();
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.color_picker_item, parent, false);

        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(getTitle());
        TextView summary = (TextView) row.findViewById(android.R.id.text2);
        summary.setText(getSummary());
        selectedSummary = row.findViewById(R.id.selectedColor);
		selectedSummary.setBackgroundColor(selectedColor);
		return row;
	}
	
	/**
	 * Takes 30 scaled pixels off the width, then gives 70% to a square field and 30% to a hue
	 * strip of the same height. A 330 px view at density 1 leaves 300, so the field is 210 by 210
	 * and the strip 90 by 210.
	 */
	private void show(DisplayMetrics dm, int width, int height) {
		width = (int)(width-30*dm.scaledDensity);
		int w = width*7/10, h;
        h = w;
		bitmapHue = Bitmap.createBitmap(width*3/10,h,Bitmap.Config.ARGB_8888);
		bitmapBufferGradient = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		bitmapGradient = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        drawHue();
        drawGradient();
		hue.setImageBitmap(bitmapHue);
		gradient.setImageBitmap(bitmapGradient);
		drawSelected();
	}

	/**
	 * Grays, black and white have no hue of their own, so the last hue chosen or shown is kept.
	 */
	private float getHue() {
		float[] hsv = new float[3];
        Color.RGBToHSV((selectedColor & 0xFF0000)>>16, (selectedColor & 0xFF00)>>8, selectedColor & 0xFF, hsv);
		if (hsv[1] > 0 && hsv[2] > 0) selectedHue = hsv[0];
		return selectedHue;
	}
	
	private void changeHue(float yHue) {
		// The top of the strip is 360 and the bottom 0: with a height of 200, a touch at y 50
		// gives 360*150/200 = 270. Saturation and value of the current color are kept.
		float hue = 360*(this.hue.getHeight()-yHue)/this.hue.getHeight();
		selectedHue = hue;
		float hsv[] = getHsvComponents();
        setSelected(Color.HSVToColor(0xFF, new float[]{hue,hsv[1],hsv[2]}));
        updateInput();
	}
	
	private void changeGradient(int yValue, int xSaturation) {
		// The field is square, so its height serves for both sides: at 200 px, a touch at x 50, y
		// 50 gives saturation 0.25 and value 0.75.
		int w = bitmapGradient.getHeight();
		float value = 1.0f*(w-yValue)/w;
		float saturation = 1.0f*xSaturation/w;
        setSelected(Color.HSVToColor(0xFF, new float[]{getHue(), saturation, value}));
        updateInput();
    }
	
	private void setSelected(int color) {
		selectedColor = color;
	}
	
	private float[] getHsvComponents() {
		float[] hsv = new float[3];
        Color.RGBToHSV((selectedColor & 0xFF0000)>>16, (selectedColor & 0xFF00)>>8, selectedColor & 0xFF, hsv);
        return hsv;
	}
	
	/**
	 * The watcher is removed while the text is set, so filling the field does not parse it back
	 * and redraw. The hex is left-padded to six digits: 0xFF0000FF gives "ff", then "00000ff", and
	 * the last six give "#0000ff".
	 */
	private void updateInput() {
		if (etColor!=null) {
			etColor.removeTextChangedListener(watcher);
			String tmp = "00000"+Integer.toHexString(selectedColor & 0xFFFFFF);
			etColor.setText("#"+tmp.substring(tmp.length()-6,tmp.length()));
			etColor.addTextChangedListener(watcher);
		}
	}
	
	/**
	 * Paints the swatch, then rebuilds the shown field from the buffer and draws a black circle
	 * with a gray ring around it at the current saturation (x) and value (y).
	 */
	private void drawSelected() {
		ShapeDrawable contour = new ShapeDrawable();
		contour.getPaint().setColor(0xFF888888);
		contour.getPaint().setStyle(Paint.Style.STROKE);
		contour.getPaint().setStrokeWidth(1);
		contour.setShape(new RectShape());
		LayerDrawable d = new LayerDrawable(new Drawable[]{new ColorDrawable(selectedColor),contour});
        selected.setBackgroundDrawable(d);
        
        float[] hsv = getHsvComponents();

        int xSaturation = (int)(bitmapBufferGradient.getWidth()*hsv[1]);
        int yValue = bitmapBufferGradient.getHeight()-(int)(bitmapBufferGradient.getHeight()*hsv[2]);
        
		Canvas c=new Canvas(bitmapGradient);
		c.drawBitmap(bitmapBufferGradient, 0, 0, null);
		c.drawCircle(xSaturation, yValue, POINTER_RADIUS, paintHsvPointer);
		c.drawCircle(xSaturation, yValue, POINTER_RADIUS+1, paintContour);
        drawGrayContour(bitmapGradient);
		gradient.invalidate();
	}
	
	/**
	 * The strip runs red, yellow, green, cyan, blue, magenta and back to red from bottom to top,
	 * matching hue 0 to 360.
	 */
	private void drawHue() {
		Canvas canvas=new Canvas(bitmapHue);
		int w = bitmapHue.getWidth();
		int h = bitmapHue.getHeight();
		float hue = getHue();
		GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {0xFFFF0000,0xFEFFFF00,0xFF00FF00,0xFE00FFFF,0xFF0000FF,0xFEFF00FF,0xFFFF0000});
		gradientDrawable.setBounds(0, 0, w, h);
		gradientDrawable.draw(canvas);
		// Inverse of changeHue, so hue 270 on a strip 200 high lands at y 50.
		int y = (int)((360-hue)*h/360);
		canvas.drawCircle(0, y, POINTER_RADIUS, paintHuePointer);
		canvas.drawCircle(w, y, POINTER_RADIUS, paintHuePointer);
		canvas.drawLine(0, y, w, y, paintHuePointer);
        drawGrayContour(bitmapHue);
		this.hue.invalidate();
	}
	
	/**
	 * Fills only the off-screen buffer, with saturation growing to the right and value upward;
	 * drawSelected must follow to put it on screen. Row (valueTo-value-1) puts value 0 on the
	 * bottom row.
	 */
	private void drawGradient() {
		float hue = getHue();
		int valueTo = bitmapBufferGradient.getHeight();
        int saturationTo = bitmapBufferGradient.getWidth();
        int[] b = new int[valueTo*saturationTo];
        for (int saturation=0; saturation<saturationTo; saturation++) {
            for (int value=0; value<valueTo; value++) {
                int rgb = Color.HSVToColor(0xFF, new float[]{hue, (float)(1.0*saturation/saturationTo), (float)(1.0*value/valueTo)});
                b[(valueTo-value-1)*saturationTo+saturation] = rgb;
            }
        }
        bitmapBufferGradient.setPixels(b, 0, saturationTo, 0, 0,
                saturationTo, valueTo);
	}
	
	private void drawGrayContour(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0,0,bitmap.getWidth()-1,bitmap.getHeight()-1,paintContour);
	}

}
