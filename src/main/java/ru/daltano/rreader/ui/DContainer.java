/*
 * Holds a DialogPreference together with a default value kept as a String. Both fields are
 * package-visible and the setters can replace them, and nothing ties the value to the dialog.
 */
package ru.daltano.rreader.ui;

import android.preference.DialogPreference;

/**
 * Container for dialog and default value. 
 * 
 */
public class DContainer
{
    DialogPreference dialog;
    String defaultValue;

    public DContainer(DialogPreference dialog, String defaultValue)
    {
        this.dialog = dialog;
        this.defaultValue = defaultValue;
    }

    public DialogPreference getDialog()
    {
        return dialog;
    }
    
    public void setDialog(DialogPreference dialog)
    {
        this.dialog = dialog;
    }
    
    public String getDefaultValue()
    {
        return defaultValue;
    }
    
    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
