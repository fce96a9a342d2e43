/*
 * Tests DetachingRecyclerView, ColumnGridLayoutManager and CustomCheckboxPreference in a
 * 360dp-wide portrait mdpi configuration, where one dp equals one pixel. layOut writes the
 * adaptive_columns preference before building the view. It then attaches the view at a fixed 720
 * by 400 pixels and idles the main looper so layout actually runs. spans reads the resulting
 * column count back from the grid manager.
 */
package com.mivorio.dev230101.app279725;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class WidgetsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Two starting columns, laid out at 720 pixels: twice the 360-pixel portrait width. */
    private DetachingRecyclerView layOut(boolean adaptive) {
        // commit stores the preference synchronously, before the view exists, so it is already in
        // place when layout reads the setting.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", adaptive).commit();
        DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        // Two is the starting span count that the adaptive width calculation works from.
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 400));
        // Idling runs the layout passes posted to the main looper; without it the span count would
        // not yet be updated.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static int spans(DetachingRecyclerView view) {
        // The cast holds because layOut always installs a ColumnGridLayoutManager.
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void adaptiveColumnsFollowTheWidth() {
        // 360 / 2 aims at 180-pixel columns: 720 pixels hold four.
        DetachingRecyclerView view = layOut(true);
        assertEquals(4, spans(view));
        // Attached again at the same width, the count is still worked out from the starting two.
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding the view runs a full detach and reattach before the next layout.
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spans(view));
    }

    @Test
    public void columnsStayAsGivenWhenAdaptiveColumnsAreOff() {
        // With adaptive columns off, the 720-pixel width leaves the starting count of 2 unchanged.
        assertEquals(2, spans(layOut(false)));
    }

    @Test
    public void detachedRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView view = layOut(true);
        // A bare adapter with three empty views, enough to have something attached before the view
        // detaches.
        view.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>() {
            @Override
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new android.support.v7.widget.RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Idling lays the items out before the view is removed.
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) view.getParent()).removeView(view);
        // A null adapter after removeView shows that detaching clears it.
        assertNull(view.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The PreferenceThemeOverlay theme supplies the attributes the preference layouts need
        // when inflated.
        Context themed = new ContextThemeWrapper(activity, android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
        preference.setTitle("A title long enough to need a second line");
        // With no preference screen, the hierarchy is built by hand: the preference layout first,
        // then its widget layout inside android.R.id.widget_frame.
        View view = LayoutInflater.from(themed).inflate(preference.getLayoutResource(), null);
        LayoutInflater.from(themed).inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line", title.getText().toString());
        // A title that is not single-line can wrap onto a second line.
        assertFalse(title.isSingleLine());
    }
}
