package ru.daltano.rreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import ru.daltano.rreader.draw.Drawer;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.util.PaintBuilder;
import ru.daltano.rreader.util.TypefaceFromFile;

/**
 * Base for screen drawers. initOptions must run before screenInit, because screenInit reads the
 * paddings, paintTxt and infoDelta that initOptions sets.
 */
public abstract class AbstractDrawer implements Drawer, Constants {
	Paint paint;
	Paint paintInfo;
	Paint paintTxt;

	Paint paintLightRegulator;

	int top;
	int bottom;
	int left;
	int right;

	/*
	 * размер строки в пикселях
	 */
	int lineHeight;

	/*
	 * размер межстрочного интервала (из настроек)
	 */
	int lineSpace;

	/*
	 * рабочая область по X (= currentWidth - left - right)
	 */
	int width;

	/*
	 * рабочая ширина контрола регулировки подсветки
	 */
	int regulatorWidth;

	/*
	 * рабочая область по Y (= currentHeight - top - bottom)
	 */
	int height;

	/*
	 * количество строк текста, влезающего на экран
	 */
	int lines;

	StringMeasure measure;
	
	/*
	 * нужно ли отображать инфо блок
	 */
	protected boolean info;

	/*
	 * разность между базовой позицией по Y для вывода текста и базовой позицией для вывода текста инфоблока ( если это действительно так, то можно сохранить сдвиг)
	 */
	int infoDelta;

	/**
	 * выравнивание по краям
	 */
	protected boolean justify;
	
	protected boolean regulator;

	TypefaceFromFile typefaceFromFile = new TypefaceFromFile();

	/**
	 * устанавливаем начальные данные, можно безопасно делать имея SharedPreferences
	 * @param con 
	 * @param day дневная (true) или ночная (false) цветовая схема
	 */
	public void initOptions(Context con, boolean day) {
		SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(con);

		// from now on we are able to paint somtehing, but everything is ready
		// after calling screenInit()

		String colorBack, colorTxt;

		if (day) {
			colorBack = sett.getString(OPT_COLOR_D_BACK, "#FFFFFF");
			colorTxt = sett.getString(OPT_COLOR_D_TEXT, "#000000");

		} else {
			colorBack = sett.getString(OPT_COLOR_N_BACK, "#000000");
			colorTxt = sett.getString(OPT_COLOR_N_TEXT, "#FFFFFF");
		}

		Typeface typeface = getFont(sett);
		// Font sizes are stored as strings. A value that is not a whole number makes parseInt
		// throw NumberFormatException.
		int fontSize = Integer.parseInt(sett.getString(OPT_FONT_SIZE, OPT_FONT_SIZE_DEFAULT));
		int fontSizeInfo = Integer.parseInt(sett.getString(OPT_FONT_SIZE_INFO, "14"));
		boolean antiAlias = sett.getBoolean(OPT_ALFA, true);

		paint = new PaintBuilder(colorBack).antiAlias(antiAlias).font(typeface, fontSize).build();
		PaintBuilder main = new PaintBuilder(colorTxt).antiAlias(antiAlias).font(typeface, fontSize);
		paintTxt = main.build();
		// Adds 0x40 to the alpha byte in int arithmetic. An opaque colour wraps around: 0xFFFFFFFF
		// + 0x40000000 gives 0x3FFFFFFF, which is white at alpha 0x3F.
		paintLightRegulator = new PaintBuilder(paint).color(paint.getColor()+0x40000000).build(); 
		paintInfo = new PaintBuilder().color(Color.BLUE).font(typeface, fontSizeInfo).antiAlias(antiAlias).build();
		paintInfo.setTextAlign(Paint.Align.RIGHT);

		bottom = sett.getInt(OPT_PAD_BOTTOM, 1);
		top = sett.getInt(OPT_PAD_TOP, 1);
		lineSpace = sett.getInt(OPT_SPACE_LINE, 0);
		info = sett.getBoolean(OPT_VIEW_INFO_BAR, true);
		right = sett.getInt(OPT_PAD_RIGHT, 1);
		left = sett.getInt(OPT_PAD_LEFT, 1);
		justify = sett.getBoolean(OPT_JUSTIFY, true);

		// The metrics top value is negative, so this is the height above the baseline plus
		// leading. For example, top -15 and leading 2 give 17.
		infoDelta = (int) (paintInfo.getFontMetrics().leading - paintInfo.getFontMetrics().top);

		// Reads the paintTxt field on every call, so a paint rebuilt by a later initOptions is
		// measured.
		measure = new StringMeasure() {
			@Override
			public int width(String str) {
				return (int) paintTxt.measureText(str);
			}
		};
	}

	private Typeface getFont(SharedPreferences sett) {
		Typeface typeface;
		boolean useSysFonts = sett.getBoolean(OPT_USE_SYS_FONTS, true);
		String sysFont = sett.getString(OPT_SYS_FONTS, "SansSerif");
		String extFonts = sett.getString(OPT_EXT_FONTS, "");

		// внешний шрифт используется, только если системные шрифты выключены, файл задан и доступен
		boolean useExternal = !(useSysFonts | extFonts.trim().length() == 0) && typefaceFromFile.isAvailable();
		if (useExternal) {
			// The file name from the settings is appended to a fixed fonts directory.
			typeface = typefaceFromFile.createTypeface("/mnt/sdcard/fonts/"+extFonts.trim());
		} else {
			// The match ignores case. Any name other than serif or sansserif gives MONOSPACE.
			if (sysFont.equalsIgnoreCase("serif")) {
				typeface = Typeface.SERIF;
			} else if ((sysFont.equalsIgnoreCase("sansserif"))) {
				typeface = Typeface.SANS_SERIF;
			} else {
				typeface = Typeface.MONOSPACE;
			}
		}
		return typeface;
	}

	private int currentHeight;
	private int currentWidth;

	/**
	 * Argument order is height first, then width.
	 */
	public void screenInit(int height, int width) {
		currentHeight = height;
		currentWidth = width;
		_screenInit();
	}

	private void _screenInit() {
		height = currentHeight - top - bottom;
		width = currentWidth - left - right;

		Paint.FontMetrics fm = paintTxt.getFontMetrics();

		// Adding 0.5 before intValue truncates to the nearest integer, because the height is
		// positive.
		Float fH = fm.bottom - fm.top + 0.5f;
		int i = (info ? infoDelta : 0);
		int fontHeight = fH.intValue();
		// N lines need N*fontHeight + (N-1)*lineSpace pixels, so lineSpace is added back once. For
		// example, (800 - 17 - 1 + 0) / (0 + 24) = 32 lines.
		lines = (height - (i) - 1+(lineSpace)) / (lineSpace+ fontHeight);

		Rect bnds = new Rect();
		paintTxt.getTextBounds("a", 0, 1, bnds);

	}

}
