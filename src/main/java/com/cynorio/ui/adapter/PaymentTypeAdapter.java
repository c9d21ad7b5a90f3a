/*
 * Spinner adapter with no placeholder row; setData replaces every row, and each row's item id is
 * its payment type's typeId, not its position.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cynorio.db.PaymentType;

import java.util.List;

/**
 * Spinner adapter of payment types, showing each type's name.
 */
public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    public PaymentTypeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * An empty list leaves the spinner with no rows.
     */
    public void setData(List<PaymentType> data) {
        clear();
        addAll(data);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).typeId;
    }
}
