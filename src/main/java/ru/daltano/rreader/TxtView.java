/*
 * A custom Android view that draws one page of a book's laid-out lines, taken from the application
 * object starting at its current line, with a status bar bitmap across the bottom. initOptions
 * reads shared preferences into paints, typefaces, padding and status toggles, then calls
 * _initPositions, which derives the text area, lines per page, baseline offsets, the two size
 * values and a fresh StatusBar. Until initPositions supplies the view size and density,
 * currentHeight and currentWidth stay zero and no status bar is built. Each onDraw clears and
 * refills the remark hit map, so getRemarkId and getRemarksOnScreen describe only the last drawn
 * page.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.daltano.rreader.controller.MainController;
import ru.daltano.rreader.custom.OnResizeListener;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.graphics.PlatformPaint;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.ui.AndroidCanvas;
import ru.daltano.rreader.ui.AndroidPaint;
import ru.daltano.rreader.ui.status.BatteryPercentElement;
import ru.daltano.rreader.ui.status.LedElement;
import ru.daltano.rreader.ui.status.StaticElement;
import ru.daltano.rreader.ui.status.StatusBar;
import ru.daltano.rreader.ui.status.StatusElement;
import ru.daltano.rreader.ui.status.TitleElement;
import ru.daltano.rreader.util.ALogger;
import ru.daltano.rreader.util.ColorPreferencesUtil;
import ru.daltano.rreader.util.Log;
import ru.daltano.rreader.util.TypefaceFromFile;

public class TxtView extends View implements Constants {

    /**
     * Extra pixels added between lines; fontHeight's 20 is only a placeholder until _initPositions
     * measures the font.
     */
    int spaceLine, fontHeight = 20;
    /**
     * Offset from padTop down to the first baseline, including half of the vertical slack left
     * after fitting whole lines.
     */
    private int fontTop;
    int padBottom, statusFontSize, fontSize;
    int padTop = 0;
    PlatformPaint paintStatus, paintBatteryStatus;
    PlatformPaint background, pntStatusBackground;
    TypefaceFromFile tfFromFile = new TypefaceFromFile();
    boolean JUSTIFY = true;
    int posInfo = 0;
    int posInfoW = 0;
    boolean viewInfo = true;
    int linesOnScreen;
    /**
     * Full view height from initPositions; the status bitmap is drawn at its bottom edge.
     */
    private int currentHeight;
    private int currentWidth;
    int screenHeight;
    int screenWidth;
    int padRight = 0;
    int padLeft = 0;
    /**
     * Distance from the top of a line box down to its baseline; remark hit boxes are moved up by
     * it from the baseline.
     */
    int fontDy = 0;
    Paint paint, paintCenter, paintLightRegulator, paintSelect, paintSelectBackground, paintTxt, titlePaint, paintRemark;
    private OnResizeListener resizeListener;
    private MainController controller;
    /**
     * Status font height plus 2; when viewInfo is set it is also taken off the height available
     * for text.
     */
    int statusHeight = 0;
    StatusBar status;
    private Bitmap statusBitmap;
    private AndroidCanvas statusCanvas;
    private ReaderApp app;
    private Archiver arch = new Archiver(new ALogger());
    /**
     * Starts at 8192 but _initPositions recomputes it from the page size; UP_SIZE is always half
     * of it.
     */
    private int DOWN_SIZE = 8 * 1024;
    private int UP_SIZE = DOWN_SIZE / 2;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    /**
     * Hit map from y to x to remark id, one entry per covered pixel, rebuilt on every draw.
     */
    private SparseArray<SparseArray<String>> remarksRef = new SparseArray<SparseArray<String>>();
    private Set<String> remarksRefList = new HashSet<String>();
    private String positionPercent = "%";
    private int fontAscend = 0;

    /**
     * Returns an empty string when no file is open; onDraw also passes this value on as the book
     * title.
     */
    public String getViewfile() {
        LibFile fn = app.getCurrentFile();
        return fn != null ? fn.getViewPath() : "";
    }

    /**
     * The context must be an Activity whose Application is a ReaderApp, or the casts throw
     * ClassCastException.
     */
    public TxtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        app = (ReaderApp) ((Activity) context).getApplication();
        controller = app.getContainer().resolve(MainController.class);

        // make sure we receive key events
        setFocusable(true);
        setFocusableInTouchMode(true);

        // app must already be assigned here, because initOptions reads the color mode and
        // _initPositions reads the codepage from it.
        initOptions(context);
        paintBitmap = new Paint();
        paintBitmap.setAlpha(255);
        Log.i("TxtView create");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Preferences are read again whenever the window regains focus, so settings changed
        // elsewhere take effect on return.
        if (hasWindowFocus) {
            initOptions(getContext());
        }
    }

    private StringMeasure measure;

    public StringMeasure getMeasure() {
        return measure;
    }

    /**
     * Returns a new list, so callers cannot change the internal set; it holds the distinct ids
     * drawn by the last onDraw.
     */
    public List<String> getRemarksOnScreen() {
        return new ArrayList<String>(remarksRefList);
    }

    /**
     * Coordinates are in view pixels, the same space drawLine uses; returns null where no remark
     * box covers the point.
     */
    public String getRemarkId(int x, int y) {
        SparseArray<String> line = remarksRef.get(y);
        return line != null ? line.get(x) : null;
    }

    /**
     * Stores the id in every pixel of the w×h box, so a 50×44 box adds 2200 entries; where boxes
     * overlap, the later one wins.
     */
    private void remarkFill(String ref, int x, int y, int w, int h) {
        remarksRefList.add(ref);
        for (int iy = y; iy < y + h; iy++) {
            SparseArray<String> line = remarksRef.get(iy);
            if (line == null) {
                line = new SparseArray<String>();
                remarksRef.put(iy, line);
            }
            for (int ix = x; ix < x + w; ix++) {
                line.put(ix, ref);
            }
        }
    }

    /**
     * Sums the word widths, then picks the start x and the gap between words from the line's
     * alignment before drawing left to right.
     */
    private void drawLine(Canvas can, Line line, int x, int y, int w, String searched, int dw) {
        if (line.getWords().size() != 0) {
            float dx = 0;
            int wordCount = line.getWords().size();
            if (line.isParagraph()) {
                // A paragraph line is indented by the truncated width of four spaces; only the
                // justify and default cases keep this indent, because the other cases reassign
                // begin.
                dx += getWidthString("    ", paintTxt);
            }
            int width = 0;
            Paint paint;
            double space = getWidthString(" ", paintTxt);
            for (int i = 0; i < line.getWords().size(); i++) {
                width += line.getWords().get(i).getWidth();
            }

            // Natural width using one plain space per gap, e.g. words totalling 200 with 3 words
            // and a 5 px space gives 210.
            int widthWithSpace = (int) (width + (wordCount - 1) * space);
            float begin = x + dx;
            paint = paintTxt;
            switch (line.getAlign()) {
                case Line.JUSTIFY:
                    // justified: stretch spaces to fill the line, unless justification is off
                    if (JUSTIFY && line.getWords().size() > 1) {
                        // The gap is stretched to fill w, e.g. w=300, width=240, dx=0 and 4 words
                        // gives 60/3 = 20 px; a single-word line keeps the plain space.
                        space = (w - width - dx) / (wordCount - 1);
                    }
                    break;
                // Right alignment puts the line's right edge at x+w: w=300 and widthWithSpace=210
                // start it at x+90.
                case Line.RIGHT:
                    // right aligned
                    begin = (w - widthWithSpace) + x;
                    break;
                // Centering uses integer halving of the slack, e.g. (300-210)/2 = 45, and draws
                // with the bold title paint.
                case Line.CENTER:
                    // centered title
                    begin = ((w - widthWithSpace) / 2) + x;
                    paint = titlePaint;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < line.getWords().size(); i++) {
                Word word = line.getWords().get(i);
                // Remark links are drawn with paintRemark and get a hit box widened by remarkTune
                // on each side, e.g. begin=50, y=100, fontDy=18, width 30, fontHeight 24 gives box
                // (40, 72, 50, 44).
                if (word.getType() == Word.LINK_NOTE) {
                    // remark link: draw it and register its touch area
                    can.drawText(word.getWord(), begin, y, paintRemark);
                    String parameter = word.getParameter();
                    int remarkX = (int) begin - remarkTune;
                    int remarkY = y - fontDy - remarkTune;
                    int remarkW = remarkTune * 2 + word.getWidth();
                    int remarkH = remarkTune * 2 + fontHeight;
                    remarkFill(parameter, remarkX, remarkY, remarkW, remarkH);
                } else {
                    can.drawText(word.getWord(), begin, y, paint);
                }
                // Advancing by the word width plus the chosen gap places each following word.
                begin += word.getWidth() + space;
            }
        }
    }

    public int getLinesOnScreen() {
        return linesOnScreen;
    }

    private int getWidthText(String text) {
        return getWidthString(text, paintTxt);
    }

    /**
     * The width is truncated to int, so fractional pixels are dropped from every measured width.
     */
    private int getWidthString(String text, Paint paint) {
        return (int) paint.measureText(text);
    }

    public void setPositionPercent(String positionPercent) {
        this.positionPercent = positionPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dw = getWidthText("    ");
        // The hit map is emptied first so links from the previous page cannot answer touches.
        remarksRef.clear();
        remarksRefList.clear();
        try {
            int lines = linesOnScreen;
            int firstLine = app.getCurrentLine();
            List<Line> text = app.getText();
            // Clamps the count to the lines left; if firstLine is past the end the count goes
            // negative and no line is drawn.
            if (lines + firstLine > text.size()) {
                lines = app.getText().size() - firstLine;
            }
            // paint holds the background color, so this fills the whole canvas before text is
            // drawn.
            canvas.drawPaint(paint);
            String s;

            for (int i = 0; i < lines; i++) {

                if ((i + firstLine) < text.size()) {
                    s = null;
                    if (app.isSearchMode()) {
                        s = app.getSearchText();
                    }
                    Line currentLine = text.get(i + firstLine);
                    // Baseline of row i is padTop + fontTop + (fontHeight + spaceLine) * i, e.g. 1
                    // + 25 + 26*2 = 78 for the third row.
                    drawLine(canvas, currentLine, padLeft, padTop + fontTop + (fontHeight + spaceLine) * i, screenWidth, s, dw);
                }
            }
            if (text.size() == 0) {
                // With no text loaded, two greeting lines are centered around the middle of the
                // text area, one font size apart.
                canvas.drawText(getContext().getString(R.string.main_hello), screenWidth / 2, screenHeight / 2 - fontSize / 2, paintCenter);
                canvas.drawText(getContext().getString(R.string.main_hello2), screenWidth / 2, screenHeight / 2 + fontSize / 2, paintCenter);
            }

            if (viewInfo) {
                int incPro;
                String ind = "|";
                // While loading is in progress, incProgress values 0, 1 and 2 map to "/", "-" and
                // "\"; any other value keeps "|".
                if (app.isProgress()) {
                    incPro = app.incProgress();
                    switch (incPro) {
                        case 0:
                            ind = "/";
                            break;
                        case 1:
                            ind = "-";
                            break;
                        case 2:
                            ind = "\\";
                            break;
                    }
                } else {
                    ind = "/";
                }
                String of = getViewfile();
                app.setTitleBook(of);
                // The status bar exists only after _initPositions saw a positive text area, so
                // earlier draws skip it.
                if (statusCanvas != null && status != null) {
                    status.updateValue("battery", app.getBatteryLevel() + "");
                    status.updateValue("pos", positionPercent);
                    status.updateValue("led", ind);
                    status.updateValue("time", sdf.format(new Date()));
                    status.updateValue("title", of);
                    status.draw(statusCanvas);
                    // The status bitmap spans the full view width and sits flush against the
                    // bottom edge.
                    canvas.drawBitmap(statusBitmap, 0, currentHeight - statusHeight, paintBitmap);
                }

            }
        } catch (Exception e) {
            // Drawing errors are only logged, so the overlays below are still painted after a
            // failure.
            Log.e("RusReader", e);
        }
        int lrw = getApp().getLightRegulatorWidth();
        // The light regulator is a translucent strip lrw wide down the left side; the menu
        // highlight is a strip lrw tall across the top to its right.
        if (getApp().isLightRegulator()) {
            canvas.drawRect(0, 0, lrw, screenHeight, paintLightRegulator);
        }
        if (getApp().isMenuBarHighlight()) {
            canvas.drawRect(lrw, 0, screenWidth, lrw, paintLightRegulator);
        }
    }

    public ReaderApp getApp() {
        return app;
    }
    Paint paintBitmap;

    /**
     * Builds every paint again on each call, then recomputes layout; the paint copies further down
     * must follow the size, color and typeface settings they copy.
     */
    public void initOptions(Context context) {
        SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(context);

        useTitle = sett.getBoolean("status.show.title", true);
        useBattery = sett.getBoolean("status.show.battery", true);
        useTime = sett.getBoolean("status.show.clock", true);
        usePosition = sett.getBoolean("status.show.reading", true);

        ColorPreferencesUtil colors = new ColorPreferencesUtil(sett);

        // Each color comes from ColorPreferencesUtil according to the app's color mode; the fixed
        // colors set on the paints below are later replaced with these.
        int foregroundColor = colors.getColor(app.isColorMode(), "color.text");
        int backgroundColor = colors.getColor(app.isColorMode(), "color.back");
        int statusColor = colors.getColor(app.isColorMode(), "color.status");
        int remarkColor = colors.getColor(app.isColorMode(), "color.remark");
        paintLightRegulator = new Paint();
        paintLightRegulator.setColor(0x408080A0);

        paint = new Paint();
        paint.setColor(0xffffffff);
        paintSelectBackground = new Paint();
        paintSelectBackground.setColor(0xff000000);

        paintTxt = new Paint();
        paintTxt.setColor(0xff000000);
        paintSelect = new Paint();
        paintSelect.setColor(0xffffffff);

        boolean useSysFonts = sett.getBoolean("usesysfonts", true);
        String sfont = sett.getString("sysfont", "SansSerif");
        String efont = sett.getString("extfont", "");
        // A blank external font name forces system fonts; a non-blank one is also used as the font
        // name for the status paints.
        useSysFonts |= (efont.trim().length() == 0);
        String fontName;
        if (efont.trim().length() == 0) {
            fontName = sfont;
        } else {
            fontName = efont.trim();
        }
        Typeface tf;
        // The font file is used only when system fonts are off and TypefaceFromFile reports
        // availability; otherwise sfont picks serif, sans-serif, or monospace for any other value.
        if (!useSysFonts && tfFromFile.isAvailable()) {
            tf = tfFromFile.createTypeface(StartReader.FONTS_DIRECTORY + "/" + fontName);
        } else {
            if (sfont.equalsIgnoreCase("serif")) {
                tf = Typeface.SERIF;
            } else if (sfont.equalsIgnoreCase("sansserif")) {
                tf = Typeface.SANS_SERIF;
            } else {
                tf = Typeface.MONOSPACE;
            }
        }
        // A null typeface leaves the paints on their default typeface.
        if (tf != null) {
            paintTxt.setTypeface(tf);
            paintSelect.setTypeface(tf);
        }

        // The stored string is scaled by density, e.g. "18" at density 2 gives 36 px; density is 1
        // until initPositions sets it, and a non-numeric value throws NumberFormatException.
        fontSize = (int) (Integer.parseInt(sett.getString("fontsize", getApp().getString(R.string.main_defaultFontSize))) * density);
        statusFontSize = (int) (Integer.parseInt(sett.getString("status.font.size", getApp().getString(R.string.status_defaultFontSize))) * density);

        boolean useAntiAlias = sett.getBoolean("antial", true);

        paintStatus = new AndroidPaint(fontName, statusFontSize, statusColor, useAntiAlias, PlatformPaint.Style.FILL_AND_STROKE);
        paintBatteryStatus = new AndroidPaint(fontName, statusFontSize, statusColor, useAntiAlias, PlatformPaint.Style.STROKE);
        pntStatusBackground = new AndroidPaint(null, 0, backgroundColor, useAntiAlias, PlatformPaint.Style.FILL);

        padBottom = sett.getInt("paddingBottom", 1);
        padTop = sett.getInt("paddingTop", 1);
        spaceLine = sett.getInt("spaceLine", 0);
        viewInfo = sett.getBoolean("viewInfoBar", true);
        padRight = sett.getInt("paddingRight", 1);
        padLeft = sett.getInt("paddingLeft", 1);

        paintTxt.setTextSize(fontSize);
        paintSelect.setTextSize(fontSize);
        paintTxt.setColor(foregroundColor);
        paint.setColor(backgroundColor);
        background = new AndroidPaint(null, 0, backgroundColor, true, PlatformPaint.Style.FILL);
        paintSelectBackground.setColor(foregroundColor);
        paintSelect.setColor(backgroundColor);
        paintTxt.setAntiAlias(useAntiAlias);
        paintSelect.setAntiAlias(useAntiAlias);


        paintCenter = new Paint(paintTxt);
        paintCenter.setTextAlign(Paint.Align.CENTER);

        JUSTIFY = sett.getBoolean("justify", true);

        // Two pixels are added to the status font height to give the bar its height.
        statusHeight = paintStatus.getFontHeight() + 2;

        invalidate();

        titlePaint = new Paint(paintTxt);
        titlePaint.setFakeBoldText(true);

        paintRemark = new Paint(paintTxt);
        paintRemark.setFakeBoldText(true);
        paintRemark.setColor(remarkColor);

        // forMeasure is its own copy of paintTxt, so measure keeps this call's font even if
        // paintTxt is changed later; its widths are truncated to int.
        forMeasure = new Paint(paintTxt);
        measure = new StringMeasure() {
            @Override
            public int width(String text) {
                return (int) forMeasure.measureText(text);
            }
        };

        fontAscend = (int) Math.floor(paintTxt.getFontMetrics().leading - paintTxt.getFontMetrics().ascent);

        // Runs last because it needs the final text metrics and statusHeight computed above.
        _initPositions();
    }

    Paint forMeasure;

    public void initPositions(int currentHeight, int currentWidth, float density) {
        this.currentHeight = currentHeight;
        this.currentWidth = currentWidth;
        this.density = density;
        // The paints are built again at this density, so the text is laid out with the font it is drawn with.
        initOptions(getContext());
    }
    private boolean useBattery;
    private boolean usePosition;
    private boolean useTime;
    private boolean useTitle;
    private float density = 1;
    /**
     * Margin in pixels added on every side of a remark link's hit box.
     */
    private int remarkTune = 10;

    /**
     * Derives page geometry from the stored size; padding comes off both axes and the status bar
     * height off the text height when it is shown.
     */
    private void _initPositions() {

        posInfo = currentHeight;
        posInfoW = currentWidth;

        screenHeight = currentHeight - padTop - padBottom;
        screenWidth = currentWidth - padLeft - padRight;

        Paint.FontMetrics fm = paintTxt.getFontMetrics();
        // top is negative, so this is the distance from the top of the text area (below padTop)
        // down to the first baseline.
        fontTop = Math.round(fm.leading - fm.top);
        fontDy = Math.round(fm.leading - fm.top);
        // Line height is descent minus ascent; ascent is negative, so this is the full glyph span.
        fontHeight = Math.round(fm.descent - fm.ascent);

        int i = viewInfo ? statusHeight : 0;
        int effectiveHeight = screenHeight - i;
        // Only whole lines fit, e.g. 790 px at 24+2 per line gives 30 lines and 10 px spare, of
        // which half (5 px) is added to fontTop to center the block.
        linesOnScreen = effectiveHeight / (fontHeight + spaceLine);
        fontTop += (effectiveHeight - linesOnScreen * (fontHeight + spaceLine)) / 2;
        Rect bnds = new Rect();
        paintTxt.getTextBounds("a", 0, 1, bnds);
        // Characters per line, estimated from the width of "a", times lines times 12, e.g. 600/10
        // * 30 * 12 = 21600; a codepage starting with "utf" doubles it to 43200.
        DOWN_SIZE = (screenWidth / (bnds.width())) * linesOnScreen * 12;
        if (app.getCodepage().startsWith("utf")) {
            DOWN_SIZE *= 2;
        }
        UP_SIZE = DOWN_SIZE / 2;
        // A new status bitmap and StatusBar are made on each call; "led" and "title" are both tied
        // to the title setting.
        if (screenWidth > 0 && screenHeight > 0) {
            statusBitmap = Bitmap.createBitmap(currentWidth, statusHeight, Bitmap.Config.ARGB_8888);
            statusCanvas = new AndroidCanvas(new Canvas(statusBitmap));
            status = new StatusBar(statusBitmap.getWidth(), statusBitmap.getHeight(), paintStatus, pntStatusBackground);

            if (useBattery) {
                status.initElement("battery", new BatteryPercentElement(paintBatteryStatus, pntStatusBackground, statusHeight, StatusElement.Align.RIGHT));
            }
            if (useTime) {
                status.initElement("time", new StaticElement(paintStatus, statusHeight, StatusElement.Align.RIGHT));
            }
            if (usePosition) {
                status.initElement("pos", new StaticElement(paintStatus, statusHeight, StatusElement.Align.RIGHT));
            }
            if (useTitle) {
                status.initElement("led", new LedElement(paintStatus, statusHeight));
                status.initElement("title", new TitleElement(paintStatus, statusHeight, StatusElement.Align.LEFT));
            }

        }
    }

    public int getDOWN_SIZE() {
        return DOWN_SIZE;
    }

    public int getUP_SIZE() {
        return UP_SIZE;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setResizeListener(OnResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    /**
     * Only forwards the change to the listener; page layout is recomputed only through
     * initPositions.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }
}
