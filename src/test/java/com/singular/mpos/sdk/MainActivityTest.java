/*
 * Checks the main screen on launch: the three mode buttons, the four tab titles, and that a tapped
 * tab selects its page and updates MainActivity.page. Clear Message is expected to empty only the
 * log of the page in front. The activity is launched here directly, without Ui.start.
 */
package com.singular.mpos.sdk;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.singular.mpos.sdk.fragment.Tab_Debug;
import com.singular.mpos.sdk.fragment.Tab_Demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Unlike Ui.start, this neither calls Phone.setUp nor backs out of a previous activity.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TextView tab(MainActivity activity, int i) {
        // Child 0 of the tab layout is the strip that holds one TextView per page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_mpos)).getChildAt(0);
        return (TextView) strip.getChildAt(i);
    }

    @Test
    public void startShowsButtonsAndTabsAndChoosingATabShowsItsPage() {
        MainActivity activity = start();
        assertEquals("Bluetooth Mode", ((Button) activity.findViewById(R.id.btn_bluetooth_mode)).getText().toString());
        assertEquals("Audio Mode", ((Button) activity.findViewById(R.id.btn_audio_mode)).getText().toString());
        assertEquals("Clear Message", ((Button) activity.findViewById(R.id.btn_clear_message)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.vp_mpos);
        String[] titles = {"Demo", "Trade", "Debug", "Info"};
        // Walking down from 3 makes every click change the page, since the pager starts on 0;
        // clicking 0 first would fire no page change and prove nothing.
        for (int i = 3; i >= 0; i--) {
            assertEquals(titles[i], tab(activity, i).getText().toString());
            tab(activity, i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // MainActivity.page must follow the pager, because Clear Message uses it.
            assertEquals(i, MainActivity.page);
            assertEquals(true, tab(activity, i).isSelected());
        }
    }

    @Test
    public void clearMessageEmptiesOnlyTheLogOfTheTabInFront() {
        MainActivity activity = start();
        Tab_Demo.llyt_Scroll_Demo.addView(new TextView(activity));
        Tab_Debug.llyt_Scroll_Debug.addView(new TextView(activity));
        // The looper is not idled here, so the page change must already be recorded when Clear
        // Message is clicked.
        tab(activity, 2).performClick();
        activity.findViewById(R.id.btn_clear_message).performClick();
        assertEquals(0, Tab_Debug.llyt_Scroll_Debug.getChildCount());
        assertEquals(1, Tab_Demo.llyt_Scroll_Demo.getChildCount());
    }
}
