package com.calberio.ai.eshop.specsdialog;

/**
 * One choice of a spec group (a colour, a size). selected and enabled are the choice's state in
 * the spec sheet.
 */
public class SpecItem {
    public boolean selected;
    public boolean enabled;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
