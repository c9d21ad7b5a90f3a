/*
 * Dialog that closes an order by splitting its trip price across payment rows, one payment type
 * per row. onCreate pauses a running taximeter and loads the order and its payment types, which
 * onCreateDialog requires. The rows are children of paymentsView, and each row's spinner choice,
 * price and check number are read straight from those views, so the view hierarchy holds the form
 * state. OK validates every row and the total, then sends an OrderDonePacket and dismisses. Cancel
 * or back resumes the meter, and a taximeter update with status 1 dismisses the dialog.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.packet.OrderDonePacket;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.adapter.PaymentTypeAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderPriceDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {

    /**
     * Bundle key under which newInstance stores the order id that onCreate reads back.
     */
    private static final String ID_ARG = "id_arg";
    private Order order;
    private List<PaymentType> paymentTypes;

    private Button positiveButton, neutralButton;

    public static void show(long orderId, FragmentActivity activity) {
        OrderPriceDialogFragment dialog = newInstance(orderId);
        Utils.showDialog(dialog, activity.getSupportFragmentManager());
    }

    public static OrderPriceDialogFragment newInstance(long orderId) {
        OrderPriceDialogFragment dialogFragment = new OrderPriceDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, orderId);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The meter is paused only if it was running; resumePausedTaximeter undoes this on cancel.
        if (app.getTaximeter()
                .isStarted()) {
            app.getTaximeter()
                    .pause(true);
        }
        order = Order.load(Order.class, getArguments().getLong(ID_ARG));
        // Payment types linked to the order itself are preferred; if there are none, the types of
        // the order's type are used instead. Id 0 is passed when the order or its type is missing.
        paymentTypes = PaymentType.getByOrderQuery(order != null ? order.getId() : 0).execute();

        if (paymentTypes.isEmpty()) {
            paymentTypes = PaymentType.getByOrderTypeQuery(order != null && order.type != null ? order.type.getId() : 0, true).execute();
        }

        // A missing order closes the fragment, and onCreateDialog then returns the base dialog
        // instead of building the form.
        if (order == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (order == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // The price comes from the taximeter when TaximeterHelper says the order uses it;
        // otherwise it is the stored order price. Validation, prefilling and the final total check
        // all use this value.
        final Double orderPrice = TaximeterHelper.isUseTaximeter(app, order) ? TaximeterHelper
                .getPrice(app, app.getTaximeter(), order) : order.price;

        // Two lines: the trip price label, then the formatted price followed by the configured
        // currency.
        String textPrice = String.format(Locale.US, "%s\n%s %s", getString(R.string.trip_price), Format
                .formatDouble(orderPrice), app.getPreferences()
                .getCurrency());
        final LinearLayout dialogContentView = createDialogContentView();
        final LinearLayout paymentsView = dialogContentView.findViewById(R.id.order_price_layout_payments);
        final TextView labelTextPriceView = dialogContentView.findViewById(R.id.order_price_TextView_title);

        labelTextPriceView.setText(textPrice);
        addInitialPaymentViews(order, orderPrice, paymentsView);

        // OK and add-payment get null listeners here and real ones in onShow. AlertDialog closes
        // itself after its own button listeners run, whereas a View listener set on the button
        // lets a failed validation keep the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogContentView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumePausedTaximeter();
                    }
                })
                .setNeutralButton(getString(R.string.add_payment), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                // Adding a payment only makes sense when more than one type exists, because each
                // row must use a different type.
                neutralButton.setVisibility(paymentTypes.size() > 1 ? View.VISIBLE : View.GONE);

                positiveButton.setOnClickListener(new ViewOnClickListener() {

                    @Override
                    public void onViewClick(View view) {
                        List<PaymentData> list = new ArrayList<>();

                        // Rows are checked in order, and the first invalid row returns early,
                        // leaving its error shown and the dialog open.
                        for (int i = 0; i < paymentsView.getChildCount(); i++) {
                            View childView = paymentsView.getChildAt(i);
                            TextView priceEditText = childView.findViewById(R.id.order_price_EditText_price);
                            TextView checkNumberEditText = childView.findViewById(R.id.order_price_EditText_check_number);
                            Spinner paymentTypeSpinner = childView.findViewById(R.id.order_price_Spinner_payment_type);
                            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();

                            if (paymentType != null) {
                                // The sum of all rows is recomputed for each row so validatePrice
                                // can work out what the other rows cover.
                                if (!validatePrice(priceEditText, paymentType, orderPrice, getPaymentsSum(paymentsView))) {
                                    return;
                                }

                                if (!validateCheckNumber(checkNumberEditText, paymentType)) {
                                    return;
                                }

                                PaymentData data = new PaymentData();
                                // An empty price counts as 0. Rows at 0 pass validation when their
                                // minimum is 0 but are left out of the sent list.
                                String priceStr = !TextUtils.isEmpty(priceEditText.getText()
                                        .toString()) ? priceEditText.getText()
                                        .toString() : "0";
                                data.price = Double.parseDouble(priceStr);
                                data.paymentType = paymentType.typeId;
                                // A check number is sent only for types that require one;
                                // otherwise it is null.
                                data.checkNumber = paymentType.inputCheckNumber ? checkNumberEditText.getText()
                                        .toString() : null;

                                if (data.price > 0) {
                                    list.add(data);
                                }
                            }
                        }

                        // The total must reach the order price. For example, a price of 300 with
                        // rows of 100 and 150 sums to 250, so a toast is shown and nothing is
                        // sent. Overpayment is limited only per row, by each type's maximum.
                        if (getPaymentsSum(paymentsView) < orderPrice) {
                            Utils.makeToast(getActivity(), getString(R.string.payments_sum_less_order_price));
                            return;
                        }

                        app.getClient()
                                .send(new OrderDonePacket(app, order, list, app.getTaximeter()));
                        dismiss();
                    }
                });

                neutralButton.setOnClickListener(new ViewOnClickListener() {

                    @Override
                    public void onViewClick(View view) {
                        // Each existing row's spinner is first locked to its current choice, so no
                        // type can be picked twice. A new row is then built from the remaining
                        // types, and the button hides once every type is in use.
                        updateSpinnersAdapters(paymentsView);
                        addPaymentView(orderPrice, paymentsView);
                        setNeutralButtonVisibility(paymentsView);
                    }
                });

                setNeutralButtonVisibility(paymentsView);
            }
        });

        return dialog;
    }

    /**
     * A bonus row comes first when the order carries a bonus amount and a bonus type is available.
     * Its amount is capped to the price, as validatePrice demands.
     */
    private void addInitialPaymentViews(final Order order, Double price, LinearLayout paymentsView) {
        if (order.bonusesPaymentAmount > 0) {
            PaymentType paymentType = getBonusesPaymentType();

            if (paymentType != null) {
                addPaymentView(price, Math.min(order.bonusesPaymentAmount, price), paymentType, paymentsView);
            }
        }

        // The regular row draws only on types not yet selected, so a bonus row added above removes
        // the bonus type from its spinner. It is prefilled with what remains: a price of 500 with
        // a bonus of 200 leaves 300, subject to that type's maximum.
        addPaymentView(price, paymentsView);
    }

    /**
     * This only ever hides the button, once the row count equals the number of types.
     * neutralButton is set in onShow, and the spinner listener can reach this method earlier,
     * hence the null check.
     */
    public void setNeutralButtonVisibility(final LinearLayout paymentsView) {
        if (neutralButton != null) {
            if (paymentTypes.size() == paymentsView.getChildCount()) {
                neutralButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each row's adapter is replaced by a one-item list holding its current selection, and that
     * item is reselected.
     */
    public void updateSpinnersAdapters(LinearLayout paymentsView) {
        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View view = paymentsView.getChildAt(i);
            Spinner spinner = view.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType type = (PaymentType) spinner.getSelectedItem();

            if (type != null) {
                PaymentTypeAdapter adapter = (PaymentTypeAdapter) spinner.getAdapter();
                List<PaymentType> filteredTypes = new ArrayList<>();
                filteredTypes.add(type);
                adapter.setData(filteredTypes);
                spinner.setSelection(0);
            }
        }
    }

    /**
     * The new row offers the unused types, and its spinner starts on the first of them. It is
     * prefilled with the unpaid remainder, capped at that type's maximum and floored at 0, and
     * left blank at 0. For example, a price of 300 with 100 already entered and a maximum of 150
     * gives 150; with no maximum it gives 200. The sum is taken after adding the row, but the new
     * row is still blank and adds nothing.
     */
    public void addPaymentView(double orderPrice, LinearLayout paymentsView) {
        List<PaymentType> list = getAvailablePaymentTypes(paymentsView);

        if (list.size() == 0) {
            return;
        }

        View view = createPaymentView(orderPrice, list, paymentsView);
        paymentsView.addView(view);
        double paymentsSum = getPaymentsSum(paymentsView);
        TextView priceEditText = view.findViewById(R.id.order_price_EditText_price);
        Spinner paymentTypeSpinner = view.findViewById(R.id.order_price_Spinner_payment_type);
        PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();

        if (paymentType == null) {
            return;
        }

        double maxPayment = getMaxPayment(paymentType, orderPrice);
        double price = orderPrice - paymentsSum;
        price = Math.max(0, price > maxPayment ? maxPayment : price);

        if (price > 0) {
            priceEditText.setText(Format.formatDouble(price));
        }
    }

    /**
     * Builds a row fixed to one type with a given amount; addInitialPaymentViews uses it for the
     * bonus row.
     */
    public void addPaymentView(double orderPrice, double price, PaymentType paymentType, LinearLayout paymentsView) {
        List<PaymentType> list = new ArrayList<>();
        list.add(paymentType);
        View view = createPaymentView(orderPrice, list, paymentsView);
        paymentsView.addView(view);
        final TextView priceEditText = view.findViewById(R.id.order_price_EditText_price);
        priceEditText.setText(Format.formatDouble(price));
    }

    public LinearLayout createDialogContentView() {
        return (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_order_price, null);
    }

    /**
     * Selecting a type shows the check number field only for types that need one. Choosing a bonus
     * type on the only row adds a second row for the remainder, using the same steps as the
     * add-payment button. This happens only when the client's bonus balance is nonzero, not below
     * the type's minimum, and smaller than the price; a balance that covers the whole price adds
     * nothing.
     */
    private View createPaymentView(final double orderPrice, List<PaymentType> list, final LinearLayout paymentsView) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.view_payment, null);
        final EditText checkNumberEditText = view.findViewById(R.id.order_price_EditText_check_number);
        final Spinner paymentTypeSpinner = view.findViewById(R.id.order_price_Spinner_payment_type);
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                checkNumberEditText.setVisibility(paymentType.inputCheckNumber ? View.VISIBLE : View.GONE);

                if (paymentType.bonus && paymentsView.getChildCount() <= 1 && order.clientBonusBalance != 0
                        && !(order.clientBonusBalance < getMinPayment(paymentType, orderPrice))) {
                    if (order.clientBonusBalance >= orderPrice) {
                        return;
                    }

                    updateSpinnersAdapters(paymentsView);
                    addPaymentView(orderPrice, paymentsView);
                    setNeutralButtonVisibility(paymentsView);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        PaymentTypeAdapter adapter = new PaymentTypeAdapter(getActivity());
        adapter.setData(list);
        paymentTypeSpinner.setAdapter(adapter);
        return view;
    }

    /**
     * Starts from a copy of all types and removes each type selected in a row. remove drops one
     * matching entry per selected row, matched by PaymentType equality.
     */
    private List<PaymentType> getAvailablePaymentTypes(LinearLayout paymentsView) {
        List<PaymentType> filteredTypes = new ArrayList<>(this.paymentTypes);

        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View view = paymentsView.getChildAt(i);
            Spinner spinner = view.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType type = (PaymentType) spinner.getSelectedItem();

            if (type != null) {
                filteredTypes.remove(type);
            }
        }

        return filteredTypes;
    }

    /**
     * A blank field counts as 0 only when the type's minimum is 0. The minimum is measured against
     * what this row must cover: the price minus the other rows' sum, floored at 0, or the full
     * price for bonus types. For example, with a price of 1000, a 10% minimum, other rows
     * totalling 600 and this row at 400, the target is 400 and the minimum is 40. Bonus rows must
     * also stay within the client's balance and, when the order fixes a bonus amount, must equal
     * that amount capped at the price.
     */
    private boolean validatePrice(TextView priceEditText, PaymentType paymentType, double orderPrice, double
            paymentsSum) {
        String priceStr = priceEditText.getText()
                .toString();
        final boolean filled = !TextUtils.isEmpty(priceStr);
        priceEditText.setError(null);

        if (!filled) {
            if (getMinPayment(paymentType, orderPrice) == 0) {
                priceStr = "0";
            } else {
                priceEditText.setError(getString(R.string.error_empty_field));
                return false;
            }
        }

        final double user_price = Double.parseDouble(priceStr);

        if (user_price == 0 && getMinPayment(paymentType, orderPrice) != 0) {
            priceEditText.setError(getString(R.string.price_should_not_equals_zero));
            return false;
        } else {
            final double max_payment = getMaxPayment(paymentType, orderPrice);
            double paymentsSumWithoutUserPrice = paymentsSum - user_price;
            double target_payment = Math.max(0, orderPrice - paymentsSumWithoutUserPrice);

            if (paymentType.bonus) {
                target_payment = orderPrice;
            }

            double min_payment = getMinPayment(paymentType, target_payment);

            if (max_payment > 0 && user_price > max_payment) {
                priceEditText.setError(String.format(getString(R.string.price_should_not_be_more), max_payment));
                return false;
            } else if (user_price < min_payment) {
                priceEditText.setError(String.format(getString(R.string.price_should_not_be_less), min_payment));
                return false;
            }
        }

        if (paymentType.bonus && order.clientBonusBalance < user_price) {
            priceEditText
                    .setError(String.format(app.getString(R.string.error_low_client_balance), order.clientBonusBalance));
            return false;
        } else {
            if (paymentType.bonus && order.bonusesPaymentAmount > 0) {
                double bonusAmount = order.bonusesPaymentAmount > orderPrice ? orderPrice : order.bonusesPaymentAmount;

                if (bonusAmount != user_price) {
                    priceEditText.setError(String.format(app.getString(R.string.error_change_order_bonus_amount),
                            bonusAmount));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A percentage minimum applies only to non-bonus types with a positive price and raises the
     * fixed minimum. For example, a minimum of 50 at 10% of 800 gives 80.
     */
    private double getMinPayment(PaymentType paymentType, double orderPrice) {
        double min = paymentType.minPayment;

        if (!paymentType.bonus && orderPrice > 0 && paymentType.minPaymentPercent > 0) {
            min = Math.max((orderPrice * paymentType.minPaymentPercent / 100d), min);
        }

        return min;
    }

    /**
     * A maximum of 0 means no limit and is returned as Double.MAX_VALUE, so the result is never 0.
     * A percentage cap lowers any fixed maximum: 30% of 1000 with no fixed maximum gives 300, and
     * with a fixed maximum of 200 gives 200.
     */
    private double getMaxPayment(PaymentType paymentType, double orderPrice) {
        double max = paymentType.maxPayment;

        if (orderPrice > 0 && paymentType.maxPaymentPercent > 0) {
            double percentMaxPayment = orderPrice * paymentType.maxPaymentPercent / 100d;
            max = Math.min(percentMaxPayment, (max > 0 ? max : Double.MAX_VALUE));
        }

        return max != 0 ? max : Double.MAX_VALUE;
    }

    /**
     * Blank rows add nothing; every other row's text is parsed and added to the total.
     */
    private Double getPaymentsSum(LinearLayout paymentsView) {
        Double paymentsSum = 0d;

        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View view = paymentsView.getChildAt(i);
            TextView priceEditText = view.findViewById(R.id.order_price_EditText_price);
            String priceStr = priceEditText.getText()
                    .toString();

            if (!TextUtils.isEmpty(priceStr)) {
                double currentPrice = Double.parseDouble(priceStr);
                paymentsSum += currentPrice;
            }
        }

        return paymentsSum;
    }

    /**
     * The check number is required only when the type asks for it. The old error is cleared first
     * so a corrected field loses its mark.
     */
    private boolean validateCheckNumber(TextView checkNumberEditText, PaymentType paymentType) {
        boolean filled = !paymentType.inputCheckNumber || !TextUtils.isEmpty(checkNumberEditText.getText());
        checkNumberEditText.setError(null);

        if (!filled) {
            checkNumberEditText.setError(getString(R.string.error_empty_field));
        }

        return filled;
    }

    /**
     * Returns the first bonus type in list order, or null when there is none, in which case no
     * bonus row is added.
     */
    private PaymentType getBonusesPaymentType() {
        for (PaymentType paymentType : paymentTypes) {
            if (paymentType.bonus) {
                return paymentType;
            }
        }

        return null;
    }

    private PaymentType getBankCardPaymentType() {
        for (PaymentType paymentType : paymentTypes) {
            if (paymentType.bankCard) {
                return paymentType;
            }
        }

        return null;
    }

    /**
     * The dialog listens to the taximeter only while resumed; onPause unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.getTaximeter()
                .addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getTaximeter()
                .removeTaximeterUpdateListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside resumes the meter as the cancel button does.
        resumePausedTaximeter();
    }

    /**
     * pause(false) is called only when the meter reports status 3, so a meter that was not paused
     * is left alone.
     */
    private void resumePausedTaximeter() {
        if (app.getTaximeter()
                .getStatus() == 3) {
            app.getTaximeter()
                    .pause(false);
        }
    }

    /**
     * Zone, tariff, status and idle changes are ignored; only onTaximeterUpdate acts.
     */
    @Override
    public void onTariffZoneChanged(TariffZone zone) {

    }

    @Override
    public void onTariffChanged(Tariff tariff) {

    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // isAdded stops dismiss from running once the fragment is detached from its activity.
        if (taximeter.getStatus() == 1 && isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onIdleChanged(boolean hasIdle) {

    }
}
