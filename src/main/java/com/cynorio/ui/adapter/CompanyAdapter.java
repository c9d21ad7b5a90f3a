package com.cynorio.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cynorio.R;
import com.cynorio.json.Company;

/**
 * Spinner adapter of companies. Row 0 is a "select a company" placeholder with id 0; the item id of
 * every row is the company id.
 */
public class CompanyAdapter extends ArrayAdapter<Company> {

    private final Company placeholder = new Company();

    public CompanyAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        placeholder.name = context.getString(R.string.select_company);
        add(placeholder);
    }

    public void setData(Company[] data) {
        clear();
        // Re-added after clear so row 0 is always the placeholder; choosing it gives item id 0.
        add(placeholder);
        addAll(data);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }
}
