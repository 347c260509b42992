/*
 * Builds the reader's settings screen in code and reports back which layout-affecting options
 * changed. onCreate calls createPreferenceHierarchy, which creates categories of list, checkbox,
 * seek-bar and color preferences bound to shared-preference keys; the external font list comes
 * from the .ttf files in the fonts directory. onResume fills summaries from stored values, enables
 * either the system or the external font list, and then registers the activity as change listener;
 * onPause unregisters it. Each change updates that item's summary and, for keys that affect text
 * layout, records flags through change. onBackPressed returns the flags as result extras, and
 * onSaveInstanceState keeps them across recreation.
 */
package ru.daltano.rreader.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;
import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.StartReader;
import ru.daltano.rreader.ui.SeekBarPreference;
import ru.daltano.rreader.util.Version;

/**
 * Мы собираем настройку реадера в едином скрине и решаем возможные
 * несоответствия, в частности выбора шрифтов, в рамках логики алгоритмов
 */
public class SettingScreen extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Constants {

	/**
	 * Preferences kept in fields are the ones that onResume and onSharedPreferenceChanged read
	 * back, to set their summaries or their enabled state.
	 */
	private ListPreference systemFonts;
	private ListPreference extFonts;
	private ListPreference fontSize;
	private ListPreference orientation;
	private ListPreference manfontSize;
	private SeekBarPreference sbLongTapTime;
	private SeekBarPreference sbPadLeft;
	private SeekBarPreference sbPadRight;
	private SeekBarPreference sbPadTop;
	private SeekBarPreference sbPadBottom;
	private SeekBarPreference sbSpaceLine;
	private SeekBarPreference sbManMargin;
	private CheckBoxPreference useSysFonts;
	private CheckBoxPreference perenos;
	/**
	 * Stays null below HONEYCOMB because it is only created there, so the change listener checks
	 * it for null before reading its key.
	 */
	private CheckBoxPreference actionBar;
	
	/**
	 * Dialog id passed to showDialog when the action bar option is switched off; onCreateDialog
	 * builds the warning for it.
	 */
	public static final int ACTION_BAR_DIALOG = 1;

