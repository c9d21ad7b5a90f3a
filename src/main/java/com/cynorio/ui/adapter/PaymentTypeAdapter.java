package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynorio.db.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter of payment types, showing each type's name.
 */
public class PaymentTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<PaymentType> paymentTypes = new ArrayList<>();

    public PaymentTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<PaymentType> data) {
        paymentTypes.clear();
        paymentTypes.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public PaymentType getItem(int position) {
        return paymentTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return paymentTypes.get(position).typeId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View bindView(int layout, int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        view.setText(getItem(position).name);
        return view;
    }
}
