/*
 * Checks ViewOrderComparator in two of its modes. With argument 0 it orders UsageStats by total
 * foreground time, longest first. With argument 1 it orders Views by Z, highest first. Two views
 * with equal Z compare as equal.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;

import android.app.usage.UsageStats;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class ViewOrderComparatorTest {
    @Test
    public void sortsUsageByForegroundTimeDescending() {
        UsageStats brief = UsageStatsBuilder.newBuilder().setPackageName("a").setTotalTimeInForeground(1200).build();
        UsageStats longest = UsageStatsBuilder.newBuilder().setPackageName("b").setTotalTimeInForeground(5000).build();
        List<UsageStats> stats = new ArrayList<>(Arrays.asList(brief, longest));
        // The stats are listed 1200 then 5000, so a passing sort has to move "b" (5000) ahead of
        // "a" (1200).
        stats.sort(new ViewOrderComparator(0));
        assertEquals(Arrays.asList(longest, brief), stats);
    }

    @Test
    public void sortsViewsByElevationDescending() {
        View low = new View(RuntimeEnvironment.getApplication());
        View high = new View(RuntimeEnvironment.getApplication());
        View mid = new View(RuntimeEnvironment.getApplication());
        low.setZ(1f);
        high.setZ(3f);
        mid.setZ(2f);
        List<View> views = new ArrayList<>(Arrays.asList(low, high, mid));
        views.sort(new ViewOrderComparator(1));
        assertEquals(Arrays.asList(high, mid, low), views);
        // Raising mid to 3 ties it with high, and compare then returns 0: nothing other than Z
        // separates the two views.
        mid.setZ(3f);
        assertEquals(0, new ViewOrderComparator(1).compare(high, mid));
    }
}
