/*
 * Opens a date picker preset to the yyyy-MM-dd date already in the target field, or to today when
 * that text does not parse, and writes the picked date back in the same format.
 */
package com.kw.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wybor daty, wynik (yyyy-MM-dd) wpisywany do podanego EditText.
 */
public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String FORMAT = "yyyy-MM-dd";
    private EditText target;

    /**
     * Leaves target null; onDateSet skips writing in that case, and the NullPointerException from
     * parsing in onCreateDialog is caught, so the picker opens on today.
     */
    public DateDialog() {
    }

    public DateDialog(EditText target) {
        this.target = target;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(target.getText().toString()));
        } catch (Exception e) {
            // brak lub zla data - dzisiejsza
        }
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (target != null) {
            // DatePicker months start at 0, hence month + 1: month 2 and day 5 are written as "03"
            // and "05" by the %02d padding.
            target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
        }
    }
}
