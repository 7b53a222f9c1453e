// Stand-in for Android-PickerView (com.bigkoo.pickerview): one or two linked option wheels; submit hands the chosen indexes to the listener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * Only two linked wheels exist here, where the library offers a third. The third index handed to
 * the listener is therefore always 0.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private int selectOption;
    private List<T> items1;
    private List<List<T>> items2;
    private NumberPicker wheel1, wheel2;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String cancelText, String submitText,
                             String titleText, int cancelColor, int submitColor, boolean outSideCancelable, int selectOption) {
        super(context, cancelText, submitText, titleText, cancelColor, submitColor, outSideCancelable);
        this.listener = listener;
        this.selectOption = selectOption;
    }

    /** The first wheel's start index; applies to the wheel now shown and to the next setPicker. */
    public void setSelectOptions(int option1) {
        selectOption = option1;
        if (wheel1 == null) return;
        wheel1.setValue(Math.max(0, Math.min(option1, wheel1.getMaxValue())));
        if (wheel2 != null) setWheel(wheel2, texts(linked(wheel1.getValue())), 0);
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        items1 = options1Items;
        items2 = options2Items;
        wheels.removeAllViews();
        wheel1 = addWheel(texts(items1), selectOption);
        wheel2 = null;
        if (items2 != null) {
            wheel2 = addWheel(texts(linked(wheel1.getValue())), 0);
            wheel1.setOnValueChangedListener((picker, oldVal, newVal) -> setWheel(wheel2, texts(linked(newVal)), 0));
        }
    }

    private List<T> linked(int index) {
        return index < items2.size() ? items2.get(index) : null;
    }

    /**
     * Item text is always String.valueOf here. The library uses getPickerViewText for items that
     * implement its IPickerViewData.
     */
    private static String[] texts(List<?> items) {
        if (items == null) return new String[0];
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(items.get(i));
        return texts;
    }

    @Override
    protected void onSubmit(View v) {
        if (listener == null || items1 == null || items1.isEmpty()) return;
        listener.onOptionsSelect(wheel1.getValue(), wheel2 == null ? 0 : wheel2.getValue(), 0, v);
    }
}
