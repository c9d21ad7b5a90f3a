package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.Company;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter of companies. Row 0 is a "select a company" placeholder with id 0; the item id of
 * every row is the company id.
 */
public class CompanyAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Company placeholder = new Company();
    private final List<Company> companies = new ArrayList<>();

    public CompanyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        placeholder.name = context.getString(R.string.select_company);
        companies.add(placeholder);
    }

    public void setData(Company[] data) {
        companies.clear();
        companies.add(placeholder);
        companies.addAll(Arrays.asList(data));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return companies.size();
    }

    @Override
    public Company getItem(int position) {
        return companies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return companies.get(position).id;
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
