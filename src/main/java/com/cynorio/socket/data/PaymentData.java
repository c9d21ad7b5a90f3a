package com.cynorio.socket.data;

/**
 * One payment of a closed order: the amount, the payment type id and the check number when the
 * type asks for one.
 */
public class PaymentData {

    public double price;
    public int paymentType;
    public String checkNumber;
}
