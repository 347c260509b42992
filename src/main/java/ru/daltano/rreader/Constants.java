/*
 * Shared names used across the reader: SharedPreferences keys for fonts, colours, padding and
 * status options, extra names and request codes for activity results, and ids for dialogs and font
 * changes. Classes such as the drawer implement this interface so that the names can be used
 * without qualification. The drawer reads the colour, font and padding keys with fixed defaults,
 * and the history screen uses the RETURN_ keys to hand a chosen file back to its caller.
 */
package ru.daltano.rreader;

public interface Constants {
	
    /**
     * The drawer matches this value case-insensitively against "serif" and "sansserif"; any other
     * value, the default "SansSerif" aside, gives a monospace face.
     */
    public static final String OPT_SYS_FONTS = "sysfont";
    /**
     * Read as a boolean defaulting to true; while true, any external font file is ignored.
     */
    public static final String OPT_USE_SYS_FONTS = "usesysfonts";
    /**
     * A file name that is trimmed and appended to the fonts folder on the sdcard; blank means no
     * external font.
     */
    public static final String OPT_EXT_FONTS = "extfont";   
    public static final String OPT_MAN_MARGIN = "man.margin";
    public static final String OPT_MAN_FONT_SIZE = "man.fontsize";
    /**
     * Font sizes are stored as strings and parsed with Integer.parseInt, so a non-numeric value
     * throws when options load; the info size defaults to "14".
     */
    public static final String OPT_FONT_SIZE = "fontsize";
    public static final String OPT_FONT_SIZE_INFO = "fontsize.info";
    public static final String OPT_TRANSFER = "perenos";
    public static final String OPT_BACK_ACTION = "key.back.action";
    /**
     * Boolean, default true, applied to every paint the drawer builds.
     */
    public static final String OPT_ALFA = "antial";
    public static final String NONE = "none";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    public static final String OPT_JUSTIFY = "justify";
    public static final String OPT_SCREEN_ORIENTATION = "screen.orientation";
    public static final String OPT_LOCK_LIGHT = "locklight";
    public static final String OPT_REGULATOR_LIGHT = "regulatorlight";
    public static final String OPT_PATH = "basePath";
    /**
     * Prefixes joined to the generic colour names below, so OPT_COLOR_BACK_DAY is
     * "day.color.back".
     */
    public static final String OPT_DAY = "day.";
    public static final String OPT_NIGHT = "night.";

    /**
     * Colour strings such as "#FFFFFF"; when no value is stored, day defaults to white back and
     * black text, and night is the reverse.
     */
    public static final String OPT_COLOR_D_BACK = "colorDBack";
    public static final String OPT_COLOR_D_TEXT = "colorDText";
    public static final String OPT_COLOR_N_BACK = "colorNBack";
    public static final String OPT_COLOR_N_TEXT = "colorNText";
    /**
     * Boolean, default true; when on, the drawer subtracts the info line height before counting
     * text lines.
     */
    public static final String OPT_VIEW_INFO_BAR = "viewInfoBar";
    public static final String OPT_STATUS_CLOCK = "status.show.clock";
    public static final String OPT_STATUS_BATTERY = "status.show.battery";
    public static final String OPT_STATUS_READING = "status.show.reading";
    public static final String OPT_STATUS_TITLE = "status.show.title";

    public static final String OPT_STATUS_FONT_SIZE = "status.font.size";
    
    /**
     * The default used when the font size is read. It is a String because sizes are stored as
     * strings.
     */
    public static final String OPT_FONT_SIZE_DEFAULT = "18";
    /**
     * Allowed font sizes run from 5 up to 69: OPT_FONT_SIZE_MAX itself is not allowed.
     */
    public static final int OPT_FONT_SIZE_MIN = 5;
    public static final int OPT_FONT_SIZE_MAX = 70;

    public static final String OPT_VIEW_ACTION_BAR = "viewActionBar";
    public static final boolean OPT_VIEW_ACTION_BAR_DEFAULT = true;
    
    public static final String OPT_LONG_TAP_TIME = "longTapTime";

