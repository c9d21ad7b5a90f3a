/*
 * Adapts a shared list of Connectable rows to a RecyclerView with two view types. Header rows
 * inflate a layout used as a TextView; every other row is cast to Order and shown in an OrderView.
 * setData and resetData replace the rows in place and redraw everything. Clicks go through the
 * listener read at click time, so it can be set or changed after binding.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.ui.listItemTemplate.Connectable;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;

import java.util.List;

/**
 * List of orders under date headers: a Header row shows its title, an Order row an OrderView that
 * reports clicks to the OnOrderClickListener.
 */
public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ORDER = 1;

    private final Context context;
    private final List<Connectable> list;
    private OnOrderClickListener onOrderClickListener;

    public interface OnOrderClickListener {
        void onOrderClick(Order order);
    }

    /**
     * The rows live in the given list, which setData and resetData change. The tab id and the
     * fragment manager are not needed by these rows.
     */
    public OrdersAdapter(Context context, List<Connectable> list, int tabId, FragmentManager fragmentManager) {
        this.context = context;
        // The list is kept by reference, not copied; changes the caller makes to it show only
        // after a notify call.
        this.list = list;
    }

    public void setOnOrderClickListener(OnOrderClickListener onOrderClickListener) {
        this.onOrderClickListener = onOrderClickListener;
    }

    /**
     * Replaces every row and redraws the whole list, so no per-item change animations run.
     */
    public void setData(List<Connectable> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    public void resetData() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Header counts as an order row, and onBindViewHolder will cast it
        // to Order.
        return list.get(position) instanceof Header ? TYPE_HEADER : TYPE_ORDER;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            // The header layout's root must be a TextView, as onBindViewHolder casts itemView to
            // one.
            view = LayoutInflater.from(context).inflate(R.layout.item_orders_header, parent, false);
        } else {
            view = new OrderView(context);
            // The order view spans the list's width, with a height taken from its content.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // An empty anonymous holder is enough because the bind step reaches the view through
        // itemView.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Connectable item = list.get(position);
        if (item instanceof Header) {
            ((TextView) holder.itemView).setText(((Header) item).getTitle());
            return;
        }
        final Order order = (Order) item;
        ((OrderView) holder.itemView).setOrder(order);
        // A new listener is set on each bind, so a recycled view reports the order now bound to
        // it, not an earlier one.
        holder.itemView.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Read when clicked, so clicks made before a listener is set are dropped.
                if (onOrderClickListener != null) {
                    onOrderClickListener.onOrderClick(order);
                }
            }
        });
    }
}
