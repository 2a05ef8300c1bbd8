/*
 * Mutable pair holding an order id and an invoice number, both as strings, with plain getters and
 * setters and no checks.
 */
package com.dorvaza.enota.models;

public class OrderanModel {
    private String idorder;
    private String noinvoice;

    public String getIDOrder() {
        return idorder;
    }

    public void setIDOrder(String idorder) {
        this.idorder = idorder;
    }

    public String getNoInvoice() {
        return noinvoice;
    }

    public void setNoInvoice(String noinvoice) {
        this.noinvoice = noinvoice;
    }
}
