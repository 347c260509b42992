/*
 * Lets the user assign reader actions to four gesture directions, to the back key and to
 * individual hardware keys. onCreate builds one action spinner per direction from the app's
 * current mapping and restores the back-key spinner position from preferences. It also lists the
 * stored key bindings, indexed by key code in keyActionMap. The add button opens a dialog that
 * captures the next released key, and each delete button removes one binding. onStop rebuilds the
 * whole binding list from the gesture spinners plus keyActionMap and hands it to the app to save,
 * so keyActionMap is the only place key bindings are held in between.
 */
package ru.daltano.rreader.view.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.daltano.rreader.R;
import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.data.Action2String;
import ru.daltano.rreader.data.Actions;
import ru.daltano.rreader.data.BackAction;
import ru.daltano.rreader.data.Dir2String;
import ru.daltano.rreader.data.Dirs;
import ru.daltano.rreader.data.KeyAction;
import ru.daltano.rreader.data.KeyTypes;

public class DirectSettings extends Activity implements View.OnClickListener, Dirs, Actions, BackAction, DialogInterface.OnKeyListener {

    private ReaderApp app;
    private Action2String a2s = null;
    private Dir2String d2s = null;
    Button edButt;
    /**
     * This list is only rebuilt in onStop. What onCreate assigns here is replaced before use.
     */
    private List<KeyAction> keys;
    private Spinner cbBackAction;
    Button addKey;

    /**
     * actionNames and actionIds are parallel arrays: spinner position p shows actionNames[p] and
     * stands for actionIds[p]. Position 0 pairs an empty label with id 0.
     */
    String[] actionNames;
    int[] actionIds, gestureDirs;
    LinearLayout viewGestures;

    /**
     * This maps a key code to its binding, so there is at most one binding per key. If
     * getKeyActions holds two entries for the same code, the later one overwrites the earlier.
     */
    private Map<Integer, KeyAction> keyActionMap = new HashMap<Integer, KeyAction>();


