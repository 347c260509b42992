/*
 * The main reader screen: it prepares the file system, upgrades old settings and reads preferences
 * on creation, then loads a book either from a cache of laid-out lines kept per screen width or by
 * parsing a window of the file. For an uncached file, loadInit reads the first bytes to pick a
 * format detector and charset. A UniLoader thread then streams bytes to that detector's parser,
 * which calls back parseNewLine, parseComplete and contentFill. Touches, keys and gestures all go
 * through onDirect, which moves the current line and reloads a shifted window near either edge.
 * The shared fields offset (window start in the file), position (line start inside the window) and
 * positionAbsolute (their sum) must be kept in step with app.setPosition. onPause saves position,
 * history and cache, and onResume registers the receivers and runs any pending command.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.daltano.rreader.controller.IView;
import ru.daltano.rreader.controller.MainController;
import ru.daltano.rreader.custom.DialogsBuilder;
import ru.daltano.rreader.custom.OnResizeListener;
import ru.daltano.rreader.data.BackAction;
import ru.daltano.rreader.data.Actions;
import ru.daltano.rreader.data.Dirs;
import ru.daltano.rreader.file.ContentIO;
import ru.daltano.rreader.file.RemarkIO;
import ru.daltano.rreader.fs.FileSystemContext;
import ru.daltano.rreader.fs.FileSystemException;
import ru.daltano.rreader.fs.FileSystemFactory;
import ru.daltano.rreader.fs.IFileSystem;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.ILoader;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.Subscriber;
import ru.daltano.rreader.loader.UniLoader;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.DetectorCallback;
import ru.daltano.rreader.loader.detector.FB2Detector;
import ru.daltano.rreader.loader.detector.FormatDetector;
import ru.daltano.rreader.loader.detector.TxtDetector;
import ru.daltano.rreader.loader.fb2.FB2Parser2;
import ru.daltano.rreader.loader.text.TextParser;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.util.ALogger;
import ru.daltano.rreader.util.ExternalPluginDetector;
import ru.daltano.rreader.util.LegacyUtil;
import ru.daltano.rreader.util.Log;
import ru.daltano.rreader.util.Util;
import ru.daltano.rreader.util.Version;
import ru.daltano.rreader.view.FileBrowser;
import ru.daltano.rreader.view.content.ContentBrowser;
import ru.daltano.rreader.view.settings.SettingScreen;

public class StartReader extends Activity implements Constants, ParserCallback, DetectorCallback, Dirs, Actions, IView {

    /**
     * In onDirect the next window is loaded when fewer than this many screens of lines remain
     * below the current line; with 20 lines per screen, that happens once fewer than 60 lines are
     * left.
     */
    private static final int PREDICTION_SCREEN_DEEP = 3;
    /**
     * Pixel limit on both axes under which an ACTION_UP counts as a tap in place rather than a
     * swipe: a drift of 29 px is still a tap, a drift of 30 px is a gesture.
     */
    private static final int TOUCHE_SENSE = 30;

	/**
	 * Action of the broadcast handled by reloadReceiver; it is only received between onResume and
	 * onPause, because the receiver is registered and unregistered there.
	 */
	public static final String INTENT_RELOAD = "rreader.reload";

	/**
	 * Built once when the class loads, from the external storage root at that moment.
	 */
	public final static String FONTS_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fonts";

    /**
     * Filled by createDetectors with FB2 first and plain text second; loadInit tries them in that
     * order, so the FB2 detector gets the first chance to claim a file, and loadContinue matches
     * them by class name against the cached format.
     */
    private List<FormatDetector> detectors;
    private ReaderApp app;
    private MainController controller;

    /**
     * Set in onCreate from the installed packages; it decides whether the sync menu item is
     * visible and whether the sync intents are started or a toast is shown instead.
     */
    boolean findSyncPlugin = false;
	/**
	 * Reset to false before each uncached load and set to true in parseComplete.
	 */
	boolean loadCompleted = false;
	
	/**
	 * Created on first use by getLoader and reused for every later load.
	 */
	UniLoader loader = null;

	float dx = 0, dy = 0;
	/**
	 * Down time of a touch that may still become a tap or a long tap; 0 means nothing is pending,
	 * and it is zeroed once a long tap fires during a move, so the following ACTION_UP does not
	 * act on it again.
	 */
	long eventTime = 0;

	/**
	 * Thread returned by the loader's begin; stopAllThreads interrupts it before every new load.
	 */
	private Thread threadLoader;
	/**
	 * Created in onCreate; loadInit and loadContinue call contentInit with the chosen detector,
	 * and contentFill writes the table of contents back through it.
	 */
	private ContentIO contentIO;
    private RemarkIO remarkIO;
	
	/**
	 * Used by onCreateDialog for every dialog id except DIALOG_REMARKS, and by showRemarks to
	 * build that one dialog.
	 */
	private DialogsBuilder diagBuilder;

	private TxtView v = null;
	private PowerManager powerManager;
	
	/**
	 * Read from "viewActionBar", defaulting to on when the device has no hardware menu key; it
	 * decides action bar visibility and whether the top strip of the screen opens the menu in
	 * eventTouch.
	 */
	private boolean IsEnableActionBar;
	private MenuItem miRotate;

	/**
	 * Keeps the battery level from ACTION_BATTERY_CHANGED broadcasts in the application object; a
	 * missing "level" extra is stored as 0.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      int level = intent.getIntExtra("level", 0);
	      app.setBatteryLevel(level);
	    }
	  };

	/**
	 * BackAction value read from "key.back.action" in readConfig, BACK_HIDE by default;
	 * onBackPressed switches on it.
	 */
	private int backAction=0;
	
	/**
	 * When true, lightLock holds a screen-bright wake lock while the activity is resumed.
	 */
	private boolean IsLightLock=false;
	/**
	 * Read from "perenos" and passed unchanged to the parser with every chunk in getLoader.
	 */
	private boolean IsTransfer=false;		

	/**
	 * Enables the brightness strip along the left edge in eventTouch; its width is the light
	 * regulator width set in initPositions.
	 */
	private boolean IsLightControlled = false;

    /**
     * Long-tap threshold compared in eventTouch with elapsed milliseconds divided by 50 during a
     * move and by 100 on release; with 3, a long tap fires after 200 ms of holding while moving,
     * or after 400 ms on release.
     */
    private int longTapTime =3;
    
    /*
     * Ориентация. Режимы "портрет", "альбом" и "не задано"
     */
    private String orientation="";

    /**
     * Top of viewSize, and subtracted from the touch y in eventTouch when not in full screen, so
     * the menu strip is measured from below the status bar.
     */
    private int systemStatusBarHeight;
    
	private PowerManager.WakeLock wl = null;
	
	private Menu menu = null;

    // Текущая позиция
	private long position = 0; 
	/**
	 * File byte position of the current line, always offset + position; with offset 10000 and a
	 * line starting 250 bytes into the window it is 10250, and it is the value passed to
	 * app.setPosition.
	 */
	private long positionAbsolute = 0;
	/**
	 * File byte where the loaded window starts; getPos and loadInit keep it at or above the top
	 * limit, the first byte of book text found by the detector.
	 */
	private long offset = 0;
	
	/**
	 * Lines gathered by parseNewLine for the load in progress; loadInit replaces it with a new
	 * list, and it is handed to app.setText once the reading position is found or parsing ends.
	 */
	List<Line> tmp;
	/**
	 * True from the start of an uncached load until parseNewLine first reaches a line past
	 * positionAbsolute; while true, lines are published early, so the reader can show text before
	 * parsing finishes.
	 */
	private boolean previewLoadComplete=false;

	private Rect viewSize = new Rect();

	private ALogger log=new ALogger();
	private Archiver arch=new Archiver(log);
	 
	/**
	 * Обработчик запроса на перезагрузку: сбрасываем кеш и перечитываем текущий файл
	 */
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Clearing the cache before loadContinue matters because loadContinue consults
				// readCache first and would otherwise take the old layout.
				app.invalidateCache(true);
				loadContinue();
			} catch (FileSystemException e) {
				showError(e);
			}
		}
	};

	/**
	 * Every size change recomputes the view's geometry and the light regulator width, but only a
	 * width change reloads the book, because the line layout and the cache key both depend on
	 * width.
	 */
	private OnResizeListener resizeListener=new OnResizeListener() {
		
		@Override
		public void onResize(int w, int h, int oldw, int oldh) {
			float density=getDensity();
			Log.i("RusReader", "Density "+density);
			initPositions(h, w, density);
			app.setOrientation(getWindowManager().getDefaultDisplay().getOrientation());

			if (oldw!=w){
		        // oldw is 0 on the first layout, when no reading position has been laid out yet,
		        // so nothing is written then.
		        if (oldw!=0) {
                    /* Если на старом измерении экрана позиция чтения уже определена, то запомним ее */
                    app.writePosition();
                }
				// This first-width branch is also what loads a file opened from an intent in
				// onCreate, since the view only gets its size after setContentView.
				selectLoadStrategy(app.getCurrentFile());
			}
		}
	};

	/**
	 * This overload builds the Toast directly, so it is used from UI-thread callbacks; Java picks
	 * it for Exception arguments, and the Throwable overload below posts to the view instead.
	 */
	private void showError(Exception e) {
		Log.e("RusReader", e.getLocalizedMessage());
		Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Any other stored value does nothing, so Back is consumed without leaving the activity.
		switch (backAction) {
		case BackAction.BACK_HIDE:
			// Скрываем окно и затем закрываем активити
			setVisible(false);
		case BackAction.BACK_CLOSE:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Scale factor of the default display, for example 1.5 on a screen with 1.5 physical pixels
	 * per density-independent pixel; used by update154beta and the resize listener.
	 */
	public float getDensity()
	   {
	   DisplayMetrics dm = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(dm);
	   return dm.density; 
	   } 
	
	/**
	 * Returns the reader view and remembers it; when the id is not found, or the found view's
	 * class is not exactly TxtView (a subclass fails the equality check), the last remembered view
	 * is returned, which is null before setContentView.
	 */
	public TxtView getView() {
		View vv=findViewById(R.id.reader);
		if (vv==null || vv.getClass() != TxtView.class) return v;
		v=(TxtView) vv;
		return v;
	}

	private MenuItem miDebug;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("RusReader", "onCreate");

		app = (ReaderApp) getApplication();

        // The file system implementation is chosen by SDK level, and the context gives it this
        // activity's cache and files directories.
        app.setFs(FileSystemFactory.getFileSystem(Build.VERSION.SDK_INT, new FileSystemContext() {

			@Override
			public File getCacheDir() {
				// StartReader.super calls the activity's own getCacheDir; an unqualified call here
				// would resolve to this anonymous class's method and recurse.
				return StartReader.super.getCacheDir();
			}

			@Override
			public File getDataDir() {
				return getFilesDir();
			}
		}));
        controller=app.getContainer().resolve(MainController.class);


        findSyncPlugin = new ExternalPluginDetector().isContainsPlugins(getPackageManager());
		
		diagBuilder = new DialogsBuilder(this);

		/***********************************************************************************************
		 * Debug
		 **********************************************************************************************/
		IsDebugMenuOn = new File(Environment.getExternalStorageDirectory(),"debug.txt").exists();


		/***********************************************************************************************
		 * Определение пути к собственным файлам приложения (настройкам и пр.)
		 **********************************************************************************************/
		String dataDir = Environment.getExternalStorageDirectory().getPath()+getString(R.string.cDatadir);
        // The external path is only a fallback; the app's private data directory replaces it when
        // package info is available, and any failure leaves the fallback in place.
        try {
            ApplicationInfo ai = getPackageManager().getPackageInfo(getPackageName(),0).applicationInfo;
            if (ai != null) dataDir= ai.dataDir;
        } catch (Exception e) {

        }
        app.setDataDir(dataDir);
		
		/***********************************************************************************************
		 * Работаем с версией приложения
		 **********************************************************************************************/
		Version version=new Version(dataDir, getPackageManager(), getPackageName(), getApplicationContext());
		
		// The previous version number in this object drives the one-time preference upgrades
		// below.
		app.setVersion(version);

        // Старые свойства цвета хранились строками под другими именами - переводим их в числовой вид
		if (version.getPreviousNumber()<Version.VERSION_153) update153();

        // Размер шрифта теперь масштабируется от плотности экрана
		if (version.getPreviousNumber()<Version.VERSION_154_beta) update154beta();
		
		this.readConfig();
		
		// На старых версиях Android убираем заголовок окна
		if (version.getAndroidVersion()<Version.ANDROID_VERSION.HONEYCOMB) requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Determine system status bar height
        getWindow().getDecorView().getWindowVisibleDisplayFrame(fullSize);

        // Measured after the visible frame is taken, and used as the top edge of viewSize.
        systemStatusBarHeight=Util.getStatusBarHeight(this);

        viewSize = new Rect(0, systemStatusBarHeight, fullSize.right, fullSize.bottom);
		
		
		/***********************************************************************************************
		 * Посмотрим, не прислали ли нам uri для загрузки файла
		 **********************************************************************************************/
		Uri uri=getIntent().getData();
		if (uri!=null){
			Log.i("Uri: "+uri);
			LibFile file=getFs().getFile(uri.getPath());
            // The stored position is looked up before setCurrentFile, so it comes from the history
            // of the incoming file.
            long pos = app.getStoredPos(file);
			app.setCurrentFile(file);
            app.setPosition(pos);
		}

		setContentView(R.layout.main);

		powerManager=(PowerManager) getSystemService(POWER_SERVICE);
		

		// Both IO helpers share the app and logger, and must exist before any load, since loadInit
		// and loadContinue initialise them per file.
		contentIO=new ContentIO(app, log);

        remarkIO = new RemarkIO(app, log);

        // Detectors are created here, before the first resize triggers a load.
        createDetectors();

        Intent queryIntent = getIntent();

        String queryAction = queryIntent.getAction();
        // An activity started by a search runs the search at once; a reused activity gets it
        // through onNewIntent.
        if (Intent.ACTION_SEARCH.equals(queryAction))
        {
            doSearch(queryIntent);
            Log.i("RusReader","Search create");
        }

        // Must follow setContentView, because getView finds nothing before the layout exists.
        getView().setResizeListener(resizeListener);

        // The version is written before the changes dialog appears, so the dialog is shown once
        // per new version.
        if (version.isNewVersion()){
			version.write();
			showDialog(DIALOG_CHANGES);
		}
	}

	public IFileSystem getFs() {
		return getApp().getFs();
	}
	public Version getVersion() {
		return getApp().getVersion();
	}

	/**
	 * Перекидывает состояние с и на постоянное свечение экрана
	 */
	private void lightLock(){
		// Only two transitions happen: a wanted but missing lock is acquired, and an unwanted held
		// lock is released; in every other state nothing changes.
		if (wl==null && IsLightLock){
			
			wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"RusReader");
			wl.acquire();
		}else
			if (wl!=null && !IsLightLock){
				if (wl.isHeld()) wl.release();
				wl=null;
			}
	}

	/**
	 * Конвертируем цвета из старой записи
	 */
	private void update153(){
    	// Переносим только те значения, которые хранились строкой и разбираются как цвет
		Map<String, String> assoc=new HashMap<String, String>();
		assoc.put("colorDText", "day.color.text");
		assoc.put("colorNText", "night.color.text");
		assoc.put("colorDBack", "day.color.back");
		assoc.put("colorNBack", "night.color.back");
		
		SharedPreferences sett=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=sett.edit();
		Map<String, ?> map= sett.getAll();
		
		// Only string values that parse as colors are copied, for example "#FF0000" under
		// colorDText becomes an int under day.color.text; unparsable values are skipped, the old
		// keys are left in place, and existing new keys are overwritten.
		for (String key:assoc.keySet()){
			if (map.containsKey(key) && map.get(key) instanceof String) {
				Integer c=null;
				try{
					c=Color.parseColor((String) map.get(key));
				}catch(Exception e){}
				if (c!=null) editor.putInt(assoc.get(key),c);
			}
		}
		editor.commit();
	}
	
	/**
	 * Пересчёт сохранённого размера шрифта с учётом плотности экрана
	 */
	private void update154beta(){
		SharedPreferences sett=PreferenceManager.getDefaultSharedPreferences(this);
		// Только сохранённый размер пересчитывается, размер по умолчанию уже без масштабирования
		if (!sett.contains("fontsize")) return;
		SharedPreferences.Editor editor=sett.edit();
		// Example: a stored 30 on a density-1.5 screen becomes 20; the result is then kept in the
		// range from OPT_FONT_SIZE_MIN to OPT_FONT_SIZE_MAX minus one.
		int old=Integer.parseInt(sett.getString("fontsize", getString(R.string.main_defaultFontSize)));
		// Делим на плотность, чтобы получить размер без масштабирования
		int newSize=Math.round((float)old/getDensity());
		if (newSize<OPT_FONT_SIZE_MIN) newSize=OPT_FONT_SIZE_MIN;
		if (newSize>=OPT_FONT_SIZE_MAX) newSize=OPT_FONT_SIZE_MAX-1;
		editor.putString("fontsize", String.valueOf(newSize));
		editor.commit();
	}
	
	/**
	 * Читаем настройки, дополнительно настраиваем окружение в соответствии
	 */
	private void readConfig(){
		Log.i("Read Config");

		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
        // Debug mode needs both the debug file found in onCreate and the "debug.on" setting.
        IsDebug =IsDebugMenuOn && settings.getBoolean("debug.on", false);

		//Включена ли AB
		IsEnableActionBar=settings.getBoolean("viewActionBar", !getVersion().isHardMenu());
		
        //Режим постоянного экрана
		IsLightLock=settings.getBoolean("locklight", false);
		IsLightControlled =settings.getBoolean("regulatorlight", true);
		
		IsTransfer=settings.getBoolean("perenos", false);


		// The default comes from the resources, so a missing setting gives the resource value
		// rather than the field's initial value.
		longTapTime =settings.getInt("longTapTime", getResources().getInteger(R.integer.defaultLongTapTime));

		orientation=settings.getString("screen.orientation", "none");
		backAction=settings.getInt("key.back.action", BackAction.BACK_HIDE);
		
        // Сохранённый полноэкранный режим применяется к окну
        getWindow().setFlags(app.getScreenState(), WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The action bar and menu item flags are only tuned from Honeycomb on; optionsMenuTune
        // does nothing while the menu has not been created yet.
        if (getVersion().getAndroidVersion()>=Version.ANDROID_VERSION.HONEYCOMB){
            LegacyUtil.setVisibleActionBar(this, !app.isFullscreen() && IsEnableActionBar);
            optionsMenuTune(!IsEnableActionBar);
        }
	}

	@Override
	protected void onDestroy() {
		// The wake lock is released before the loader and parser are stopped and the application
		// object is finished.
		if (wl!=null && wl.isHeld()) wl.release();


		stopAllThreads();
		app.finish();
		super.onDestroy();
	}

	/**
	 * Останавливаем все потоковые производственные процеcсы
	 */
	private void stopAllThreads(){
		// Called before every new load and on destroy: the loader thread is interrupted, and the
		// current detector is asked to stop filling contents and its parser to stop.
		if (threadLoader!=null) threadLoader.interrupt();
		if (app.getDetector()!=null) {
			app.getDetector().stopFillContent();
			if (app.getDetector().getParser()!=null) app.getDetector().getParser().stop();
		}
	}

	private void goMarket(String packageName){
        // FLAG_ACTIVITY_NO_HISTORY keeps the store page out of the back stack once the user leaves
        // it.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(marketIntent);
	}
	
	/**
	 * Открываем страницу приложения в маркете
	 */
	private void goMarketForStarts(){
		goMarket(getApplication().getPackageName());
	}
	
	private void optionsMenuTune(boolean collapse){
		// The menu is only known after onCreateOptionsMenu, so calls from readConfig before that
		// do nothing.
		if (menu==null) return;
		for(int i=0;i<menu.size();i++){
			MenuItem mi=menu.getItem(i);
			
			// The flags are separate bits, so the sum equals a bitwise OR: collapsed items show
			// with text only, otherwise they may also go into the action bar if there is room.
			LegacyUtil.MenuItem_setShowAsActionFlags(mi, collapse?LegacyUtil.MenuItem_SHOW_AS_ACTION_WITH_TEXT:(LegacyUtil.MenuItem_SHOW_AS_ACTION_WITH_TEXT+LegacyUtil.MenuItem_SHOW_AS_ACTION_IF_ROOM) );
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
        // Kept so readConfig can retune the items later.
        this.menu=menu;
        optionsMenuTune(!IsEnableActionBar);
		menu.findItem(R.id.mi_dropbox).setVisible(findSyncPlugin);
		menu.findItem(R.id.mi_find_plugin).setVisible(false);
		miDebug =menu.findItem(R.id.mi_debug);
		miDebug.setTitle(getDebugLabel());
        menu.findItem(R.id.mi_invalidateAll).setVisible(IsDebug);
		miDebug.setVisible(IsDebugMenuOn);
        miRotate=menu.findItem(R.id.mi_rotate);
        // Called here as well as in onResume so the rotate item, which only exists now, gets its
        // enabled state.
        changeOrientation();
		return true;
	}

    private boolean IsDebugMenuOn=false;
    private boolean IsDebug=false;

    private int getDebugLabel(){
        return IsDebug?R.string.lbDebugEnabled:R.string.lbDebugDisabled;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method always returns false. The about case has no break and falls into the empty
		// default.
		switch (item.getItemId()){
		
		case R.id.mi_regime:
			app.regime();
			TxtView v=getView();
			// Краски строятся заново в цветах нового режима; initOptions и перерисовывает
			if (v!=null) v.initOptions(this);
			break;
		
		case R.id.mi_load:
            startActivityForResult(new Intent(this, FileBrowser.class), REQUEST_LOAD);
            break;
		
        case R.id.mi_dropbox_write:
        	Intent syncIntent = new Intent();
        	syncIntent.setAction("ru.daltano.rreader.plugin.SYNC");
    		syncIntent.putExtra("filename", app.getCurrentFile());
        	if (findSyncPlugin){
        		startActivity(syncIntent);
        	}else Toast.makeText(this,R.string.errNotFoundSync, Toast.LENGTH_SHORT).show();
        	break;
        case R.id.mi_dropbox_read:
        	Intent getSyncIntent = new Intent();
        	getSyncIntent.setAction("ru.daltano.rreader.plugin.SYNC_GET");
        	getSyncIntent.putExtra("filename", app.getCurrentFile());
        	if (findSyncPlugin){
        		startActivityForResult(getSyncIntent, REQUEST_SYNC_GET);
        	}else Toast.makeText(this,R.string.errNotFoundSync, Toast.LENGTH_SHORT).show();
        	break;
        case R.id.mi_find_plugin:
        	goMarket("ru.daltano.rreader.plugin.dropboxsync");
        	break;
        case R.id.mi_history:
            Intent intent2=new Intent();
            intent2.setClass(this, HistoryBrowser.class);
            startActivityForResult(intent2, REQUEST_HISTORY);
            break;
		case  R.id.mi_content:
            // An empty or missing table of contents means extraction has not finished, so only a
            // notice is shown.
            if ( app.getContent()==null || app.getContent().size()==0){
                Toast.makeText(this, getString(R.string.msgExtractingContent), Toast.LENGTH_SHORT).show();
            } else{
                Intent intent=new Intent();
                intent.putExtra("CURRENT_POS",
                        app.getText().size()>app.getCurrentLine()+1 ? app.getText().get(app.getCurrentLine()+1).getPosition()+offset : app.getPosition() );
                intent.setClass(this, ContentBrowser.class);
                startActivityForResult(intent, REQUEST_CONTENT);
            }
            break;
        case  R.id.mi_fullScreen:
        	fullScreen();
        	break;
        case  R.id.mi_rotate:
			rotateScreen();
			break;
        case R.id.mi_codepage:
			showDialog(DIALOG_CODEPAGES);
			break;
        case R.id.mi_debug:
            IsDebug=!IsDebug;
	        miDebug.setTitle(getDebugLabel());
	        break;
        case R.id.mi_options:
        	Intent intentSet=new Intent();
        	intentSet.setClass(this, SettingScreen.class);

        	startActivityForResult(intentSet, REQUEST_SETTINGS);
			break;
        case R.id.mi_exit:
        	finish();
        	break;
		case R.id.mi_invalidateCache:
            try {
                app.invalidateCache(true);
                Toast.makeText(this, R.string.message_cache_cleared, Toast.LENGTH_SHORT).show();
                loadContinue();
            } catch (FileSystemException e) {
                Log.e("RusReader", e);
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            break;
		case R.id.mi_about:
			showDialog(DIALOG_INFO);
		default:
            break;
		}
		
		return false;
	}
	

	// Коды запросов к дочерним активити
	private static final int REQUEST_LOAD=1;
	private static final int REQUEST_HISTORY = 2;
	private static final int REQUEST_CONTENT = 3;
	private static final int REQUEST_SETTINGS = 4;
	private static final int REQUEST_SYNC_GET = 5;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i("RusReader", "RES="+resultCode+" / REQ="+requestCode);
		
		// При возобновлении управления из дочерних активити
		if (resultCode==RESULT_OK){
		
			// Файл был выбран в браузере, начинаем его читать
			if (requestCode==REQUEST_LOAD){
                LibFile returnFile =(LibFile) data.getExtras().get("RETURN_FILE");
				
                // Clearing the detector makes loadInit detect the new file's format from its first
                // bytes instead of reusing the previous book's parser.
                app.setDetector(null);

				selectLoadStrategy(returnFile);
				
			}

			if (requestCode==REQUEST_SYNC_GET){
				// The position returned by the sync plugin replaces the current one and is written
				// before the reload.
				Long returnPos =data.getExtras().getLong("RETURN_POS");
				Toast.makeText(this, "box "+returnPos, Toast.LENGTH_SHORT).show();
				app.setPosition(returnPos);
				app.setCurrentFile(app.getCurrentFile());
				app.writePosition();
				selectLoadStrategy(app.getCurrentFile());
				
			}
			
			if (requestCode==REQUEST_HISTORY){
                // Unlike the other branches, this calls loadContinue directly, so the position
                // chosen in the history is used as given rather than the stored one looked up by
                // selectLoadStrategy.
                LibFile returnFile =getFs().getFile( data.getExtras().getString("RETURN_LINK") );
                String  ps =data.getExtras().getString("RETURN_POS");
                app.setPosition((int) Long.parseLong(ps));
                app.setDetector(null);
                app.setCurrentFile(returnFile);
				app.writePosition();
				loadContinue();
			}

            if (requestCode==REQUEST_CONTENT){
                String  ps =data.getExtras().getString("RETURN_POS");
                app.setPosition((int) Long.parseLong(ps));
                app.setCurrentFile(app.getCurrentFile());
                app.writePosition();
                // The position is set and written before selectLoadStrategy, which starts from
                // app.getStoredPos for the file; getPos here computes the window from the chosen
                // entry.
                getPos(getView().getUP_SIZE());
                selectLoadStrategy(app.getCurrentFile());
            }
				
			// Повторное чтение, поскольку были изменены установки, после закрытия одноименной формы
			if (requestCode==REQUEST_SETTINGS){
                // Preferences are read again first, so the view and any reload use the new values.
                readConfig();
                // The view takes the new font before the book is laid out again with it
                getView().initOptions(this);

				Boolean reload=data.getExtras().getBoolean("RETURN_RELOAD");
				if (reload){
                    data.getExtras().getInt("RETURN_RELOAD_VALUE");
					app.setDetector(null);
					try {
						// A reload after settings clears the cache with false, unlike the cache
						// menu item and reload broadcast, which pass true.
						app.invalidateCache(false);
                        selectLoadStrategy(app.getCurrentFile());
                    } catch (FileSystemException e) {
                        showError(e);
                    }
				}
			}
		}
	}

	
	/**
	 * Инициализация позиций и размеров
	 */
    private void initPositions(final int h, final int w, float density){
		Log.i("Init pos: "+w+"x"+h);
		getView().initPositions(h, w, density);
        // A tenth of the width, for example 72 px on a 720 px wide view; eventTouch uses it both
        // as the width of the left brightness strip and as the height of the top menu strip.
        int lightRegulatorWidth =w/10;
        getApp().setLightRegulatorWidth(lightRegulatorWidth);
	}

	public ReaderApp getApp() {
        return (ReaderApp) getApplication();
    }
	
	/**
	 * Построение диалогов
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Диалог заметок создаётся заранее в showRemarks
        Dialog d=null;
		// The remarks dialog is built in showRemarks, and its message is replaced before each show.
		if (id==DIALOG_REMARKS) return remarksDialog;
		// Every other id comes from the builder, which is then given a dismiss listener.
		d=diagBuilder.createDialog(id);	
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the code page dialog clears the cache and reloads, so the chosen code page
				// takes effect.
				if (id==DIALOG_CODEPAGES){
                    try {
                        app.invalidateCache(true);
                        loadContinue();
                    } catch (FileSystemException e) {
                        showError(e);
                    }
				}
			}
		});
		return d;
	}
	
	@Override
	protected void onPause() {
		// The pause work mirrors onResume: the controller is detached, the wake lock dropped
		// (lightLock takes it again on resume), position, history and cache saved, and both
		// receivers unregistered.
		super.onPause();
		controller.setActivity(null);
		if (wl!=null && wl.isHeld()) {
			wl.release();
			wl=null;
		}
		app.writePosition();
		app.writeHistory();
		try {
			// The cache is keyed by the display width, the same key readCache uses in
			// loadContinue, together with the current window offset.
			app.writeCache(getWindowManager().getDefaultDisplay().getWidth(), offset);
		} catch (IOException e) {
			Log.e("RusReader", e);
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(reloadReceiver);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The controller is attached before the receivers and the pending command, which may come
		// from a search.
		controller.setActivity(this);

		lightLock();
		changeOrientation();

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(reloadReceiver, new IntentFilter(INTENT_RELOAD));

        // The line found by a search is gone to once the reader is in front again
        int command=app.getCommand();
        // -1 means no pending command; doSearch leaves ACTION_GOTO_LINE with the first matching
        // line as its argument.
        if (command!=-1) onDirect(command, app.getCommandExtend());
	}

    private void changeOrientation(){
		// "none" hands orientation to the sensor, and the rotate item is enabled only when
		// orientation is fixed by the setting.
		boolean controlled= !orientation.equalsIgnoreCase("none");
        // Any stored value other than "landscape" is treated as portrait.
        if (controlled) setRequestedOrientation( orientation.equalsIgnoreCase("landscape")? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (miRotate!=null) miRotate.setEnabled(controlled);
    }

    private void rotateScreen(){
        // Only portrait and landscape swap; "none" stays as it is, and the rotate item is disabled
        // in that state anyway.
        if (orientation.equalsIgnoreCase("portrait")) orientation="landscape"; else if (orientation.equalsIgnoreCase("landscape")) orientation="portrait";
        SharedPreferences.Editor sett=PreferenceManager.getDefaultSharedPreferences(this).edit();
        sett.putString("screen.orientation",orientation);
        sett.commit();
        changeOrientation();
    }
	
	@Override
	public boolean onSearchRequested() {

        // Opens the search box with an empty query; the result comes back through onNewIntent or
        // onCreate as ACTION_SEARCH.
        startSearch(
                "",   // Pre-entered Search Query
                false,  // Hide Search Dialog?
                null,   // Set any app specific data through a Bundle
                false   // Should this search be Global? (i.e., search outside of this app/activity?)
        );

        return true;
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the search intent for code that reads it later.
        setIntent(intent);
        Log.i("RusReader","Search reuse");
        doSearch(intent);
    }

    private void doSearch(Intent intent) {
        // The search is case-insensitive and runs from the current line to the end of the loaded
        // text; each line is its words joined by single spaces. For example, query "Sea" becomes
        // "sea" and matches words The and sea, giving "the sea ".
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY).toLowerCase();
            Log.i("RusReader","Query: "+query);

            int firstLine = -1;
            Set<Integer> lines=new HashSet<Integer>();
            // Lines before the current one and text outside the loaded window are not searched,
            // and a phrase split across two lines is not found.
            for(int i=app.getCurrentLine(); i< app.getText().size(); i++){
                StringBuilder text=new StringBuilder();
                for (Word word : app.getText().get(i).getWords()) text.append(word.getWord()).append(' ');
                String line=text.toString().toLowerCase();
                if (line.contains(query)){
                    if (firstLine==-1) firstLine =i;
                    lines.add(i);
                }
            }
            // Only a hit changes state: the matching lines and query are stored for highlighting,
            // and the jump to the first match is left as a command run in onResume.
            if (firstLine!=-1){
                app.setSearchLines(lines);
                app.setSearchText(query);
                app.setCommandExtend(firstLine);
                app.setSearchMode(true);
                app.setCommand(ACTION_GOTO_LINE);
            }
        }
    }

    /**
	 * Запуск загрузки фрагмента текста файла, начиная с текущего отступа
	 * @param newfile загружаемый файл
	 */
	@SuppressWarnings("resource")
	private boolean loadInit(LibFile newfile) {
		try {
			// preOpen failures are shown and end the load with false, which callers turn into
			// fileNotFound.
			getFs().preOpen(newfile);
        } catch (FileSystemException e) {
			Log.e("RusReader", e);
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return false;
		}


		if (newfile.getFile().exists()){
			
			/*
			 * Если детектор ещё не выбран, определяем кодировку и формат файла по его началу
			 */
			if (app.getDetector()==null){
				InputStream is = null;
				ByteArrayOutputStream bos = null;
			    try {
					is = new FileInputStream(newfile.getFile());
					
					// At most 16384 bytes from the start of the file are read for the charset
					// guess and format detection.
					byte[] bf=new byte[16384];
					bos = new ByteArrayOutputStream();
					
					int rb=is.read(bf);
					bos.write(bf, 0,rb);
					is.close();
			    } catch (Exception e) {
					return false;
				}finally{
					if (is!=null) try {
						is.close();
					} catch (IOException e1) {}
				}


			    if (bos!=null && bos.size()>0){
					
					app.setCodepage(CharsetUtil.getCharsetName(bos.toByteArray()));
					// The first detector that returns anything other than -1 wins; its returned
					// value becomes the top limit, and remarks and contents are set up for that
					// format.
					for(FormatDetector det:detectors){
						long npos=det.detect(newfile.getPath(), app.getCharset(), bos.toByteArray());
						if (npos!=-1) {
							app.setDetector(det);
							app.setTopLimit(npos);
							remarkIO.init(newfile);
							contentIO.contentInit(det, newfile);
							break;
						}
					}
				}
			    
			}

			// The app stays blocked until parseComplete, so onDirect only lets next-page actions
			// through while parsing.
			app.startProgress();
			app.setBlocked(true);
			
			ILoader loader = getLoader();
			
			File fl=newfile.getFile();
			if (fl.isFile()){ 
				app.setFileLen((int) fl.length());
				tmp=new ArrayList<Line>();
		        
		        // The window never starts before the text start found by the detector.
		        if (offset<app.getTopLimit()) offset=app.getTopLimit();
		        // Вычисляем отступ к концу, что бы читать не весь текст
		        int count=getView().getDOWN_SIZE();
		        // The byte count is cut at the bottom limit: with offset 9000, DOWN_SIZE 4000 and
		        // bottom limit 12000, count becomes 3000. With a bottom limit of 0 (not yet
		        // known), the inner test fails and count stays DOWN_SIZE.
		        if (count+offset>=app.getBottomLimit()) if (offset<app.getBottomLimit()) count=(int) (app.getBottomLimit()-offset);
				threadLoader=loader.begin(newfile.getPath(), offset, count, CharsetUtil.createCharset(app.getCodepage()) );
			}
			
			
			Log.i("loadInit exit");
			return true;
		}
		return false;
	}


    /**
     * Создаем или возвращаем объект для загрузки файла
     * @return загрузчик
     */
	private ILoader getLoader() {
		// The subscriber always looks up the current detector's parser on each chunk, so one
		// loader serves whichever file and format is current.
		if (loader==null){

            loader=new UniLoader( new Subscriber<byte[]>() {
                @Override
                public void next(byte[] next) {
                    // Null or empty chunks are skipped. The width given to the parser is the view's
                    // text width, which already excludes the left and right padding.
                    if (next!=null && next.length!=0){
                        app.getDetector()
                                .getParser()
                                .parse(next,
                                        0,
                                        IsTransfer,
                                        app.getCodepage(),
                                        getView().getMeasure(),
                                        getView().getScreenWidth(),
                                        getWindowManager().getDefaultDisplay().getWidth());
                    }
                }
                @Override
                public void complete() {

                }

                @Override
                public void exception(final Throwable ex) {
                    // Errors from the loader go to the Throwable overload, which posts the toast
                    // to the view.
                    showError(ex);
                }
            });
		}

		return loader;
	}

	private void showError(final Throwable ex) {
		// Posting to the view lets this be called from the loader thread; a null localized message
		// falls back to toString.
		Log.e("RusReader", (Exception) ex);
		getView().post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(StartReader.this, ex.getLocalizedMessage()==null? ex.toString() : ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Определяем загружаемую позицию, в диапозоне которой будет считываться текст
	 */
	private void getPos(long bufferSize) {
		// Начальная позиция
		positionAbsolute = app.getPosition();
        // A position of 0 means no reading position, so reading starts at the text start.
        if (positionAbsolute==0) positionAbsolute =app.getTopLimit();
		/*
		 * Отступ чтения отсчитываем назад от позиции, но не выше верхней границы текста
		 */
		offset = positionAbsolute - bufferSize;
		if (offset < app.getTopLimit()) offset = app.getTopLimit();
		position = positionAbsolute - offset;
    }

    /**
     * Приём очередной разобранной строки; при первой загрузке уточняем текущую позицию
     */
	@Override
	public void parseNewLine(Line line) {
		// Lines arriving while tmp is null are dropped.
		if (tmp==null) {
			Log.i("++++++++++++++++ fuck +++++++++++++++++");
			return;
		}
		
        tmp.add(line);

        // The view redraws once per full screen of new lines rather than on every line.
        if (tmp.size()%getView().getLinesOnScreen()==0 ) {
        	 getView().postInvalidate();
        }
        
        if (previewLoadComplete){
        	 int old=0;
             for(int i=0;i<tmp.size();i++){
            	 if (tmp.get(i).getPosition()+offset>positionAbsolute){
            		 previewLoadComplete=false;
            		 app.setCurrentLine( old );
	                 position = tmp.get(old).getPosition();
	                 positionAbsolute = position + offset;
	                 app.setText(tmp);
	    		     app.setPosition(positionAbsolute);
	    		     getView().postInvalidate();
            		 break;
            	 }
            	 old=i;
             }
        }
        
	}

    @Override
    public void parseComplete(int key) {
        Log.i("parseComplete");
        // parseComplete repeats the current-line search over the whole list, which covers the case
        // where no line passed the position during the preview.
        loadCompleted = true;
    	
    	app.stopProgress();
    	 
        // When no line starts after positionAbsolute, the current line and position keep their
        // earlier values, while the text is still replaced.
        if (tmp!=null){
            int old=0;
            for(int i=0;i<tmp.size();i++){
            	 if (tmp.get(i).getPosition()+offset>positionAbsolute){
            		 app.setCurrentLine( old );
	                 position = tmp.get(old).getPosition();
	                 positionAbsolute = position + offset;
	                 break;
            	 }
            	 old=i;
             }
            
            app.setText(tmp);
            app.setPosition( positionAbsolute);

            try {
				// The key given by the parser is what the cache is written under here, with the
				// window offset.
				app.writeCache(key, offset);
			} catch (IOException e) {
				// The cast selects the overload that posts the toast, since this callback may not
				// run on the UI thread.
				showError((Throwable) e);
			}
        }else{
        	Log.i("!!!!!!!!!!!!!!!!!! fuck !!!!!!!!!!!!!!!!!!!!!!!");
        }

		// Обновляем информацию о позиции
		updateInformation();
		
		// Unblocking comes last, after the text and position are published, so onDirect never
		// pages through a half-updated state.
		app.setBlocked(false);

        getView().postInvalidate();
		
    }

	@Override
	public void contentFill(List<TreeContentLink> clinks, List<Remark> remarks, long endText) {
		app.setContent(clinks);
		// The end of the text becomes the bottom limit, which loadInit and onDirect use to stop
		// reading and stop loading further windows.
		app.setBottomLimit(endText);

		app.setRemarks(remarks);

		// The contents and remarks found by the parser are stored for every detector except plain
		// text.
		if (app.getDetector()!=null && app.getDetector().getClass()!= TxtDetector.class){
			contentIO.writeContent(clinks,app.getCurrentFile(), endText);
			remarkIO.write(remarks, app.getCurrentFile());
		}
	}

    /**
     * Создание детекторов поддерживаемых форматов с их парсерами
     */
    private void createDetectors() {
        // Each detector owns its parser, and both parsers call back into this activity.
        detectors = new ArrayList<FormatDetector>();
        FB2Detector fb2det = new FB2Detector(this, log);
        fb2det.setParser(new FB2Parser2(this, log));
        detectors.add(fb2det);

        TxtDetector txtdet=new TxtDetector(this);
        txtdet.setParser(new TextParser(this, log));
        detectors.add(txtdet);
    }

	/**
	 * Built once by showRemarks and returned by onCreateDialog for DIALOG_REMARKS.
	 */
	private Dialog remarksDialog;

    private void fileNotFound(){
    	Toast.makeText(this, "Файл не найден", Toast.LENGTH_SHORT).show();
		// Empty contents and text leave the view with nothing to draw and make onDirect treat
		// paging as a no-op.
		app.setContent(new ArrayList<TreeContentLink>());
		app.setText((new ArrayList<Line>()));
    }
    
    private void updateInformation(){
        // The percentage uses the bottom limit, or the file length when the limit is 0: position
        // 25000 of 100000 shows 25%, and an end of 0 shows "--%".
        long end =(getApp().getBottomLimit()==0 ? getApp().getFileLen() : getApp().getBottomLimit() );
        if (end==0){
            getView().setPositionPercent("--%");
        }else {
            int p=(int) (app.getPosition()*100/end);
            getView().setPositionPercent(String.valueOf(p)+"%");
        }
		
    }
    
    /**
     * Выполнение действия, назначенного на клавишу или жест
     *
     * параметры: действие, строка для перехода к позиции
     */
    private boolean onDirect(int act, int sl){
    	// На нажатие не назначено действие
    	if (act==0) return false;

        // Пока идёт загрузка, допускается только движение вниз
        if (app.isBlocked() && act!=ACTION_NEXT_PAGE) {
           // While parsing, everything except next page is swallowed but reported as handled.
           return true;
        }
        // Paging with no text also clears the blocked flag, so a failed load does not leave the
        // reader stuck.
        if (app.getText().size()==0 && (act==ACTION_NEXT_PAGE || act==ACTION_PREV_PAGE)){
            app.setBlocked(false);
            return true;
        }

        if (act == ACTION_NEXT_PAGE || act == ACTION_PREV_PAGE || act==ACTION_GOTO_LINE) {
            // The line before the move is kept so a move past the loaded text can be undone.
            int oldSl = app.getCurrentLine();

            if (act==ACTION_GOTO_LINE) app.setCurrentLine(sl);
            else if (act == ACTION_NEXT_PAGE ) {
            	app.setCurrentLine(app.getCurrentLine() + getView().getLinesOnScreen());
            } else {
                app.setCurrentLine(app.getCurrentLine() - getView().getLinesOnScreen());
            }
            
            // Помимо прочего, здесь же вызывается определение границ
            boolean fl=true;
            if (!app.isBlocked()){
	            // Reaching within one screen of the top of the window loads an earlier window when
	            // one exists; otherwise the position is pinned to the text start.
	            if (app.getCurrentLine() - getView().getLinesOnScreen() < 0) {
	                // Достигнуто начало загруженного фрагмента
	                final long topLimit=app.getTopLimit();
		            if (offset > topLimit) {
		            	fl=false;
	                   // Запоминаем прежний отступ, чтобы изменить только содержимое окна, но не
	                   // абсолютную позицию файла
		               app.setOldOffset(offset);
		               if (app.getCurrentLine() < 0) app.setCurrentLine(0);
		               position = app.getText().get(app.getCurrentLine()).getPosition();
		               positionAbsolute = position + offset;
		               // The window moves back by UP_SIZE but not past the top limit; the lines
		               // arrive through parseComplete, since previewLoadComplete is not set here.
		               offset -= getView().getUP_SIZE();
		               if (offset<topLimit) offset=topLimit;
		               app.setPosition(positionAbsolute);
		               
		               
		               if (!loadInit(app.getCurrentFile())){
		            	   fileNotFound();
		            	   return false; 
		               }
		            } else {
		                app.setCurrentLine(0);
		                positionAbsolute = topLimit;
		                position=0;
		                app.setPosition(positionAbsolute);
		                offset=topLimit;
		            }
	            }
	
	             //Проверим на положение вниз
	            if (app.getText().size() - app.getCurrentLine() < getView().getLinesOnScreen()*PREDICTION_SCREEN_DEEP){
	            	if (app.getBottomLimit()>offset+getView().getDOWN_SIZE()){
	            		fl=false;
	            		app.setOldOffset(offset);
	                    if (app.getCurrentLine() >= app.getText().size()) app.setCurrentLine(app.getText().size()-1);
	                    position = app.getText().get(app.getCurrentLine()).getPosition();
	                    positionAbsolute = position + offset;
	                    offset +=  getView().getUP_SIZE();
	                    // If the step overshoots the reading position, the window is centred back
	                    // on it: offset 0, UP_SIZE 4000 and position 3000 give offset 4000, which
	                    // is corrected to 3000 minus 2000, that is 1000.
	                    if (offset>positionAbsolute) offset=positionAbsolute-getView().getUP_SIZE()/2;
	                    app.setPosition( positionAbsolute);
    	                if (!loadInit(app.getCurrentFile())){
    	                	fileNotFound();
    	                    return false;
    	                }
	            	}else
	            		if ( app.getCurrentLine() >= app.getText().size()){
	            			app.setCurrentLine(oldSl);
	                    }
	            }
    
	            /*
	             * Устанавливаем актуальную позицию
	             */
	            if (fl){
		            position = app.getText().get(app.getCurrentLine()).getPosition();
		            positionAbsolute = offset+position;
		
		            app.setPosition( positionAbsolute);
	            }
            }else{
	            // While blocked only next page reaches here; the text is still the old window, so
	            // positions use the saved old offset, and the move is undone past the end or
	            // during a preview.
	            if (app.getCurrentLine()>=app.getText().size() || previewLoadComplete) app.setCurrentLine(oldSl);	
	            position = app.getText().get(app.getCurrentLine()).getPosition();
	            positionAbsolute = app.getOldOffset()+position;
		        app.setPosition( positionAbsolute);
            }
            
            updateInformation();
        } else if (act == ACTION_LONG_TAP) {
            fullScreen();
        } else if (app.getCurrentFile()!=null) {
            // Переход к соседнему файлу в той же директории
            File dir = app.getCurrentFile().getViewFile().getParentFile();

            // Neighbouring files are the directory entries sorted by File.compareTo, that is by
            // path; an unreadable or empty directory ends the action.
            File list[] = dir.listFiles();
            
            if (list==null || list.length<1) return true;
            
            // Сортиронем по алфавиту
            Arrays.sort(list);
            File res = null;
            
       		String current = app.getCurrentFile().getViewPath();
            
            int i;
            // Ищем текущий файл в списке и берём следующий или предыдущий

            if (act == ACTION_NEXT_FILE) {
            	// The loop stops one short of the end, so the last file has no next file; the
            	// previous-file loop starts at 1, so the first file has no previous.
            	for (i = 0; i < list.length - 1; i++) {
                	File fl= list[i];
                    if (current.equals(fl.getAbsolutePath())) {
                        res = list[i + 1];
                        break;
                    }
                }
            } 
            if (act == ACTION_PREV_FILE) {
            	for (i = 1; i < list.length; i++) {
                	File fl= list[i];
                    if (current.equals(fl.getAbsolutePath())) {
                        res = list[i - 1];
                        break;
                    }
                }
            }
            // Directories are skipped, and the switch is confirmed by the user in openFile.
            if (res != null && !res.isDirectory()){
            	openFile(res);
            }
        }

        getView().postInvalidate();
        return true;		
    }

    private void fullScreen(){
    	// The value toggles between FLAG_FULLSCREEN and 0. setFlags with that mask sets or clears
    	// only this flag.
    	int scr= (app.getScreenState() == 0 ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0) ;
        app.setScreenState(scr);
        if (getWindow()!=null){
	        getWindow().setFlags(scr, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        LegacyUtil.setVisibleActionBar(this, !getApp().isFullscreen() && IsEnableActionBar );
        }
    }
    

	private int currentWidth(){
		return getWindowManager().getDefaultDisplay().getWidth();
	}



	/**
	 * Стратегия загрузки выбранного файла, основанная на наличии кеша.
	 */
	private void selectLoadStrategy(LibFile file){
		// Switching files clears the detector, so loadInit detects the format again.
		app.setCurrentFile(file);
		stopAllThreads();
		app.setDetector(null);

        // пытаемся получить позицию, которая была запомнена в истории чтения
        long sp=app.getStoredPos(file);
			// -1 means the file has no stored position, so reading starts from the beginning;
			// otherwise getPos starts the window UP_SIZE bytes before the stored position, leaving
			// room to page back.
			if (sp==-1){
				app.setPosition(0);
				position=0;
				positionAbsolute=0;
				offset=0;
			} else{
				app.setPosition(sp);
				getPos(getView().getUP_SIZE());
			}
		loadContinue();
	}
	/**
	 * Продолжение загрузки после рестарта кеша или считавания позиции
	 */
	private void loadContinue(){
		LibFile newfile=app.getCurrentFile();
		if (newfile!=null){
			Log.i("loadContinue start "+app.isBlocked());
			stopAllThreads();
			app.setTitleBook(null);

			// The cache is looked up by the display width, the same key onPause writes with.
			boolean cashed=app.readCache(getWindowManager().getDefaultDisplay().getWidth());
			if (cashed){
				Log.i("Load cashed text");

                /*
                 * Ищем в кешированном тексте строку, соответствующую сохранённой позиции чтения
                 */
                long _positionAbsolute =app.getPosition();
                long _offset=app.getCachedOffset();
                List<Line> tt=app.getText();
                int start=0;
                boolean posFound=false;
                while (start<tt.size()){

                    long cashAbs=tt.get(start).getPosition()+_offset;

                    if (
                            ( cashAbs >= _positionAbsolute &&
                              ((start==0 && cashAbs==_positionAbsolute) || (start!=0 && tt.get(start-1).getPosition()+_offset < _positionAbsolute) ))
                            ) {
                        posFound =true;

                        app.setCurrentLine(start);
                        position = tt.get(start).getPosition();
                        positionAbsolute = position + _offset;

                        app.setPosition( positionAbsolute );
                        offset=_offset;

                        break;
                    }

                start++;}
                if (posFound) {

					// The detector is restored by matching its class name with the cached format
					// and re-initialised for this file and charset.
					for (FormatDetector fd : detectors) {
						if (fd.getClass().getName().equals(app.getCachedFormat())) {
							fd.reinit(newfile.getPath(), app.getCharset());
							app.setDetector(fd);
						}
					}

					contentIO.contentInit(app.getDetector(), newfile);
                    remarkIO.init(newfile);

                    File fl = newfile.getFile();
                    if (fl.isFile()) app.setFileLen((int) fl.length());

                    getView().invalidate();

                }else cashed=false;

				updateInformation();
			}
			
			// Если кеш не подошёл или позиция в нём не найдена - читаем файл
            if (!cashed){
				Log.i("loadContinue load not cashed data");
				// Limits left by the previous book must not cut or shift this one before it is detected
				if (app.getDetector()==null) {
					app.setTopLimit(0);
					app.setBottomLimit(0);
				}
                // The window is computed only after the limits are reset, so it is measured
                // against the current file's limits.
                getPos(getView().getUP_SIZE());

                loadCompleted = false;
                // Preview mode lets parseNewLine publish text as soon as the saved position is
                // reached.
                previewLoadComplete=true;

                if (!loadInit(newfile)) {
                    fileNotFound();
                    return;
                }

                app.setCurrentLine(0);
			}

			getView().postInvalidate();
	    }
	}
	
	
	private void openFile(final File res){
        // Ok button action
        final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
           
            	// On confirmation the current book's position, history and cache are saved before
            	// the new file replaces it; a cache write failure stops the switch.
            	app.writePosition();
	            app.writeHistory();
	            
	            try {
					app.writeCache(getWindowManager().getDefaultDisplay().getWidth(), offset);
					selectLoadStrategy(getFs().getFile(res.getAbsolutePath()) );
				} catch (IOException e) {
					Log.e("RusReader", e);
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				            	
            }
        };
        // Cancel button action
        final DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            }
        };
	    
        Dialog d = createFileOpenDialog(getString(R.string.Confirm), getString(R.string.Load_file)+"\n"+res.getName(),
                getString(R.string.Yes), okButtonListener, getString(R.string.No),
                cancelButtonListener);
        d.show();
	    }
	
	private AlertDialog createFileOpenDialog(final String title, final String message,
            final String positive_text, final DialogInterface.OnClickListener positive_listener, final String negative_text,
            final DialogInterface.OnClickListener negative_listener) {
        // A plain two-button alert; the caller shows it.
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton(positive_text, positive_listener);
        adb.setNegativeButton(negative_text, negative_listener);
        return adb.create();
	}
	
	
	private void brightSet(float y){
        // Brightness falls as the finger moves down: y at three quarters of the height gives 0.25,
        // values below 0.05 become 0.02, so the screen never goes fully dark, and the top gives 1.
        float lr=y/getView().getScreenHeight();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        float c=1f-lr;
        if (c<0.05) c=0.02f;
        if (c>1) c=1f;
        lp.screenBrightness =c;

  		getWindow().setAttributes(lp);

	}
	


    private void showRemarks(List<Remark> remarks){
		// The dialog is built once and its message replaced on each call, before showDialog, which
		// gets it back from onCreateDialog.
		if (remarksDialog==null) {
			remarksDialog=diagBuilder.createDialog(DIALOG_REMARKS);
		}
		StringBuilder sb=new StringBuilder();
		for(Remark remark :remarks){
			// Each remark becomes an h4 title followed by its text and spacing, rendered through
			// Html.fromHtml.
			sb.append("<h4>").append(remark.getTitle()).append("</h4>");
			sb.append("<span>").append(remark.getText()).append("</span><br /><br /><br />");
		}
        ((AlertDialog) remarksDialog).setMessage(Html.fromHtml(sb.toString()));
        showDialog(DIALOG_REMARKS);
	}

    private Rect fullSize=new Rect();
	
	/**
	 * Проверка состояния элемента навигации, проверка нажатия, вызов действия
	 */
	public void eventTouch(MotionEvent event, int sHeight){

        // The note under the finger is looked up on every event, so it is known on ACTION_UP as
        // well.
        String noteRef = getView().getRemarkId((int) event.getX(), (int) event.getY());

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dx=event.getX();
			dy=event.getY();
			// A press in the left strip starts brightness control, unless brightness control is
			// off or the press is on a note.
			if (event.getX() < getApp().getLightRegulatorWidth() && IsLightControlled && noteRef == null) {
                getApp().setLightRegulator(true);
                brightSet(event.getY());
                getView().invalidate();
			} else {
				int dh;
                boolean screenTouchMenu;
				// When the action bar is shown, the top strip does not open the menu, so any press
				// not on the left strip may become a tap.
				if (getApp().isFullscreen()) dh=0; else dh=systemStatusBarHeight;

				if (IsEnableActionBar && !getApp().isFullscreen()) screenTouchMenu=false; else screenTouchMenu=true;

				// A press records its time for a tap when text exists and it is on a note or
				// outside the top menu strip; otherwise, including every press on an empty book,
				// the menu bar is shown and opens the options menu on release.
				if (!getApp().isTextEmpty() && ( (!screenTouchMenu || !(event.getY() - dh < getApp().getLightRegulatorWidth())) || noteRef != null ) ) {
					eventTime = event.getDownTime();
				} else {
                    getApp().setMenuBar(true);
                    getView().invalidate();

                    getApp().setMenuBarHighlight(screenTouchMenu);
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE && !getApp().isMenuBar()) {
			if (getApp().isLightRegulator()) {
                brightSet(event.getY());
                getView().invalidate();
			} else if (eventTime != 0) {
				// During a move the elapsed time is divided by 50, so a long tap fires sooner
				// while the finger moves than on release, which divides by 100.
				long timeTap = (event.getEventTime() - eventTime) / 50;
				if (timeTap > longTapTime) {
					eventTime = 0;
					onDirect(ACTION_LONG_TAP, 0);
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release, a note takes priority over the menu bar, then the brightness strip, then
            // a pending tap.
            if(noteRef!=null){
                Remark remark= getApp().getRemark(noteRef);
                if (remark!=null) showRemarks(Collections.singletonList(remark));
            } else if (getApp().isMenuBar()) {
                getApp().setMenuBar(false);
                getView().invalidate();
                openOptionsMenu();
            } else if (getApp().isLightRegulator()) {
                getApp().setLightRegulator(false);
                getView().invalidate();
			} else if (eventTime != 0) {
				long timeTap = (event.getEventTime() - eventTime) / 100;
				if (timeTap > longTapTime) {
					onDirect(ACTION_LONG_TAP, 0);
				} else {
					float _xd=dx-event.getX();
					float _yd=dy-event.getY();
					
					// A tap below half the screen height goes to the next page, one above to the
					// previous page.
					if (Math.abs(_xd)<TOUCHE_SENSE && Math.abs(_yd)<TOUCHE_SENSE){ // На месте нажатие
						int act;
						if (dy>sHeight/2) act=ACTION_NEXT_PAGE; else act=ACTION_PREV_PAGE;
						onDirect(act, 0);
					}else{
                        // Код жеста: влево - DIR_LEFT, вправо - DIR_RIGHT, вверх - DIR_DOWN, вниз - DIR_UP
                        int i;
                        // The dominant axis picks the gesture: down at (100,500) and up at
                        // (20,510) give differences 80 and -10, so DIR_LEFT; an upward swipe makes
                        // the y difference positive and gives DIR_DOWN.
                        if (Math.abs(_xd)>Math.abs(_yd)) if (_xd>0) i=DIR_LEFT; else i=DIR_RIGHT; else if (_yd>0) i=DIR_DOWN; else i=DIR_UP;
                        onDirect(app.getActionByGest(i),0);
					}
				}
			}
		}
	}
	


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int k=event.getKeyCode();
		// super is never called, so the activity's own key callbacks are bypassed. Key downs are
		// consumed only for keys that have an action, and actions run on key up.
		boolean result=true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Back is handled on its first key up only, before the key map is consulted.
                    if (k==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
                    	onBackPressed();
                    }else result=onDirect(app.getActionByKey( k), 0);
                } else if (app.getActionByKey(k) == 0) {
                    result=false;
                }
                return result;
	}
	
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        // Если событие обработано элементами окна, дальше его не передаём
        if (result=super.dispatchTouchEvent(ev)) {
        	return result;
        }
        eventTouch(ev, getView().getScreenHeight());
        return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Lets the reader view take focus on touch.
		getView().setFocusableInTouchMode(true);
	}

    @Override
    public void repaint() {
        // Posting to the main looper lets controller code on any thread request a redraw.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getView().invalidate();
            }
        });
    }
}
