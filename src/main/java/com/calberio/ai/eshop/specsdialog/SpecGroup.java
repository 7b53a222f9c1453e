package com.calberio.ai.eshop.specsdialog;

import java.util.List;

/**
 * One spec of a goods item (such as colour) with its choices, in the order of the goods' "specs".
 */
public class SpecGroup {
    private String code;
    private String name;
    private List<SpecItem> items;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SpecItem> getItems() {
        return items;
    }

    public void setItems(List<SpecItem> items) {
        this.items = items;
    }
}