    /**
     * Установить поля с опциями опциями быстрого доступа
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.direct_settings);

        app = (ReaderApp) getApplication();

        a2s = new Action2String(this);
        d2s = new Dir2String(this);

        // Иницилиазция представления
        actionNames = new String[]{
                "",
                a2s.getNameAction(ACTION_PREV_PAGE),
                a2s.getNameAction(ACTION_NEXT_PAGE),
                a2s.getNameAction(ACTION_PREV_FILE),
                a2s.getNameAction(ACTION_NEXT_FILE)
        };
        actionIds = new int[]{
                0,
                ACTION_PREV_PAGE,
                ACTION_NEXT_PAGE,
                ACTION_PREV_FILE,
                ACTION_NEXT_FILE
        };

        // This order must match the labels from d2s.getStrDirs(), because the loop below pairs
        // label k with gestureDirs[k]. That list must not have more than four entries.
        this.gestureDirs = new int[]{DIR_UP, DIR_DOWN, DIR_RIGHT, DIR_LEFT};


        cbBackAction = (Spinner) findViewById(R.id.cb_opt_back_key);

        SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored int is used directly as a spinner position, and onStop writes the position
        // back, so the preference holds a position and not an action id.
        int spValue = sett.getInt("key.back.action", BACK_HIDE);
        cbBackAction.setSelection(spValue);

        viewGestures = (LinearLayout) findViewById(R.id.dirll);

        String[] dirs = d2s.getStrDirs();

        int i = 0;
        for (String dir : dirs) {
            // Each direction gets a table with its label as child 0 and its spinner as child 1.
            // onStop relies on that child index.
            TableLayout ll = new TableLayout(this);
            ll.setMinimumWidth(100);
            TextView tv = new TextView(this);
            tv.setText(dir);
            ll.addView(tv);

            Spinner sp = new Spinner(this);
            // Настройка опций быстрого доступа
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, actionNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter);


            // The app's action for this direction is used directly as a spinner position. Anything
            // past the list falls back to position 0; for example, 7 with five names shows the
            // empty entry.
            int s = app.getActionByGest(gestureDirs[i]);
            if (s >= actionNames.length) s = 0;
            sp.setSelection(s);
            // The direction code is kept as a String tag. onStop parses it back with
            // Integer.parseInt.
            sp.setTag("" + gestureDirs[i++]);
            ll.addView(sp);

            viewGestures.addView(ll);
        }


        keys = new ArrayList<KeyAction>();

        addKey = (Button) findViewById(R.id.btn_add_key);
        addKey.setOnClickListener(this);

        // Кнопки (тип 1) собираем по коду клавиши
        for (KeyAction key : app.getKeyActions()) {
            // Only key-type bindings are listed here. Gesture bindings come from the direction
            // spinners and are rebuilt in onStop.
            if (key.getType() != KeyTypes.KT_KEY) continue;
            keyActionMap.put(key.getValue(), key);
        }

        // The rows appear in HashMap iteration order, not in the order the app returned them.
        for (KeyAction keyAction : keyActionMap.values()) {
            createKeySnippet(keyAction);
        }
    }

    private TableLayout getKeyLayout() {
        return (TableLayout) findViewById(R.id.row_key);
    }

    /**
     * Adds one binding to the row_key table as two inflated views, the key label and the action
     * row, both tagged with the key code. The delete handler matches rows by that tag.
     */
    private void createKeySnippet(final KeyAction key) {
        TableLayout row = getKeyLayout();

        // The view is inflated against row without attaching, so it takes the table's layout
        // params. It is added explicitly at the end of this method.
        View vKey = LayoutInflater.from(this).inflate(R.layout.direct_settings_row_key, row, false);
        vKey.setTag(key.getValue());

        View vAction = LayoutInflater.from(this).inflate(R.layout.direct_settings_row_action, row, false);
        vAction.setTag(key.getValue());

        TextView tv = (TextView) vKey.findViewById(R.id.key);
        tv.setText(getKeyLabel(key.getValue()));

        final Spinner sp = (Spinner) vAction.findViewById(R.id.action);

        // Настройка опций быстрого доступа
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, actionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        // Finds the position whose id equals the binding's action. An action not in actionIds
        // shows position 0.
        int a = 0;
        for (int i = 0; i < actionIds.length; i++) {
            if (actionIds[i] == key.getAction()) {
                a = i;
                break;
            }
        }
        sp.setSelection(a);
        sp.setTag(key.getAction());
        // The listener writes straight into the KeyAction held by keyActionMap, so a change
        // reaches onStop without further bookkeeping.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is stored as the action id, which holds only while actionIds is
                // the identity map.
                if (sp.getAdapter().getItem(i) instanceof String)
                    key.setAction(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button bt = (Button) vAction.findViewById(R.id.delete);
        // The Integer tag is what listenerDeleteKey compares against the tags of the table rows.
        bt.setTag(key.getValue());
        bt.setText("X");
        bt.setOnClickListener(listenerDeleteKey);

        row.addView(vKey);
        row.addView(vAction);
    }

    @Override
    public void onClick(View view) {
        // Only addKey registers this listener, so any click means adding a key.
        createKeyDialog();
    }

    /**
     * Only key-up events act. Back closes the dialog. A code already bound shows a toast and
     * leaves the dialog open for another key. Any other key creates a binding with action 0 and
     * adds its row. Returning true for every event keeps the dialog from handling keys itself.
     */
    private DialogInterface.OnKeyListener listenerSubmitKey = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (key == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                } else {
                    if (keyActionMap.containsKey(event.getKeyCode())) {
                        Toast.makeText(getApplicationContext(), R.string.settings_direct_exists_key, Toast.LENGTH_SHORT).show();
                    } else {
                        KeyAction ka = new KeyAction();
                        ka.setType(KeyTypes.KT_KEY);
                        ka.setAction(0);
                        ka.setValue(event.getKeyCode());
                        keyActionMap.put(ka.getValue(), ka);

                        createKeySnippet(ka);

                        dialog.cancel();
                    }
                }
            }
            return true;
        }
    };

    private View.OnClickListener listenerDeleteKey = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Integer) {
                keyActionMap.remove((Integer) view.getTag());
                TableLayout layout = getKeyLayout();
                // Matching rows are collected first and removed afterwards, because removing
                // inside the index loop would shift later children and skip some. Only TableRow
                // children are matched, so the inflated row layouts must have TableRow roots.
                List<View> removes = new ArrayList<View>();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (layout.getChildAt(i) instanceof TableRow
                            && layout.getChildAt(i).getTag() instanceof Integer
                            && view.getTag().equals(layout.getChildAt(i).getTag()))
                        removes.add(layout.getChildAt(i));
                }
                for (View remove : removes) {
                    layout.removeView(remove);
                }
            }
        }
    };

    /**
     * Each press of the add button shows a fresh dialog that carries listenerSubmitKey.
     */
    private void createKeyDialog() {
        Dialog d = new Dialog(this);
        d.setTitle(R.string.lbPressKey);
        d.setOnKeyListener(listenerSubmitKey);
        d.show();
    }

    /**
     * Сохранить настройки
     */
    @Override
    protected void onStop() {
        SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sett.edit();

        int s = cbBackAction.getSelectedItemPosition();

        // The back action is saved and committed separately from the key map, which the app saves
        // below.
        ed.putInt("key.back.action", s);

        ed.commit();

        // The binding list is rebuilt from scratch on every stop and replaces the app's list
        // completely.
        keys = new ArrayList<KeyAction>();

        int chc = viewGestures.getChildCount();

        for (int i = 0; i < chc; i++) {
            View ll = viewGestures.getChildAt(i);
            if (ll instanceof TableLayout) {
                // Child 1 is the action spinner added in onCreate, after the label.
                Spinner sp = (Spinner) ((TableLayout) ll).getChildAt(1);

                // Жесты сохраняются с типом 0
                KeyAction ka = new KeyAction();
                ka.setType(KeyTypes.KT_GESTURE);
                // The tag set in onCreate turns back into the direction code.
                ka.setValue(Integer.parseInt((String) sp.getTag()));
                // The spinner position is mapped through actionIds to the action id.
                ka.setAction(actionIds[sp.getSelectedItemPosition()]);
                keys.add(ka);
            }
        }

        // Key bindings are appended after all gesture entries. Any edits made through the row
        // spinners are already held in these objects.
        keys.addAll(keyActionMap.values());

        app.setKeyActions(keys);
        app.saveKeyMap();

        super.onStop();
    }

    private String getKeyLabel(int keyCode) {
        String s;
        // KEYCODE_UNKNOWN is checked before the switch, so it always gets the undefined label.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) s = getString(R.string.KEY_UNDEFINED);
        else
            switch (keyCode) {
                case KeyEvent.KEYCODE_CAMERA:
                    s = getString(R.string.KEY_CAMERA);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    s = getString(R.string.KEY_DPAD_CENTER);
                    break;
                case KeyEvent.KEYCODE_ENDCALL:
                    s = getString(R.string.KEY_END_CALL);
                    break;
                case KeyEvent.KEYCODE_CALL:
                    s = getString(R.string.KEY_CALL);
                    break;
                case KeyEvent.KEYCODE_DEL:
                    s = getString(R.string.KEY_DEL);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    s = getString(R.string.KEY_VOLUME_DOWN);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    s = getString(R.string.KEY_VOLUME_UP);
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                    s = getString(R.string.KEY_ALT_LEFT);
                    break;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    s = getString(R.string.KEY_ALT_RIGHT);
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    s = getString(R.string.KEY_SPACE);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    s = getString(R.string.KEY_ENTER);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    s = getString(R.string.KEY_DPAD_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    s = getString(R.string.KEY_DPAD_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    s = getString(R.string.KEY_DPAD_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    s = getString(R.string.KEY_DPAD_RIGHT);
                    break;
                default:
                    // The key's printed label, so KEYCODE_A shows "A"; a key without one shows "???".
                    char label = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getDisplayLabel();
                    s = label != 0 ? "" + label : "???";
                    break;
            }
        return s;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-up events act. Back cancels, and any other key writes its label and its code,
        // as a String, to edButt before closing. Codes above 31 show the event's display label
        // directly, and lower ones go through getKeyLabel.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.cancel();
            } else {
                if (keyCode > 31)
                    edButt.setText("" + event.getDisplayLabel());
                else edButt.setText(getKeyLabel(event.getKeyCode()));
                edButt.setTag("" + keyCode);
                dialog.cancel();
            }
        }
        return true;
    }
}
