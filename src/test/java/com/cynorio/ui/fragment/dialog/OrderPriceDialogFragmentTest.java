/*
 * Robolectric tests of the dialog that asks for a trip's price and its split across payment types
 * when the current order is finished. Orders are made current with push, and the dialog is opened
 * from MainActivity's current-order button and found by its fragment tag. Its payment rows are
 * read through the field, price, spinner and type helpers. ok types a price and presses OK,
 * returning the error set on that field, and done collects the order_done frames the dispatch
 * server received. Taximeter state and rounding come from the app's Preferences.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.AppTestCase;
import com.cynorio.R;
import com.cynorio.preferences.Preferences;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.state.TaximeterState;
import com.cynorio.ui.activity.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OrderPriceDialogFragmentTest extends AppTestCase {

    /**
     * The neutral button adds a payment row; tests expect it hidden once no type is left unused.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE,
            ADD = AlertDialog.BUTTON_NEUTRAL;
    private MainActivity main;

    /**
     * Single quotes are turned into double quotes so JSON can be written inside Java strings, so
     * {'typeId':1} becomes {"typeId":1}.
     */
    private static JsonArray types(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonArray();
    }

    /** A priced order with these own payment types (null: none), made current by a status update. */
    private void current(int id, String ownTypes, String... fields) throws Exception {
        // Fields come in name, value pairs parsed as doubles, so "price", "0" sets price 0.0; an
        // odd count fails on fields[i + 1].
        JsonObject o = order(id, "BROADCAST", "NEW");
        if (ownTypes != null) o.add("paymentTypes", types(ownTypes));
        for (int i = 0; i < fields.length; i += 2) o.addProperty(fields[i], Double.parseDouble(fields[i + 1]));
        // The order is pushed as NEW and again with status ACCEPTED, the second push making it
        // current.
        push(o);
        o.addProperty("status", "ACCEPTED");
        push(o);
    }

    private void start() throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private OrderPriceDialogFragment frag() {
        return (OrderPriceDialogFragment) main.getSupportFragmentManager().findFragmentByTag("OrderPriceDialogFragment");
    }

    private Dialog open() throws Exception {
        main.findViewById(R.id.main_button_current_order).performClick();
        // Done once the fragment exists and its dialog is showing.
        waitFor(() -> frag() != null && frag().getDialog() != null && frag().getDialog().isShowing());
        return frag().getDialog();
    }

    private View button(int which) {
        return ((AlertDialog) frag().getDialog()).getButton(which);
    }

    private void cancel() throws Exception {
        button(CANCEL).performClick();
        // Cancel removes the fragment, so frag returns null.
        waitFor(() -> frag() == null);
    }

    private String title() {
        return ((TextView) frag().getDialog().findViewById(R.id.order_price_TextView_title)).getText().toString();
    }

    private LinearLayout rows() {
        return frag().getDialog().findViewById(R.id.order_price_layout_payments);
    }

    private TextView field(int row, int id) {
        return rows().getChildAt(row).findViewById(id);
    }

    private String price(int row) {
        return field(row, R.id.order_price_EditText_price).getText().toString();
    }

    private Spinner spinner(int row) {
        return rows().getChildAt(row).findViewById(R.id.order_price_Spinner_payment_type);
    }

    private String type(int row) {
        return spinner(row).getSelectedItem().toString();
    }

    /** Sets the row's price, clicks OK and gives the error shown on that price field. */
    private CharSequence ok(int row, String price) {
        field(row, R.id.order_price_EditText_price).setText(price);
        button(OK).performClick();
        // Null means the price field accepted the value.
        return field(row, R.id.order_price_EditText_price).getError();
    }

    private List<JsonObject> done() {
        // Parses each frame the dispatch server received and keeps those of type order_done.
        return dispatch.received().stream().map(s -> JsonParser.parseString(s).getAsJsonObject())
                .filter(f -> f.get("type").getAsString().equals("order_done")).collect(Collectors.toList());
    }

    @After
    public void defaultSpinnerSelection() {
        // Clears the property set in the rows test so later tests get Robolectric's default
        // spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void buttonOpensDialogForCurrentOrderWithOwnElseOrderTypeActivePaymentTypes() throws Exception {
        start();
        View button = main.findViewById(R.id.main_button_current_order);
        // The button stays hidden until an accepted order exists.
        assertEquals(View.GONE, button.getVisibility());
        JsonObject o = order(7, "BROADCAST", "ACCEPTED");
        // Card is inactive, so the dialog offers only Cash, prefilled with the price 500, and no
        // ADD since no other type is left.
        o.getAsJsonObject("orderType").add("paymentTypes",
                types("[{'typeId':1,'name':'Cash','active':true},{'typeId':2,'name':'Card','active':false}]"));
        push(o);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        open();
        assertEquals("Trip price\n500 ", title());
        assertEquals(1, rows().getChildCount());
        assertEquals(1, spinner(0).getCount());
        assertEquals("Cash", type(0));
        assertEquals("500", price(0));
        assertEquals(View.GONE, button(ADD).getVisibility());
        cancel();

        // Order 8 brings its own Card type, which is used instead of the order type's list.
        current(8, "[{'typeId':2,'name':'Card'}]");
        open();
        assertEquals(1, spinner(0).getCount());
        assertEquals("Card", type(0));
    }

    @Test
    public void meterPriceIsRoundedWhenUsedAndMeterPausesWhileOpenWithStateSaved() throws Exception {
        start();
        Preferences p = app.getPreferences();
        TaximeterState s = new TaximeterState();
        // A running meter (status 1) at 121 is saved and restored before taximeter use and
        // rounding to steps of 5 are turned on.
        s.status = 1;
        s.price = 121;
        p.saveTaximeterState(s);
        app.getTaximeter().restore();
        p.setTaximeterEnabled(true);
        p.setRoundPrice(5);
        current(7, null);
        open();
        // The order's own price 500 is shown while the meter is paused to status 3. A new
        // Taximeter restored from Preferences reads status 3 and 121, so the pause was saved.
        assertEquals("Trip price\n500 ", title());
        assertEquals(3, app.getTaximeter().getStatus());
        Taximeter restarted = new Taximeter(app, app.getLocationManager());
        restarted.restore();
        assertEquals(3, restarted.getStatus());
        assertEquals(121, restarted.getPrice(), 0);
        // Both cancel and back resume the meter to status 1.
        cancel();
        assertEquals(1, app.getTaximeter().getStatus());
        open().onBackPressed();
        waitFor(() -> frag() == null);
        assertEquals(1, app.getTaximeter().getStatus());

        // With the meter used for priced orders, 121 is rounded up to the next step of 5, which is
        // 125.
        p.getSharedPreferences().edit().putBoolean(Preferences.PREF_USE_TAXIMETER_FOR_ORDER_WITH_PRICE, true).commit();
        open();
        assertEquals("Trip price\n125 ", title());
        cancel();

        p.getSharedPreferences().edit().putBoolean(Preferences.PREF_USE_TAXIMETER_FOR_ORDER_WITH_PRICE, false).commit();
        // With rounding up off and an order priced 0, the meter's 121 becomes 120, and OK sends
        // that price in order_done.
        p.setRoundPriceUp(false);
        current(8, null, "price", "0");
        open();
        assertEquals("Trip price\n120 ", title());
        assertEquals("120", price(0));
        button(OK).performClick();
        waitFor(() -> done().size() == 1 && frag() == null);
        assertEquals(120, done().get(0).get("price").getAsDouble(), 0);
    }

    @Test
    public void rowsArePrefilledCappedAddedForUnusedTypesAndBonusRows() throws Exception {
        start();
        // Card may take 30 percent, Bonus has a 100 bonus amount, and Cash has no limit.
        current(7, "[{'typeId':1,'name':'Card','maxPaymentPercent':30},{'typeId':2,'name':'Cash'},"
                + "{'typeId':3,'name':'Bonus','bonus':true}]", "bonusesPaymentAmount", "100");
        open();
        // Bonus comes first with 100 and Card gets 150, 30 percent of 500; Cash is left for ADD.
        assertEquals(2, rows().getChildCount());
        assertEquals("Bonus", type(0));
        assertEquals("100", price(0));
        assertEquals("Card", type(1));
        assertEquals("150", price(1));
        assertEquals(View.VISIBLE, button(ADD).getVisibility());
        // ADD gives Cash the rest, 500 - 100 - 150 = 250. Card's spinner then lists only Card
        // since the other types are in use, and ADD hides.
        button(ADD).performClick();
        assertEquals(3, rows().getChildCount());
        assertEquals(1, spinner(1).getCount());
        assertEquals("Cash", type(2));
        assertEquals("250", price(2));
        assertEquals(View.GONE, button(ADD).getVisibility());
        cancel();

        // With a bonus balance but no bonus amount only one row appears.
        current(8, "[{'typeId':2,'name':'Cash'},{'typeId':3,'name':'Bonus','bonus':true}]",
                "clientBonusBalance", "200");
        open();
        assertEquals(1, rows().getChildCount());
        // Android tells the listener after layout; Robolectric's default tells it at once, so the
        // dialog's own setSelection(0) would recurse before its row is added.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Picking the second type in that row gives two rows, the Bonus row first and Cash after
        // it, with no ADD left.
        spinner(0).setSelection(1);
        waitFor(() -> rows().getChildCount() == 2);
        assertEquals("Bonus", type(0));
        assertEquals("Cash", type(1));
        assertEquals(View.GONE, button(ADD).getVisibility());
    }

    @Test
    public void okChecksEachRowThenSendsPaymentsAboveZeroAndCloses() throws Exception {
        start();
        // Bonus amount 30 with balance 50; Card needs 100 to 480 and a check number; Cash has no
        // limits.
        current(7, "[{'typeId':3,'name':'Bonus','bonus':true},{'typeId':2,'name':'Card','minPayment':100,"
                + "'maxPayment':480,'inputCheckNumber':true},{'typeId':1,'name':'Cash'}]",
                "bonusesPaymentAmount", "30", "clientBonusBalance", "50");
        open();
        // After ADD Card holds 470, the rest after 30 of bonus, and the Cash row is empty since
        // nothing is left.
        button(ADD).performClick();
        assertEquals("470", price(1));
        assertEquals("", price(2));
        // Card's price is checked for empty, zero, below minimum and above maximum in turn. 470
        // passes the price check, but its empty check number is flagged.
        assertEquals("Fill in this field", ok(1, "").toString());
        assertEquals("The price must not be zero", ok(1, "0").toString());
        assertEquals("The price must be at least 100.00", ok(1, "50").toString());
        assertEquals("The price must be at most 480.00", ok(1, "490").toString());
        assertNull(ok(1, "470"));
        assertEquals("Fill in this field", field(1, R.id.order_price_EditText_check_number).getError().toString());
        field(1, R.id.order_price_EditText_check_number).setText("A-12");
        // The bonus row must not exceed the balance of 50 and must equal the bonus amount of 30.
        assertEquals("The client's bonus balance is only 50.00", ok(0, "60").toString());
        assertEquals("The bonus payment must be exactly 30.00", ok(0, "20").toString());
        field(0, R.id.order_price_EditText_price).setText("30");
        // 30 + 400 = 430 is below 500, so OK only toasts and the dialog stays.
        assertNull(ok(1, "400"));
        assertEquals("The payments add up to less than the trip price", ShadowToast.getTextOfLatestToast());
        assertTrue(frag().getDialog().isShowing());

        // With 30 + 470 = 500 the order is sent and the dialog closes. The empty Cash row is left
        // out of payments, and Card carries its check number.
        assertNull(ok(1, "470"));
        waitFor(() -> done().size() == 1 && frag() == null);
        JsonObject packet = done().get(0);
        assertEquals(7, packet.get("orderId").getAsInt());
        assertEquals(500, packet.get("price").getAsDouble(), 0);
        assertEquals(types("[{'price':30.0,'paymentType':3},{'price':470.0,'paymentType':2,'checkNumber':'A-12'}]"),
                packet.get("payments"));
    }
}
