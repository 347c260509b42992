/*
 * Defines integer ids for the options-menu entries and for two submenus, builds that menu, and
 * records every created MenuItem in a static map so other code can fetch an item by id through mi.
 * build fills the map as it adds items, so mi returns null for an id until build has run. Because
 * one map holds the top-level and submenu ids together, the ids must stay distinct or a later put
 * replaces an earlier item.
 */
package ru.daltano.rreader;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.HashMap;
import java.util.Map;

public class MenuID {
	public final static int EXIT = 0;
	public final static int LOAD = 2;
	public final static int CODEPAGE = 3;
	public final static int OPTIONS = 4;
	public final static int REGIME = 5;
	public final static int LINKS = 6;
	public final static int CONTENT = 7;
	public final static int SEARCH = 8;	
	public final static int REMARKS = 9;
	public final static int DEBUG = 10;
	public final static int FULLSCREEN = 11;
	public final static int ROTATE = 13;

	/**
	 * Submenu ids sit in the 100 range, and MENU_ID is the submenu header's own id, which keeps
	 * them apart from the top-level ids in the shared map.
	 */
	public abstract class DropBox {
		public final static int MENU_ID = 100;
		public final static int WRITE = 101;
		public final static int FIND_PLUGIN = 102;
		public final static int READ = 103;
	};
	
	public abstract class Other {
		public final static int MENU_ID = 200;
		public final static int INFO = 201;
		public final static int INVALIDATE_CACHE = 202;
		public final static int INVALIDATE_ALL = 203;
	}
	
	/**
	 * Static and shared by all menus; a repeated build overwrites entries with the same id, so the
	 * map holds the items from the most recent build.
	 */
	private static Map<Integer,MenuItem> menuItemMap = new HashMap<Integer,MenuItem>();
	public static MenuItem mi(int id) {
		return menuItemMap.get(id);
	}
	
	/**
	 * level becomes the item's group id and the order is always 0; registering the item here is
	 * what lets mi find it later.
	 */
	public static MenuItem add(Menu menu, int level, int id, int res) {
		MenuItem mi = menu.add(level, id, 0, res);
		menuItemMap.put(id, mi);
		return mi;
	}

	public static void build(Menu menu){
		add(menu, 1,REGIME,R.string.btStoreDropBox).setIcon(android.R.drawable.ic_menu_view);
		add(menu, 1,LOAD,R.string.btOptions).setIcon(android.R.drawable.ic_menu_save);
			// The submenu header is not created through add, so its item is registered by hand two
			// lines below.
			SubMenu dropbox = menu.addSubMenu(Menu.CATEGORY_SYSTEM, DropBox.MENU_ID, 0, R.string.btFindDropboxPlugin).setIcon(android.R.drawable.ic_popup_sync);
			add(dropbox, 1,DropBox.WRITE,R.string.color_picker_selected_color).setIcon(android.R.drawable.ic_menu_save);						
			add(dropbox, 1,DropBox.READ,R.string.btInvalidateCache).setIcon(android.R.drawable.ic_menu_save);						
			menuItemMap.put(DropBox.MENU_ID, dropbox.getItem());
		add(menu, 1,DropBox.FIND_PLUGIN,R.string.btGetDropBox).setIcon(android.R.drawable.ic_menu_save);		
		add(menu, 1,LINKS, R.string.btMenuOther).setIcon(android.R.drawable.ic_menu_upload);			
		add(menu, 1,CONTENT, R.string.btDropBox).setIcon(android.R.drawable.ic_menu_recent_history);
		add(menu, Menu.CATEGORY_SECONDARY,FULLSCREEN,R.string.btInvalidateAll).setIcon(android.R.drawable.ic_dialog_info);
		add(menu, Menu.CATEGORY_SECONDARY,ROTATE,R.string.btSearch).setIcon(android.R.drawable.ic_dialog_info);
		add(menu, Menu.CATEGORY_SECONDARY,CODEPAGE,R.string.btContinue).setIcon(android.R.drawable.ic_menu_share);
		add(menu, Menu.CATEGORY_SECONDARY,REMARKS,R.string.lbSpaceLine).setIcon(android.R.drawable.ic_menu_share);		
		add(menu, Menu.CATEGORY_SECONDARY,DEBUG,R.string.lbDirDown);				
		add(menu, Menu.CATEGORY_SECONDARY,EXIT,R.string.btFullScreen).setIcon(android.R.drawable.ic_menu_close_clear_cancel
				);		
		add(menu, Menu.CATEGORY_SECONDARY,OPTIONS, R.string.btRegime).setIcon(android.R.drawable.ic_menu_preferences);
		
		// Order 1 is passed here, while every item created through add gets order 0.
		SubMenu other = menu.addSubMenu(1, Other.MENU_ID, 1, R.string.btOrientation);
		menuItemMap.put(Other.MENU_ID, other.getItem());
		add(other, Menu.CATEGORY_SECONDARY, Other.INVALIDATE_ALL, R.string.btLinks).setIcon(android.R.drawable.ic_dialog_alert);
		add(other, Menu.CATEGORY_SECONDARY, Other.INVALIDATE_CACHE, R.string.btLoad).setIcon(android.R.drawable.ic_dialog_info);
		add(other, Menu.CATEGORY_SECONDARY, Other.INFO, R.string.lbKANextFile).setIcon(android.R.drawable.ic_menu_info_details);		
		
	}
};
