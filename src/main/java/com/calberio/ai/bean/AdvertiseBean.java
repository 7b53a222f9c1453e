/*
 * Holds one public boolean flag per app screen or step, and each flag starts as true. Every flag
 * has an is/set accessor pair. Because the fields are public, callers can also read and write the
 * flags directly, bypassing the accessors. Nothing here reads the flags or ties them to each
 * other.
 */
package com.calberio.ai.bean;

public class AdvertiseBean {

    /**
     * Every flag starts true, so a flag that is never set reads as true.
     */
    public boolean Comunity_Index = true;
    public boolean Plaza_Index = true;
    public boolean Shop_Cart = true;
    public boolean Growth = true;
    public boolean School_Service = true;
    public boolean Register = true;
    public boolean Payment = true;
    public boolean Payment_Service = true;
    public boolean Payment_Final = true;
    public boolean My_Coupon = true;
    public boolean Bind_Cart=true;

    public boolean isBind_Cart() {
        return Bind_Cart;
    }

    public void setBind_Cart(boolean bind_Cart) {
        Bind_Cart = bind_Cart;
    }

    /**
     * Each accessor returns or assigns its field directly, without checking or converting the
     * value.
     */
    public boolean isComunity_Index() {
        return Comunity_Index;
    }

    public void setComunity_Index(boolean comunity_Index) {
        Comunity_Index = comunity_Index;
    }

    public boolean isGrowth() {
        return Growth;
    }

    public void setGrowth(boolean growth) {
        Growth = growth;
    }

    public boolean isMy_Coupon() {
        return My_Coupon;
    }

    public void setMy_Coupon(boolean my_Coupon) {
        My_Coupon = my_Coupon;
    }

    public boolean isPayment() {
        return Payment;
    }

    public void setPayment(boolean payment) {
        Payment = payment;
    }

    public boolean isPayment_Final() {
        return Payment_Final;
    }

    public void setPayment_Final(boolean payment_Final) {
        Payment_Final = payment_Final;
    }

    public boolean isPayment_Service() {
        return Payment_Service;
    }

    public void setPayment_Service(boolean payment_Service) {
        Payment_Service = payment_Service;
    }

    public boolean isPlaza_Index() {
        return Plaza_Index;
    }

    public void setPlaza_Index(boolean plaza_Index) {
        Plaza_Index = plaza_Index;
    }

    public boolean isRegister() {
        return Register;
    }

    public void setRegister(boolean register) {
        Register = register;
    }

    public boolean isSchool_Service() {
        return School_Service;
    }

    public void setSchool_Service(boolean school_Service) {
        School_Service = school_Service;
    }

    public boolean isShop_Cart() {
        return Shop_Cart;
    }

    public void setShop_Cart(boolean shop_Cart) {
        Shop_Cart = shop_Cart;
    }
}