	public static final String OPT_COLOR_BACK_DAY = OPT_DAY+"color.back";
	public static final String OPT_COLOR_TEXT_DAY = OPT_DAY+"color.text";
	public static final String OPT_COLOR_REMARK_DAY = OPT_DAY+"color.remark";
	public static final String OPT_COLOR_STATUS_DAY = OPT_DAY+"color.status";

	public static final String OPT_COLOR_BACK_NIGHT = OPT_NIGHT+"color.back";
	public static final String OPT_COLOR_TEXT_NIGHT = OPT_NIGHT+"color.text";
	public static final String OPT_COLOR_REMARK_NIGHT = OPT_NIGHT+"color.remark";
	public static final String OPT_COLOR_STATUS_NIGHT = OPT_NIGHT+"color.status";
	
	/**
	 * The same colour keys without a day or night prefix.
	 */
	public static final String OPT_COLOR_BACK="color.back";
	public static final String OPT_COLOR_TEXT="color.text";
	public static final String OPT_COLOR_REMARK="color.remark";
	public static final String OPT_COLOR_STATUS="color.status";
	
	public static final String OPT_KA_NEXT_PAGE="key.action.nextpage";
	public static final String OPT_KA_PREV_PAGE="key.action.prevpage";
	public static final String OPT_KA_NEXT_FILE="key.action.nextfile";
	public static final String OPT_KA_PREV_FILE="key.action.prevfile";
	public static final String OPT_KA_ROTATE="key.action.rotate";
	public static final String OPT_KA_FULLSCREEN="key.action.fullscreen";
	
	/**
	 * Stored as ints and read with getInt, unlike font sizes; the paddings default to 1 and the
	 * line spacing to 0.
	 */
	public static final String OPT_SPACE_LINE="spaceLine";
	public static final String OPT_PAD_LEFT="paddingLeft";
	public static final String OPT_PAD_RIGHT="paddingRight";
	public static final String OPT_PAD_TOP="paddingTop";
	public static final String OPT_PAD_BOTTOM="paddingBottom";
	
	public static final String OPT_DEBUG="debug.on";

    public static final String PLUGIN_ACTION_SYNCHRONIZER = "ru.daltano.rreader.plugin.SYNC";
    public static final String PLUGIN_ACTION_SYNCHRONIZER_GET = "ru.daltano.rreader.plugin.SYNC_GET";

    /**
     * Extra names in result intents; the history screen puts the file name under RETURN_LINK and
     * the position, as a string, under RETURN_POS.
     */
    public static final String RETURN_FILE = "RETURN_FILE";
    public static final String RETURN_POS = "RETURN_POS";
    public static final String RETURN_LINK = "RETURN_LINK";
    public static final String RETURN_COLOR = "RETURN_COLOR";
    public static final String RETURN_RELOAD = "RETURN_RELOAD";
    public static final String RETURN_RELOAD_VALUE = "RETURN_RELOAD_VALUE";
    
    /**
     * Request codes that tell apart which child activity returned a result; each value in this
     * group is distinct.
     */
    public static final int RC_FILE = 1;
    public static final int RC_LINK = 2;
    public static final int RC_CONTENT = 3;
    public static final int RC_OPTIONS = 4;
    public static final int RC_GETBOX = 5;
    
    public static final String FILE_ON_DEBUG_MENU = "debug.txt";

    public static final String TAG = "RusReader";
    public static final String CURRENT_POS = "CURRENT_POS";
   
    /**
     * Dialog ids continue at DIALOG_CHANGES and DIALOG_REMARKS; CHANGE_FONT and CHANGE_PERENOS are
     * a separate numbering that reuses 1 and 2.
     */
    public static final int DIALOG_CODEPAGES=1;
    public static final int DIALOG_INFO=2;
    
    public static final int CHANGE_FONT=1; 
    public static final int CHANGE_PERENOS=2;
    
    public static final int DIALOG_CHANGES=3; 
    public static final int DIALOG_REMARKS=4; 
    
    
}