	/**
	 * True only when the fonts directory exists and lists at least one file of any name, so it can
	 * be true while the external list is empty.
	 */
	boolean enableExternalFonts;
	/**
	 * Set to true by change and never reset except when the hierarchy is rebuilt; returned to the
	 * caller as RETURN_RELOAD.
	 */
	private boolean globalReload = false;
	/**
	 * Bitwise OR of every flag passed to change, returned as RETURN_RELOAD_VALUE.
	 */
	private int changeFlag = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState and the result extras of
			// onBackPressed.
			globalReload = savedInstanceState.getBoolean("RETURN_RELOAD");
			changeFlag = savedInstanceState.getInt("RETURN_RELOAD_VALUE");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("RETURN_RELOAD", globalReload);
		outState.putInt("RETURN_RELOAD_VALUE", changeFlag);
	}

	/**
	 * Creates every preference object and stores the ones needed later in fields. onResume
	 * dereferences those fields, so this must run first. It also probes the fonts directory, which
	 * is why enableExternalFonts is only valid after this call.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Both are reset whenever the hierarchy is built. onCreate then restores those saved
		// before the activity was recreated, so the result covers every change on this screen.
		globalReload = false;
		changeFlag = 0;

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);


		//
		// Создаем набор размеров шрифтов от 5 до 69
		//
		String[] fontSizes = new String[OPT_FONT_SIZE_MAX - OPT_FONT_SIZE_MIN];
		// The upper bound is exclusive, so the array holds MAX - MIN strings from MIN to MAX - 1,
		// and i - MIN places the first size in slot 0.
		for (int i = OPT_FONT_SIZE_MIN; i < OPT_FONT_SIZE_MAX; i++)
			fontSizes[i - OPT_FONT_SIZE_MIN] = String.valueOf(i);

		//
		// Определяемся с доступными файлами дополнительных шрифтов
		//
		String fontsDirectoryName = StartReader.FONTS_DIRECTORY;
		
		File catFonts = new File(fontsDirectoryName);
		List<String> arExtFonts = new ArrayList<String>();
		enableExternalFonts = catFonts.exists();
		if (enableExternalFonts) {

			// Проверка файлов
			File[] filesFont = catFonts.listFiles();
			// listFiles returns null when the path is not a readable directory, so the null check
			// keeps that case from throwing.
			enableExternalFonts = filesFont != null && filesFont.length > 0;
			if (enableExternalFonts) {
				// Only the bare file name is stored, matched case-insensitively on ".ttf", so
				// "Serif.TTF" is listed as "Serif.TTF".
				for (File fl : filesFont)
					if (fl.getName().toLowerCase().endsWith(".ttf"))
						arExtFonts.add(fl.getName());
			}
		}

		// Making Categories

		// Управление
		PreferenceCategory catManage = new PreferenceCategory(this);
		catManage.setTitle(R.string.lbCatDirect);
		root.addPreference(catManage);
		
		//Manage Directories Settings;
		PreferenceScreen intentDirect = getPreferenceManager().createPreferenceScreen(this);
		// Tapping this entry starts the DirectSettings activity instead of opening an inline
		// dialog.
		intentDirect.setIntent(new Intent().setClass(this,
				DirectSettings.class));
		intentDirect.setTitle(R.string.lbDirectSettings);
		intentDirect.setSummary(R.string.lbSumDirectSettings);
		catManage.addPreference(intentDirect);

		// Задержка в тапе
		sbLongTapTime = new SeekBarPreference(this);
		sbLongTapTime.setKey("longTapTime");
		sbLongTapTime.setMessage(getString(R.string.lbLongTapTime));
		sbLongTapTime.setMax(15);
		sbLongTapTime.setDialogTitle(R.string.lbLongTapTime);
		sbLongTapTime.setTitle(R.string.lbLongTapTime);
		catManage.addPreference(sbLongTapTime);

		PreferenceSummary.wrap(sbLongTapTime, getString(R.string.summaryLongTapTime), getResources().getInteger(R.integer.defaultLongTapTime));

		//
		// Formatting
		//
		PreferenceCategory catFormatting = new PreferenceCategory(this);
		catFormatting.setTitle(R.string.lbOptFormat);
		root.addPreference(catFormatting);

		useSysFonts = new CheckBoxPreference(this);
		useSysFonts.setKey("usesysfonts");
		useSysFonts.setTitle(R.string.lbUseSysFonts);
		useSysFonts.setDefaultValue(true);
		catFormatting.addPreference(useSysFonts);

		// Системные шрифты
		systemFonts = new ListPreference(this);
		// Labels and stored values come from the same array, so the stored string is exactly what
		// the user saw, and onResume can show it directly as the summary.
		systemFonts.setEntries(R.array.arSysFonts);
		systemFonts.setEntryValues(R.array.arSysFonts);
		systemFonts.setDialogTitle(R.string.lbSysFonts);
		systemFonts.setKey("sysfont");
		systemFonts.setTitle(R.string.lbSysFonts);
		systemFonts.setDefaultValue("SansSerif");
		catFormatting.addPreference(systemFonts);

		// Дополнительные шрифты
		String[] arr = new String[arExtFonts.size()];
		arExtFonts.toArray(arr);
		extFonts = new ListPreference(this);
		// File names serve as both labels and stored values; with no .ttf files both arrays are
		// empty.
		extFonts.setEntries(arr);
		extFonts.setEntryValues(arr);
		// The title is formatted with the directory path so the user sees where fonts are read
		// from.
		String extFontsLabel = getString(R.string.lbExtFonts,
				fontsDirectoryName);
		extFonts.setDialogTitle(extFontsLabel);
		extFonts.setKey("extfont");
		extFonts.setTitle(extFontsLabel);
		catFormatting.addPreference(extFonts);

		// Размер шрифта
		fontSize = new ListPreference(this);
		fontSize.setEntries(fontSizes);
		fontSize.setEntryValues(fontSizes);
		fontSize.setDialogTitle(R.string.lbFontSize);
		fontSize.setKey("fontsize");
		fontSize.setTitle(R.string.lbFontSize);
		fontSize.setDefaultValue(getApplication().getString(R.string.main_defaultFontSize));
		catFormatting.addPreference(fontSize);

		// Сглаживание
		CheckBoxPreference alfa = new CheckBoxPreference(this);
		alfa.setKey("antial");
		alfa.setTitle(R.string.lbAlfa);
		alfa.setDefaultValue(true);
		alfa.setSummary(R.string.lbSumAlfa);

		catFormatting.addPreference(alfa);

		// Переносы
		perenos = new CheckBoxPreference(this);
		perenos.setKey("perenos");
		perenos.setTitle(R.string.lbPer);
		perenos.setDefaultValue(false);
		perenos.setSummary(R.string.lbSumPer);
		catFormatting.addPreference(perenos);

		//Выравниваем
		CheckBoxPreference just = new CheckBoxPreference(this);
		just.setKey("justify");
		just.setTitle(R.string.lbJus);
		just.setDefaultValue(true);
		just.setSummary(R.string.lbSumJus);
		catFormatting.addPreference(just);

		sbSpaceLine = new SeekBarPreference(this);
		sbSpaceLine.setKey("spaceLine");
		sbSpaceLine.setDefaultValue(0);
		sbSpaceLine.setMessage(getString(R.string.lbSpaceLine));
		sbSpaceLine.setMax(30);
		sbSpaceLine.setDialogTitle(R.string.lbSpaceLine);
		sbSpaceLine.setTitle(R.string.lbSpaceLine);
		catFormatting.addPreference(sbSpaceLine);
		
		//
		// Проверяем версию, устанавливаем панель
		//
		if (((ReaderApp) getApplication()).getVersion()
				.getAndroidVersion() >= Version.ANDROID_VERSION.HONEYCOMB) {
			// The default is the negation of isHardMenu, so the bar starts enabled on devices
			// without a hardware menu key.
			actionBar = new CheckBoxPreference(this);
			actionBar.setKey("viewActionBar");
			actionBar.setTitle(R.string.settings_viewActionBar);
			actionBar.setDefaultValue(!((ReaderApp) getApplication())
					.getVersion().isHardMenu());
			actionBar.setSummary(R.string.settings_viewActionBarSummary);
			catFormatting.addPreference(actionBar);
		}
		
		//Viewinf panel
		CheckBoxPreference info = new CheckBoxPreference(this);
		info.setKey("viewInfoBar");
		info.setTitle(R.string.settings_viewInfoBar);
		info.setDefaultValue(true);
		info.setSummary(R.string.settings_viewInfoBarSummary);
		catFormatting.addPreference(info);
		
		//Status Bar
		PreferenceScreen settingsStatus = getPreferenceManager().createPreferenceScreen(this);
		// Opens the StatusSettings activity, which holds the status-bar options.
		settingsStatus.setIntent(new Intent().setClass(this,
				StatusSettings.class));
		settingsStatus.setTitle(R.string.settings_status_title);
		settingsStatus.setSummary(R.string.settings_status_title);
		catFormatting.addPreference(settingsStatus);
		
		// Цвета
		PreferenceCategory catText = new PreferenceCategory(this);
		catText.setTitle(R.string.lbOptText);
		root.addPreference(catText);
		
		// Each color is stored under its own key; day and night text and background pairs get
		// separate defaults.
		catText.addPreference(buildColorPref("day.color.text", Color.BLACK, R.string.label_preference_color_day));
		catText.addPreference(buildColorPref("day.color.back", Color.WHITE, R.string.label_preference_color_back_day));
		catText.addPreference(buildColorPref("night.color.text", Color.GREEN, R.string.label_preference_color_night));
		catText.addPreference(buildColorPref("night.color.back", Color.BLACK, R.string.label_preference_color_back_night));
		

		PreferenceCategory catRemarks = new PreferenceCategory(this);
		catRemarks.setTitle(R.string.lbOptRemarks);
		root.addPreference(catRemarks);
		catRemarks.addPreference(buildColorPref("day.color.remark", Color.BLUE, R.string.label_preference_color_day));
		catRemarks.addPreference(buildColorPref("night.color.remark", Color.CYAN, R.string.label_preference_color_night));


		// Служебные опции
		PreferenceCategory catService = new PreferenceCategory(this);
		catService.setTitle(R.string.lbOptService);
		root.addPreference(catService);

		// Блокировка
		CheckBoxPreference lockLight = new CheckBoxPreference(this);
		lockLight.setKey("locklight");
		lockLight.setTitle(R.string.lbLockL);
		lockLight.setDefaultValue(false);
		lockLight.setSummary(R.string.lbSumLockL);
		catService.addPreference(lockLight);

		// Диммер
		CheckBoxPreference regulatorLight = new CheckBoxPreference(this);
		regulatorLight.setKey("regulatorlight");
		regulatorLight.setTitle(R.string.lbRegulatorLight);
		regulatorLight.setDefaultValue(true);
		regulatorLight.setSummary(R.string.lbSumRegL);
		catService.addPreference(regulatorLight);

		
		//
		// Orientation
		//
		orientation = new ListPreference(this);
		// Labels and stored values come from different arrays, so the summary needs the index
		// lookup in getListSummary instead of the raw value.
		orientation.setEntries(R.array.orientationKeys);
		orientation.setEntryValues(R.array.orientationValues);
		orientation.setDialogTitle(R.string.btOrientation);
		orientation.setKey("screen.orientation");
		orientation.setTitle(R.string.lbOptOrientation);
		orientation.setDefaultValue("none");
		catService.addPreference(orientation);

		
		//
		// Manager
		//
		PreferenceCategory catMan = new PreferenceCategory(this);
		catMan.setTitle(R.string.lbOptManager);
		root.addPreference(catMan);

		//Font size
		manfontSize = new ListPreference(this);
		// Reuses the same size range as the reader font size, with "20" as default.
		manfontSize.setEntries(fontSizes);
		manfontSize.setEntryValues(fontSizes);
		manfontSize.setDialogTitle(R.string.lbSumFontSize);
		manfontSize.setKey("man.fontsize");
		manfontSize.setTitle(R.string.lbSumFontSize);
		manfontSize.setDefaultValue("20");
		catMan.addPreference(manfontSize);
		
		//Margin between items
		sbManMargin = new SeekBarPreference(this);
		sbManMargin.setKey("man.margin");
		sbManMargin.setDefaultValue(5);
		sbManMargin.setMessage(getString(R.string.lbManMargin));
		sbManMargin.setMax(30);
		sbManMargin.setDialogTitle(R.string.lbManMargin);
		sbManMargin.setTitle(R.string.lbManMargin);
		catMan.addPreference(sbManMargin);
		
		//Padding
		PreferenceCategory catPad = new PreferenceCategory(this);
		catPad.setTitle(R.string.lbOptPadding);
		root.addPreference(catPad);
		
		sbPadLeft = new SeekBarPreference(this);
		sbPadLeft.setKey("paddingLeft");
		sbPadLeft.setDefaultValue(1);
		sbPadLeft.setMessage(getString(R.string.lbPadLeft));
		// Each padding seek bar has a maximum of 30 and a default of 1; onResume and the listener
		// fall back to the same 1.
		sbPadLeft.setMax(30);
		sbPadLeft.setDialogTitle(R.string.lbOptPadding);
		sbPadLeft.setTitle(R.string.lbPadLeft);
		catPad.addPreference(sbPadLeft);
		
		sbPadRight = new SeekBarPreference(this);
		sbPadRight.setKey("paddingRight");
		sbPadRight.setDefaultValue(1);
		sbPadRight.setMessage(getString(R.string.lbPadRight));
		sbPadRight.setMax(30);
		sbPadRight.setDialogTitle(R.string.lbOptPadding);
		sbPadRight.setTitle(R.string.lbPadRight);
		catPad.addPreference(sbPadRight);
		
		sbPadTop = new SeekBarPreference(this);
		sbPadTop.setKey("paddingTop");
		sbPadTop.setDefaultValue(1);
		sbPadTop.setMessage(getString(R.string.lbPadTop));
		sbPadTop.setMax(30);
		sbPadTop.setDialogTitle(R.string.lbOptPadding);
		sbPadTop.setTitle(R.string.lbPadTop);
		catPad.addPreference(sbPadTop);
		
		sbPadBottom = new SeekBarPreference(this);
		sbPadBottom.setKey("paddingBottom");
		sbPadBottom.setDefaultValue(1);
		sbPadBottom.setMessage(getString(R.string.lbPadBottom));
		sbPadBottom.setMax(30);
		sbPadBottom.setDialogTitle(R.string.lbOptPadding);
		sbPadBottom.setTitle(R.string.lbPadBottom);
		catPad.addPreference(sbPadBottom);
		
		return root;
	}
	
	/**
	 * Creates a color preference with no attribute set, bound to key, titled from the label
	 * resource, defaulting to the given color int.
	 */
	private ColorPreference buildColorPref(String key, int defaultColor, int label) {
		ColorPreference p = new ColorPreference(this, null);
		p.setKey(key);
		p.setTitle(label);
		p.setDefaultValue(defaultColor);
		return p;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration at the end of onResume, so changes made
		// while this screen is not shown are not seen by the listener; onResume rereads every
		// summary instead.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();

		// Falls back to the same defaults the preferences were given, so a never-saved value still
		// shows a summary.
		fontSize.setSummary(pref.getString(fontSize.getKey(), getString(R.string.main_defaultFontSize)));
		manfontSize.setSummary(pref.getString(manfontSize.getKey(),getString(R.string.main_defaultFontSize)));
		
		sbManMargin.setSummary(""+pref.getInt(sbManMargin.getKey(), 5));
		
		sbPadLeft.setSummary(""+pref.getInt(sbPadLeft.getKey(), 1));
		sbPadRight.setSummary(""+pref.getInt(sbPadRight.getKey(), 1));
		sbPadTop.setSummary(""+pref.getInt(sbPadTop.getKey(), 1));
		sbPadBottom.setSummary(""+pref.getInt(sbPadBottom.getKey(), 1));
		
		sbSpaceLine.setSummary(""+pref.getInt(sbSpaceLine.getKey(), 0));

		//
		// Логика работы с шрифтами
		//
		boolean _useSystemFonts = pref
				.getBoolean(useSysFonts.getKey(), true)
				|| !enableExternalFonts;
		useSysFonts.setEnabled(enableExternalFonts);
		useSysFonts
				.setSummary(_useSystemFonts ? getString(R.string.lbSumUseSysFonts)
						: getString(R.string.lbSumNoUseSysFonts));
		systemFonts.setEnabled(_useSystemFonts);
		extFonts.setEnabled(!_useSystemFonts);

		systemFonts.setSummary(pref.getString(systemFonts.getKey(),
				"SansSerif"));
		extFonts.setSummary(pref.getString(extFonts.getKey(), ""));

		orientation.setSummary(getOrientationSummary(pref));

		// Registered last, after all summaries are in place; onPause removes it.
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	private String getOrientationSummary(SharedPreferences pref) {
		return getListSummary(pref, orientation, R.array.orientationKeys,
				R.array.orientationValues, "none");
	}

	/**
	 * Reads the stored value, finds its position in the values array and returns the label at the
	 * same position, so the two arrays must be parallel. If the value is at index 2, labels[2] is
	 * returned; a value missing from the array gives "".
	 */
	private String getListSummary(SharedPreferences pref, ListPreference list,
			int labels, int values, String default_) {
		String oval = pref.getString(list.getKey(), default_);
		int ival = 0;
		for (String value : getResources().getStringArray(values)) {
			if (oval.equals(value))
				return getResources().getStringArray(labels)[ival];
			ival++;
		}
		return "";
	}

	/**
	 * Every tracked change goes through here, so globalReload is true exactly when at least one
	 * flag has been ORed in.
	 */
	private void change(int ch) {
		globalReload = true;
		// Flags accumulate by OR. Font size, system font, external font, orientation and the left and
		// right paddings set 1, and hyphenation sets 2, so changing size and then hyphenation gives 3.
		changeFlag |= ch;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == ACTION_BAR_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_actionbar_warn);
			builder.setNeutralButton("Ok",null);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		//
		// Control is use external fonts
		//
		if (useSysFonts.getKey().equals(key)) {
			// The stored value is used directly here, without the enableExternalFonts override
			// applied in onResume.
			boolean usesfonts = pref.getBoolean(useSysFonts.getKey(), true);
			useSysFonts
					.setSummary(usesfonts ? getString(R.string.lbSumUseSysFonts)
							: getString(R.string.lbSumNoUseSysFonts));
			systemFonts.setEnabled(usesfonts);
			extFonts.setEnabled(!usesfonts);
			change(CHANGE_FONT);
		}
		// Control font size
		if (fontSize.getKey().equals(key)) {
			fontSize.setSummary(pref.getString(key, "20"));
			change(CHANGE_FONT);
		}
		//
		// Controll System fonts
		//
		if (systemFonts.getKey().equals(key)) {
			systemFonts.setSummary(pref.getString(key, "SansSerif"));
			change(CHANGE_FONT);
		}

		// Hypthenacion
		if (perenos.getKey().equals(key))
			change(CHANGE_PERENOS);

		//Actuonbar
		if(actionBar!=null && actionBar.getKey().equals(key)){
			// The warning appears only when the bar is switched off; switching it on does nothing,
			// and neither case records a reload flag.
			if(!pref.getBoolean(actionBar.getKey(), false))
				showDialog(ACTION_BAR_DIALOG);
		}
		
		//
		// External fonts
		//
		if (extFonts.getKey().equals(key)) {
			extFonts.setSummary(pref.getString(key, ""));
			change(CHANGE_FONT);
		}
		//
		// Control Orientation
		//
		if (orientation.getKey().equals(key)) {
			// Goes through the same label lookup as onResume, so the summary shows the label and
			// not the stored value.
			orientation.setSummary(getOrientationSummary(pref));
			change(CHANGE_FONT);
		}
		
		//
		//Criteria file manager
		//
		if (manfontSize.getKey().equals(key))
			manfontSize.setSummary(pref.getString(key, "20"));
		
		//Margin
		if( sbManMargin.getKey().equals(key))
			sbManMargin.setSummary("" + pref.getInt(key, 5));
		
		//Paddings; the left and right ones change the width that the text is laid out to
		if(sbPadLeft.getKey().equals(key)) {
			// Each padding shows its stored integer as summary text, falling back to 1.
			sbPadLeft.setSummary(""+pref.getInt(key, 1));
			change(CHANGE_FONT);
		}
		if(sbPadRight.getKey().equals(key)) {
			sbPadRight.setSummary(""+pref.getInt(key, 1));
			change(CHANGE_FONT);
		}
		if(sbPadTop.getKey().equals(key))
			sbPadTop.setSummary(""+pref.getInt(key, 1));
		if(sbPadBottom.getKey().equals(key))
			sbPadBottom.setSummary(""+pref.getInt(key, 1));
		
		//Space Line
		if(sbSpaceLine.getKey().equals(key))
			sbSpaceLine.setSummary(""+pref.getInt(key, 0));
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The caller learns whether any tracked option changed, together with the OR of their
		// flags. Keys that never call change, such as colors, top and bottom paddings or margins,
		// leave both at their start values.
		intent.putExtra("RETURN_RELOAD", globalReload);
		intent.putExtra("RETURN_RELOAD_VALUE", changeFlag);
		// The result is always RESULT_OK, even with no changes; the caller has to read the extras
		// to decide whether to reload.
		setResult(RESULT_OK, intent);

		try {
			// Blocks the UI thread for half a second before finishing; if interrupted, the stack
			// trace is printed and finish still runs.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}

}
