// Stand-in for AndroidX core's ListViewAutoScrollHelper state: the ramp, the views and the animation flags.
package scroll;

import android.widget.ListView;

import widgets.PopupListView;

public class AutoScroller {
    public ScrollRamp scroller = new ScrollRamp();
    public PopupListView targetView;
    public ListView listView;
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    /** True while the list can still scroll in the ramp's direction. */
    public boolean shouldAnimate() {
        float velocity = scroller.targetVelocity;
        return velocity != 0f && listView.canScrollList(velocity > 0f ? 1 : -1);
    }
}
