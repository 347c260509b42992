/*
 * Renders one page of the app's loaded text lines, a bottom status bar and optional translucent
 * overlays as an Android view. initOptions reads shared preferences into paints, fonts, paddings
 * and status-bar flags, then calls _initPositions, which derives the text area, the number of
 * lines per page, the first baseline, two buffer sizes and a fresh status bar. initPositions
 * supplies the view size and density and repeats that derivation. onDraw reads the first visible
 * line index and the line list from the app object and draws each line through drawLine. While
 * drawing, it rebuilds a per-pixel map of note-link touch areas that getRemarkId and
 * getRemarksOnScreen query afterwards.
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

public class TxtViewOld extends View implements Constants {

    private final ReaderApp app;
    private final MainController controller;

    public TxtViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity whose Application is a ReaderApp, otherwise this cast
        // throws ClassCastException.
        this.app = (ReaderApp) ((Activity) context).getApplication();
        this.controller = app.getContainer().resolve(MainController.class);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Here no size is known yet, so _initPositions works with zero width and height and builds
        // no status bar; that waits for a positive size passed to initPositions.
        initOptions(context);
        paintBitmap = new Paint();
        // Full alpha draws the status bitmap opaque over the text.
        paintBitmap.setAlpha(255);
        Log.i("TxtView create");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Re-reading preferences on focus regain applies settings changed meanwhile, and it is
        // also the point where a density passed to initPositions first scales the font sizes.
        if (hasWindowFocus) {
            initOptions(getContext());
        }
    }

    TypefaceFromFile tfFromFile = new TypefaceFromFile();
    boolean JUSTIFY = true;
    private int currentWidth; // current view width
    private int currentHeight; // current view height
    /**
     * paint fills the whole view before text is drawn; paintCenter draws the centred placeholder
     * lines.
     */
    Paint paint, paintSelectBackground, paintCenter, // background paints
            /**
             * overlay paint for the light regulator and menu bar highlight
             */

    paintLightRegulator;
    Paint paintTxt, paintSelect, paintRemark, forMeasure;
    Paint titlePaint; // paint for centered title lines
    Paint paintBitmap; // paint for drawing the status bar bitmap
    /**
     * Platform-neutral paints handed to the status bar and its elements.
     */
    PlatformPaint paintStatus, paintBatteryStatus, pntStatusBackground;
    PlatformPaint background;
    /**
     * Set in initOptions to the status font height plus 2; this many pixels are reserved at the
     * bottom only when viewInfo is on.
     */
    int statusHeight = 0; // status bar height
    int fontSize; // font size for main text
    int fontHeight = 20; // font height
    int padTop = 0, // top padding for text
            padBottom, // bottom padding for text
            padLeft = 0, // left padding for text
            padRight = 0; // right padding for text
    int posInfo = 0, posInfoW = 0;
    int statusFontSize; // font size for status bar texts
    int spaceLine = 0; // interline space
    boolean viewInfo = true; // view status bar
    int screenWidth; // width for text
    int linesOnScreen; // lines on one screen
    int screenHeight; // height for text
    /**
     * Baseline y of the first line: the distance from line top to baseline plus the vertical
     * centering offset computed in _initPositions.
     */
    private int fontTop;
    /**
     * Distance from a line's top to its baseline, used to place note touch areas relative to the
     * baseline y.
     */
    int fontDy = 0;
    private int fontAscend = 0;
    private StringMeasure measure;

    private Bitmap statusBitmap; // bitmap for draw status bar
    private AndroidCanvas statusCanvas; // canvas for status bar bitmap
    StatusBar status; // status bar
    private boolean usePosition; // position in status bar
    private boolean useTitle; // title of current doc
    private boolean useTime; // time for status bar
    private boolean useBattery; // use battery status

    /**
     * Pixels added on every side of a note link to enlarge its touch area.
     */
    private int remarkTune = 10;
    /**
     * Maps y to a map from x to note id, with one entry per covered pixel; it is cleared and
     * refilled on every onDraw.
     */
    private SparseArray<SparseArray<String>> remarksRef = new SparseArray<>();
    /**
     * Distinct note ids drawn on the current page.
     */
    private Set<String> remarksRefList = new HashSet<>();

    private OnResizeListener resizeListener;

    /**
     * Multiplier applied to both font sizes in initOptions; 1 until initPositions supplies another
     * value.
     */
    private float density = 1f;

    public StringMeasure getMeasure() {
        return measure;
    }

    public List<String> getRemarksOnScreen() {
        // Returns a new list, so callers cannot change the set; its order follows HashSet
        // iteration and is not stable.
        return new ArrayList<>(remarksRefList);
    }

    public String getRemarkId(int x, int y) {
        // Returns null when no note link covers the point, including before the first draw.
        SparseArray<String> line = remarksRef.get(y);
        return line != null ? line.get(x) : null;
    }

    /**
     * Records ref and writes it into every pixel of the rectangle. Zero or negative w or h fills
     * nothing, and overlapping areas keep the later ref. For example, w=70 and h=40 adds 2800
     * entries.
     */
    private void remarkFill(String ref, int x, int y, int w, int h) {
        remarksRefList.add(ref);
        for (int iy = y; iy < y + h; iy++) {
            SparseArray<String> line = remarksRef.get(iy);
            if (line == null) {
                line = new SparseArray<>();
                remarksRef.put(iy, line);
            }
            for (int ix = x; ix < x + w; ix++) {
                line.put(ix, ref);
            }
        }
    }

    /**
     * Sums the stored word widths, picks a start x and a gap by alignment, then draws words left
     * to right, advancing by each word's width plus the gap. y is the baseline. For a justified
     * 4-word line with w=300, words totalling 240 and no indent, the gap is (300-240)/3 = 20.
     */
    private void drawLine(Canvas can, Line line, int x, int y, int w,
                          String searched, int _dw) {
        // An empty line draws nothing and registers no touch areas.
        if (line.getWords().size() == 0) {
            return;
        }
        float dx = 0;
        int wordCount = line.getWords().size();
        // The paragraph indent is the width of four spaces; it shifts LEFT and JUSTIFY lines,
        // while RIGHT and CENTER recompute begin without it.
        if (line.isParagraph()) {
            dx += getWidthString("    ", paintTxt);
        }

        int width = 0;
        double space = getWidthString(" ", paintTxt);
        int i;
        for (i = 0; i < line.getWords().size(); i++) {
            width += line.getWords().get(i).getWidth();

        }
        // Natural width using the measured space; only RIGHT and CENTER use it.
        int widthWithSpace = (int) (width + (wordCount - 1) * space);
        float begin = x + dx;
        Paint paint = paintTxt;
        switch (line.getAlign()) {
            case Line.JUSTIFY:
                // A one-word line keeps the natural space, which also avoids dividing by wordCount
                // - 1 = 0.
                if (line.getWords().size() > 1) {
                    space = (w - width - dx) / (wordCount - 1);
                }
                break;
            case Line.RIGHT:
                // E.g. w=300, widthWithSpace=200, x=10 gives begin=110.
                begin = w - widthWithSpace + x;
                break;
            case Line.CENTER:
                // Integer division: with w=300, widthWithSpace=200 and x=10, begin is 60. Centred
                // lines are drawn with the bold title paint.
                begin = (w - widthWithSpace) / 2 + x;
                paint = titlePaint;
                break;
            default:
                break;

        }

        for (i = 0; i < line.getWords().size(); i++) {
            Word word = line.getWords().get(i);
            // a note link is drawn highlighted and registered as a touch area
            if (word.getType() == Word.LINK_NOTE) {
                can.drawText(word.getWord(), begin, y, paintRemark);
                String parameter = word.getParameter();
                // The touch area is the word widened by remarkTune on every side. It starts at the
                // line's top, fontDy above the baseline, and is fontHeight plus twice remarkTune
                // tall. With tune 10 and a 50 px word it is 70 px wide.
                int remarkX = (int) begin - remarkTune;
                int remarkY = y - fontDy - remarkTune;
                int remarkWidth = remarkTune * 2 + word.getWidth();
                remarkFill(parameter, remarkX, remarkY, remarkWidth, remarkTune * 2 + fontHeight);
            } else {
                can.drawText(word.getWord(), begin, y, paint);
            }
            // Advances by the width stored in the Word, not by a measurement with the paint just
            // used.
            begin += word.getWidth() + space;
        }
    }

    public int getLinesOnScreen() {
        return linesOnScreen;
    }

    /**
     * Счет ширины строки
     */
    private int getWidthText(String str) {
        return getWidthString(str, paintTxt);
    }

    private int getWidthString(String str, Paint paint) {
        // The width is truncated to an int, so 12.9 becomes 12.
        return (int) paint.measureText(str);
    }

    /**
     * Text shown in the "pos" status element; it is set from outside and defaults to "%".
     */
    private String positionPercent = "%";

    public void setPositionPercent(String positionPercent) {
        this.positionPercent = positionPercent;
    }

    // draw text
    @Override
    protected void onDraw(Canvas canvas) {
        final String ind;
        int dw = getWidthText("    ");
        // Clearing before drawing keeps only this page's note areas; if drawing throws, the map
        // stays partly filled.
        remarksRef.clear();
        remarksRefList.clear();
        try {
            int len = linesOnScreen;
            int firstLine = app.getCurrentLine();
            // Clamps the count on the last page; if firstLine is already past the end, len becomes
            // negative and no line is drawn.
            if (len + firstLine > app.getText().size()) {
                len = app.getText().size() - firstLine;
            }
            // getting lines from array
            // and draw lines
            canvas.drawPaint(paint);
            for (int i = 0; i < len; i++) {
                if (i + firstLine < app.getText().size()) {
                    String s = app.isSearchMode() ? app.getSearchText() : null;
                    drawLine(canvas, app.getText().get(i
                                    + firstLine), // line text
                            padLeft, // left position
                            fontTop + (fontHeight + spaceLine) * i, // top
                            // position
                            // for
                            // line
                            screenWidth, // line width
                            s, dw


                    );

                }

            }

            // placeholder text when no text is loaded
            if (app.getText().size() == 0) {
                // Two greeting lines are centred on half the text width, one fontSize apart around
                // half the text height; paintCenter's CENTER alignment makes x the middle.
                canvas
                        .drawText(
                                getContext().getString(R.string.main_hello),
                                screenWidth / 2,
                                (screenHeight / 2) - fontSize / 2, paintCenter);

                canvas.drawText(
                        getContext().getString(R.string.main_hello2),
                        screenWidth / 2,
                        (screenHeight / 2) + fontSize / 2, paintCenter);

            }

            // draw status
            if (viewInfo) {
                // A busy indicator cycles by incProgress: 0 gives "/", 1 "-", 2 "\", any other
                // value "|". When idle it shows "/".
                if (app.isProgress()) {
                    int incPro = app.incProgress();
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
                        default:
                            ind = "|";

                            break;
                    }
                } else {
                    ind = "/";

                }

                // The current file's view path, or an empty string with no file; it is also stored
                // back in the app as the book title.
                final String of = getViewfile();
                app.setTitleBook(of);

                // Both stay null until _initPositions has seen a positive text area.
                if (statusCanvas != null && status != null) {
                    // These keys match the element names registered in _initPositions; elements
                    // disabled in preferences were never registered.
                    status.updateValue("battery", "" + app.getBatteryLevel());
                    status.updateValue("pos", positionPercent);
                    status.updateValue("led", ind);
                    status.updateValue("time", sdf.format(new Date()));
                    status.updateValue("title", of);

                    status.draw(statusCanvas);
                    // The bitmap spans the view width and sits on the bottom statusHeight pixels
                    // of the view.
                    canvas.drawBitmap(statusBitmap, 0, currentHeight - statusHeight, paintBitmap);
                }
            }

        } catch (Exception e) {
            // Any exception only gets logged, so the overlays below are still drawn.
            Log.e("RusReader", e);
        }
        int lrw = getApp().getLightRegulatorWidth();
        if (getApp().isLightRegulator()) {

            // Left strip lrw wide over the text height, tinted with the translucent overlay paint.
            canvas.drawRect(0, 0, lrw, screenHeight, paintLightRegulator);
        }
        if (getApp().isMenuBarHighlight()) {

            // Top strip lrw tall, from lrw to screenWidth.
            canvas.drawRect(lrw, 0, screenWidth, lrw, paintLightRegulator);
        }
    }

    public ReaderApp getApp() {
        return app;
    }

    public String getViewfile() {
        LibFile fn = app.getCurrentFile();
        return fn != null ? fn.getViewPath() : "";
    }

    /**
     * 8192 and 4096 hold only until _initPositions recomputes both from the font and page size.
     */
    private int DOWN_SIZE = 8192;
    private int UP_SIZE = DOWN_SIZE / 2;

    public void initOptions(Context context) {
        SharedPreferences sett = PreferenceManager
                .getDefaultSharedPreferences(context);
        useTitle = sett.getBoolean("status.show.title", true);
        useBattery = sett.getBoolean("status.show.battery", true);
        useTime = sett.getBoolean("status.show.clock", true);
        usePosition = sett.getBoolean("status.show.reading", true);

        ColorPreferencesUtil colorUtil = new ColorPreferencesUtil(sett);
        // Each colour is read through ColorPreferencesUtil with the app's current colour mode.
        int foregroundColor = colorUtil.getColor(app.isColorMode(), "color.text"), backgroundColor = colorUtil
                .getColor(app.isColorMode(), "color.back"), statusColor = colorUtil
                .getColor(app.isColorMode(), "color.status"), remarkColor = colorUtil
                .getColor(app.isColorMode(), "color.remark");
        paintLightRegulator = new Paint(); // translucent overlay paint
        // In ARGB the high byte is the alpha, so this overlay is translucent.
        paintLightRegulator.setColor(0x408080A0); // Color
        // overlay
        paint = new Paint(); // paint background
        // These white and black values are placeholders; the preference colours below replace
        // them.
        paint.setColor(0xffffffff); // Color background white
        paintSelectBackground = new Paint(); // paint background
        paintSelectBackground.setColor(0xff000000); // Color background
        // black
        paintTxt = new Paint(); // paint txt
        paintTxt.setColor(0xff000000); // Color txt black
        paintSelect = new Paint(); // paint selected txt
        paintSelect.setColor(0xffffffff); // Color txt white
        // font settings
        boolean useSysFonts = sett.getBoolean("usesysfonts", true);
        String sfont = sett.getString("sysfont", "SansSerif");
        String efont = sett.getString("extfont", "");
        // An empty external font name forces system fonts, and fontName then falls back to the
        // system font name.
        useSysFonts |= efont.trim().length() == 0;
        String fontName = efont.trim().length() == 0 ? sfont : efont.trim();

        Typeface tf = null;
        // The external font loads from a fixed folder only when system fonts are off and file
        // typefaces are available. Otherwise "serif" and "sansserif" match case-insensitively, and
        // any other name gives monospace.
        if (!useSysFonts && tfFromFile.isAvailable()) {
            tf = tfFromFile.createTypeface("/mnt/sdcard/fonts/" + fontName);
        } else if (sfont.equalsIgnoreCase("serif")) {
            tf = Typeface.SERIF;
        } else if (sfont.equalsIgnoreCase("sansserif")) {
            tf = Typeface.SANS_SERIF;
        } else {
            tf = Typeface.MONOSPACE;
        }
        if (tf != null) {
            paintTxt.setTypeface(tf);
            paintSelect.setTypeface(tf);
        }

        // font size
        fontSize = (int) (Integer.parseInt(sett.getString("fontsize",
                getApp().getString(R.string.main_defaultFontSize))) * density); // font
        // size
        statusFontSize = (int) (Integer.parseInt(sett.getString(
                "status.font.size", getApp().getString(
                        R.string.status_defaultFontSize))) * density); // font size

        // use antialiasing
        boolean useAntiAlias = sett.getBoolean("antial", true);
        // The status paints take the font name string, not the Typeface chosen above.
        paintStatus =
                new AndroidPaint(
                        fontName,
                        statusFontSize,
                        statusColor,
                        useAntiAlias,
                        PlatformPaint.Style.FILL_AND_STROKE
                );

        paintBatteryStatus =
                new AndroidPaint(
                        fontName,
                        statusFontSize,
                        statusColor,
                        useAntiAlias,
                        PlatformPaint.Style.STROKE
                );


        pntStatusBackground =
                new AndroidPaint(null, 0, backgroundColor, useAntiAlias, PlatformPaint.Style.FILL);

        // end font settings
        padBottom = sett.getInt("paddingBottom", 1);
        padTop = sett.getInt("paddingTop", 1);
        spaceLine = sett.getInt("spaceLine", 0);
        viewInfo = sett.getBoolean("viewInfoBar", true);
        padRight = sett.getInt("paddingRight", 1);
        padLeft = sett.getInt("paddingLeft", 1);
        paintTxt.setTextSize(fontSize); // font size in paint text
        paintSelect.setTextSize(fontSize);
        paintTxt.setColor(foregroundColor); // Color
        paint.setColor(backgroundColor); // Color
        background =
                new AndroidPaint(null, 0, backgroundColor, true, PlatformPaint.Style.FILL);

        paintSelectBackground.setColor(foregroundColor); // Color
        paintSelect.setColor(backgroundColor);
        paintTxt.setAntiAlias(useAntiAlias);
        paintSelect.setAntiAlias(useAntiAlias);

        // This copy comes after the size, colour, typeface and antialiasing of paintTxt are set,
        // so it inherits them; moving it earlier would lose them. The same holds for titlePaint,
        // paintRemark and forMeasure.
        paintCenter = new Paint(paintTxt);

        paintCenter.setTextAlign(Paint.Align.CENTER);
        JUSTIFY = sett.getBoolean("justify", true);
        // Must be set before _initPositions, which reserves this height and sizes the status
        // bitmap.
        statusHeight = paintStatus.getFontHeight() + 2;
        // invalidate only schedules a redraw, so the paints built below are in place before onDraw
        // runs.
        invalidate();

        titlePaint = new Paint(paintTxt);
        titlePaint.setFakeBoldText(true);

        paintRemark = new Paint(paintTxt);
        paintRemark.setFakeBoldText(true);
        paintRemark.setColor(remarkColor);

        forMeasure = new Paint(paintTxt);
        // The measure exposed by getMeasure uses a separate copy of the text paint and truncates
        // widths to int.
        measure = new StringMeasure() {
            @Override
            public int width(String str) {
                return (int) forMeasure.measureText(str);
            }
        };

        fontAscend = (int) Math.floor(paintTxt.getFontMetrics().leading
                - paintTxt.getFontMetrics().ascent);

        // Runs last so font metrics and statusHeight reflect the new settings.
        _initPositions();

    }

    private Archiver arch = new Archiver(new ALogger());
    /**
     * 24-hour clock text for the "time" element.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    /**
     * Stores the view size and density, then recomputes layout; the new density reaches the font
     * sizes only at the next initOptions.
     */
    public void initPositions(int scrHeight, int scrWidth, float density) {
        this.currentHeight = scrHeight;
        this.currentWidth = scrWidth;
        this.density = density;
        _initPositions();
    }

    /**
     * Derives the text area from size minus paddings, and the number of lines from the height left
     * after the status bar. Leftover pixels are split to centre the text vertically.
     */
    private void _initPositions() {
        posInfo = currentHeight;
        posInfoW = currentWidth;
        screenHeight =
                currentHeight - padTop - padBottom;
        screenWidth = currentWidth - padLeft
                - padRight; // screen width calculate
        // padding
        Paint.FontMetrics fm = paintTxt.getFontMetrics();
        fontTop = Math.round(fm.leading - fm.top); // baseline offset of the first line
        // Same value as fontTop before centering, kept unshifted for note touch areas.
        fontDy = Math.round(fm.leading - fm.top);

        // Line height without leading; spaceLine is added between lines.
        fontHeight = Math.round(fm.descent - fm.ascent); // font height

        int i = 0;
        if (viewInfo)
            i = statusHeight;
        int effectiveHeight = screenHeight
                - i;
        // E.g. screenHeight 800, status 30, fontHeight 24, spaceLine 4: effective 770, 770/28 = 27
        // lines, leftover 14, so topSpace is 7.
        linesOnScreen = (effectiveHeight / (fontHeight + spaceLine)); // lines
        // on
        // one
        // screen

        // top indent to center draw text
        int topSpace = (effectiveHeight - linesOnScreen
                * (fontHeight + spaceLine)) / 2;
        fontTop += topSpace;
        // Width and height of 'a' char

        Rect bnds = new Rect();
        paintTxt.getTextBounds("a", 0, 1, bnds);
        // Width divided by the width of "a" gives characters per line, times lines times 12. With
        // width 600, "a" 12 and 27 lines: 50 × 27 × 12 = 16200, doubled to 32400 for "utf"
        // codepages; UP_SIZE is half.
        DOWN_SIZE = (screenWidth / bnds.width()) * linesOnScreen
                * 12;

        if (app.getCodepage().startsWith("utf")) {
            DOWN_SIZE *= 2;
        }
        UP_SIZE = DOWN_SIZE / 2;
        // The bitmap and status bar are rebuilt from scratch on each call, so only elements
        // enabled at this moment exist.
        if (screenWidth > 0 && screenHeight > 0) {

            statusBitmap =
                    Bitmap.createBitmap(currentWidth,
                            statusHeight,
                            Bitmap.Config.ARGB_8888
                    );

            statusCanvas = new AndroidCanvas(new Canvas(statusBitmap));
            status =
                    new StatusBar(statusBitmap.getWidth(),
                            statusBitmap.getHeight(),
                            paintStatus,
                            pntStatusBackground
                    );

            if (useBattery) {
                status.initElement("battery",
                        new BatteryPercentElement(paintBatteryStatus,
                                pntStatusBackground, statusHeight, StatusElement.Align.RIGHT
                        ));
            }

            if (useTime)
                status.initElement("time", new StaticElement(paintStatus,
                        statusHeight,
                        StatusElement.Align.RIGHT
                ));

            if (usePosition)
                status.initElement("pos", new StaticElement(paintStatus,
                        statusHeight,
                        StatusElement.Align.RIGHT
                ));

            // The busy indicator and the title both depend on the title preference.
            if (useTitle) {
                status.initElement("led", new LedElement(paintStatus, statusHeight));
                status.initElement("title", new TitleElement(paintStatus,
                        statusHeight,
                        StatusElement.Align.LEFT
                ));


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

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only forwards the change; layout is recomputed only when initPositions is called.
        if (resizeListener != null)
            resizeListener.onResize(w, h, oldw, oldh);
    }


}
