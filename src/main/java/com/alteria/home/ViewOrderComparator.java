package com.alteria.home;

import android.app.usage.UsageStats;
import android.view.View;

import java.util.Comparator;

/**
 * kind 0 sorts UsageStats and any other kind sorts Views, both in descending order.
 */
public final class ViewOrderComparator implements Comparator {
    public final int kind;

    public ViewOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        if (this.kind == 0) {
            // The arguments are swapped for descending order: 5000 ms sorts before 1200 ms.
            return Long.compare(((UsageStats) obj2).getTotalTimeInForeground(), ((UsageStats) obj).getTotalTimeInForeground());
        }
        View view = (View) obj;
        View view2 = (View) obj2;
        float z = view.getZ();
        float otherZ = view2.getZ();
        if (z > otherZ) {
            return -1;
        }
        // Equal values, and NaN, give 0.
        return z < otherZ ? 1 : 0;
    }
}
