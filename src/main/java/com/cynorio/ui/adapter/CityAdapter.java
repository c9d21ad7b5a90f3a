package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.City;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter of cities. Row 0 is a "select a city" placeholder with id 0; the item id of
 * every row is the city id.
 */
public class CityAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final City placeholder = new City();
    private final List<City> cities = new ArrayList<>();

    public CityAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        placeholder.name = context.getString(R.string.select_city);
        cities.add(placeholder);
    }

    public void setData(City[] data) {
        cities.clear();
        cities.add(placeholder);
        cities.addAll(Arrays.asList(data));
        notifyDataSetChanged();
    }

    /**
     * The position of the city with the same id, or -1 when the list has none.
     */
    public int getPosition(City city) {
        for (int i = 1; i < cities.size(); i++) {
            if (cities.get(i).id == city.id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public City getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return cities.get(position).id;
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
