package com.cynorio.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cynorio.R;
import com.cynorio.json.City;

/**
 * Spinner adapter of cities. Row 0 is a "select a city" placeholder with id 0; the item id of
 * every row is the city id.
 */
public class CityAdapter extends ArrayAdapter<City> {

    private final City placeholder = new City();

    public CityAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        placeholder.name = context.getString(R.string.select_city);
        add(placeholder);
    }

    public void setData(City[] data) {
        clear();
        // The placeholder goes back first, so it stays at row 0 after each refresh.
        add(placeholder);
        addAll(data);
    }

    /**
     * The position of the city with the same id, or -1 when the list has none.
     */
    @Override
    public int getPosition(City city) {
        // Starts at 1 so the placeholder is never matched, even for a city with id 0.
        for (int i = 1; i < getCount(); i++) {
            if (getItem(i).id == city.id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }
}
