package com.calberio.ai.community.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calberio.ai.community.merchants.ClassPopupAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pickers of the community screens: the area picker (jobs 17, 18) keeps one area selected;
 * the goods type picker of a channel (job 21) clears its choice on a second tap.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAreaTappedBecomesTheOnlySelectedOne() throws Exception {
        JSONArray areas = new JSONArray()
                .put(new JSONObject().put("code", "0001").put("name_zh", "Hong Kong").put("selected", true))
                .put(new JSONObject().put("code", "0002").put("name_zh", "Kowloon"));
        AddressPopupAdapter adapter = new AddressPopupAdapter(context);
        List<Integer> chosen = new ArrayList<>();
        adapter.setOnAddressSelectListener(chosen::add);
        adapter.setAreas(areas);

        adapter.getView(1, null, null).performClick();

        assertEquals(1, (int) chosen.get(0));
        assertFalse(areas.getJSONObject(0).optBoolean("selected"));
        assertTrue(areas.getJSONObject(1).optBoolean("selected"));
    }

    @Test
    public void aGoodsTypeTappedTwiceIsNoLongerChosen() throws Exception {
        ClassPopupAdapter adapter = new ClassPopupAdapter(context);
        List<Boolean> states = new ArrayList<>();
        adapter.setOnClassSelectListener((position, selected) -> states.add(selected));
        adapter.setData(new JSONArray().put(new JSONObject().put("code", "A1").put("name", "Books")));

        adapter.getView(0, null, null).performClick();
        adapter.getView(0, null, null).performClick();

        assertEquals(2, states.size());
        assertTrue(states.get(0));
        assertFalse(states.get(1));
    }
}
