package com.cynorio.ui.listItemTemplate;

/**
 * A row of the orders list: a header or an order.
 */
public interface Connectable {
}
