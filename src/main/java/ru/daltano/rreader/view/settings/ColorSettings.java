/*
 * Lets the user edit four RGB colors stored as "#rrggbb" strings under the keys in colorKeys, in
 * the default SharedPreferences. onCreate loads every key into the colors table, and the spinner
 * chooses which row the three edit fields and twelve step buttons work on. Each button press
 * clamps the channels to 0..255 and updates both colors and the shared editor ed. The three
 * preview TextViews are then repainted from colors. Staged values reach storage only when onStop
 * commits ed, so the spinner position must stay a valid row index for both colors and colorKeys.
 */
package ru.daltano.rreader.view.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;

/**
 * The activity is its own spinner listener and click listener for all twelve step buttons.
 */
public class ColorSettings extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, Constants {

    Spinner selectOptColor;
    EditText edR,edG,edB;
    Button incR,incG,incB,decR,decG,decB, incR10,incG10,incB10,decR10,decG10,decB10;
    TextView rTest, dTest, nTest;
    String[] colorKeys;
    /**
     * This single editor is created in onCreate and collects every putString from writeColor.
     * Nothing is persisted until onStop commits it.
     */
    SharedPreferences.Editor ed;
    /**
     * colors[i] holds {red, green, blue} for the key colorKeys[i]. The row order must match the
     * spinner entries, because the spinner position is used directly as the row index.
     */
    int colors[][];
    /**
     * This is the row of colors and the index into colorKeys that the edit fields and writeColor
     * currently act on. It starts at 0, so the first row shown is colorKeys[0].
     */
    int selected = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_settings);

        // Настройка опций быстрого доступа
        String[] regimes = new String[]{
                getString(R.string.lbColorDText),
                getString(R.string.lbColorNText),
                getString(R.string.lbColorDBack),
                getString(R.string.lbColorNBack)
        };

        selectOptColor = (Spinner) findViewById(R.id.spinColor);
        // onItemSelected reads colors and the edit fields, which are only assigned further down
        // this method. It therefore relies on the selection callback not arriving before onCreate
        // finishes.
        selectOptColor.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, regimes);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        selectOptColor.setAdapter(adapter);

        incR = (Button) findViewById(R.id.incValR);
        decR = (Button) findViewById(R.id.decValR);
        incR10 = (Button) findViewById(R.id.incValR10);
        decR10 = (Button) findViewById(R.id.decValR10);
        incR.setOnClickListener(this);
        decR.setOnClickListener(this);
        incR10.setOnClickListener(this);
        decR10.setOnClickListener(this);

        incG = (Button) findViewById(R.id.incValG);
        decG = (Button) findViewById(R.id.decValG);
        incG10 = (Button) findViewById(R.id.incValG10);
        decG10 = (Button) findViewById(R.id.decValG10);
        incG.setOnClickListener(this);
        decG.setOnClickListener(this);
        incG10.setOnClickListener(this);
        decG10.setOnClickListener(this);

        incB = (Button) findViewById(R.id.incValB);
        decB = (Button) findViewById(R.id.decValB);
        incB10 = (Button) findViewById(R.id.incValB10);
        decB10 = (Button) findViewById(R.id.decValB10);
        incB.setOnClickListener(this);
        decB.setOnClickListener(this);
        incB10.setOnClickListener(this);
        decB10.setOnClickListener(this);


        SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ed = sett.edit();

        // Загружаем цвета

        colorKeys = new String[4];
        // This order must match the regimes labels above, because one spinner position indexes
        // both arrays.
        colorKeys[0] = "colorDText";
        colorKeys[1] = "colorNText";
        colorKeys[2] = "colorDBack";
        colorKeys[3] = "colorNBack";

        // Defaults for each key, in the same order as colorKeys.
        String[] defs = new String[]{"#000000", "#FFFFFF", "#FFFFFF", "#000000"};

        // There is one row per key, with three channels each.
        colors = new int[colorKeys.length][3];

        for (int i = 0; i < colorKeys.length; i++) {
            // cl stays 0 if the stored string is not a parseable color, so a bad value such as
            // "abc" loads as 0,0,0 rather than as the default from defs.
            int cl = 0;
            try {
                cl = Color.parseColor(sett.getString(colorKeys[i], defs[i]));
            } catch (Exception e) {
                ;
            }
            // The channels come out of the ARGB int as 0..255. For example, "#FF8000" gives 255,
            // 128, 0.
            colors[i][0] = Color.red(cl);
            colors[i][1] = Color.green(cl);
            colors[i][2] = Color.blue(cl);
        }

        edR = (EditText) findViewById(R.id.rColor);
        edG = (EditText) findViewById(R.id.gColor);
        edB = (EditText) findViewById(R.id.bColor);


        // The edit fields must be looked up before these calls, because setR, setG and setB write
        // into them.
        setR(colors[selected][0]);
        setG(colors[selected][1]);
        setB(colors[selected][2]);
        // All three preview views must be assigned before setTestColor, which touches each of
        // them.
        rTest = (TextView) findViewById(R.id.testRColor);
        dTest = (TextView) findViewById(R.id.testDayColor);
        nTest = (TextView) findViewById(R.id.testNightColor);

        setTestColor(colors[selected][0], colors[selected][1], colors[selected][2]);
    }

    private void setR(int val) {
        edR.setText("" + val);
    }

    /**
     * Empty or non-numeric text yields 0. A typed value outside 0..255, such as 300, is returned
     * unchanged and is only clamped in onClick.
     */
    private int getR() {
        String val = edR.getText().toString();
        int v = 0;
        try {
            v = Integer.parseInt(val);
        } catch (Exception e) {
            ;
        }
        return v;
    }

    private void setG(int val) {
        edG.setText("" + val);
    }

    /**
     * This uses the same parsing rule as getR.
     */
    private int getG() {
        String val = edG.getText().toString();
        int v = 0;
        try {
            v = Integer.parseInt(val);
        } catch (Exception e) {
            ;
        }
        return v;
    }

    private void setB(int val) {
        edB.setText("" + val);
    }

    /**
     * This uses the same parsing rule as getR.
     */
    private int getB() {
        String val = edB.getText().toString();
        int v = 0;
        try {
            v = Integer.parseInt(val);
        } catch (Exception e) {
            ;
        }
        return v;
    }

    /**
     * При нажатии кнопок изменения цветов
     */
    @Override
    public void onClick(View view) {

        // The values are read from the edit fields, not from colors, so numbers typed by hand are
        // picked up on the next button press.
        int b = getB();
        int r = getR();
        int g = getG();

        // The buttons are matched by identity, and at most one of the twelve checks applies, to a
        // single channel.
        if (view == incR) ++r;
        if (view == decR) --r;
        if (view == incR10) r += 10;
        if (view == decR10) r -= 10;

        if (view == incG) ++g;
        if (view == decG) --g;
        if (view == incG10) g += 10;
        if (view == decG10) g -= 10;

        if (view == incB) ++b;
        if (view == decB) --b;
        if (view == incB10) b += 10;
        if (view == decB10) b -= 10;

        // Clamping happens after the step. For example, r=250 with +10 gives 260, stored as 255,
        // and r=3 with -10 gives -7, stored as 0.
        if (b > 255) b = 255;
        if (b < 0) b = 0;

        if (r > 255) r = 255;
        if (r < 0) r = 0;

        if (g > 255) g = 255;
        if (g < 0) g = 0;

        // The fields are rewritten so that clamped values, and any typed text that parsed to 0,
        // show what is actually stored.
        setB(b);
        setG(g);
        setR(r);

        // The editor key comes from selected, so this stages the color for the row being edited.
        writeColor(r, g, b);

        // colors must be updated before setTestColor, because the day and night previews are drawn
        // from colors and not from the arguments.
        colors[selected][0] = r;
        colors[selected][1] = g;
        colors[selected][2] = b;

        setTestColor(r, g, b);
    }

    /**
     * Each channel becomes two lowercase hex digits. For example, 255, 8, 0 gives "#ff0800". The
     * one-digit padding is enough only because callers keep the values in 0..255.
     */
    private void writeColor(int r, int g, int b) {
        String sr = Integer.toHexString(r);
        String sg = Integer.toHexString(g);
        String sb = Integer.toHexString(b);
        if (sr.length() == 1) sr = "0" + sr;
        if (sg.length() == 1) sg = "0" + sg;
        if (sb.length() == 1) sb = "0" + sb;
        String color = "#" + sr + sg + sb;

        ed.putString(colorKeys[selected], color);
    }

    @Override
    protected void onStop() {
        // This commits every color staged while the screen was open, including rows that were
        // changed before switching the spinner.
        ed.commit();
        super.onStop();
    }

    /**
     * rTest shows the passed color. dTest draws row 0 as text on row 2 as background, and nTest
     * draws row 1 on row 3, both read straight from colors.
     */
    private void setTestColor(int r, int g, int b) {
        ColorStateList stl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}
        }, new int[]{
                Color.rgb(r, g, b)
        });
        // The list has a single state_enabled entry that carries the chosen color.
        rTest.setTextColor(stl);

        r = colors[0][0];
        g = colors[0][1];
        b = colors[0][2];

        ColorStateList dstl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}
        }, new int[]{
                Color.rgb(r, g, b)
        });

        r = colors[1][0];
        g = colors[1][1];
        b = colors[1][2];
        ColorStateList nstl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}
        }, new int[]{
                Color.rgb(r, g, b)
        });

        dTest.setTextColor(dstl);
        r = colors[2][0];
        g = colors[2][1];
        b = colors[2][2];
        dTest.setBackgroundColor(Color.rgb(r, g, b));

        nTest.setTextColor(nstl);
        r = colors[3][0];
        g = colors[3][1];
        b = colors[3][2];
        nTest.setBackgroundColor(Color.rgb(r, g, b));
    }

    /**
     * При выборе типа цвета, который нужно настроить
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Записываем
        writeColor(colors[selected][0], colors[selected][1], colors[selected][2]);
        // Выбираем
        selected = i;

        // selected already equals i here. The outgoing row was written back under its own key
        // first, because writeColor picks the key through selected.
        setR(colors[i][0]);
        setG(colors[i][1]);
        setB(colors[i][2]);
        // This repaints all previews so they match the newly chosen row.
        setTestColor(colors[i][0], colors[i][1], colors[i][2]);
    }

    /**
     * An empty selection keeps the current row.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
