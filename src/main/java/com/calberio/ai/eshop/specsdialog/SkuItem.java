/*
 * Holds one SKU as plain fields with getters and setters: its id, image, stock, price, purchase
 * limit and its spec choice codes in two forms.
 */
package com.calberio.ai.eshop.specsdialog;

import java.util.List;

/**
 * One sellable combination of spec choices: codes joins one choice code per group with "-", and
 * codeList holds the same codes by group position.
 */
public class SkuItem {
    /**
     * For example, "c1-s2" when codeList is ["c1", "s2"].
     */
    private String codes;
    private String id;
    private String img;
    private int inventory;
    /**
     * The price is kept as a String, so it is shown as given and not computed here.
     */
    private String salesPrice;
    private int purchaseLimits;
    private List<String> codeList;

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public String getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(String salesPrice) {
        this.salesPrice = salesPrice;
    }

    public int getPurchaseLimits() {
        return purchaseLimits;
    }

    public void setPurchaseLimits(int purchaseLimits) {
        this.purchaseLimits = purchaseLimits;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    /**
     * Independent of setCodes: nothing here keeps the two forms matching, so the caller sets both.
     */
    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }
}
