/*
 * Stands in for Robolectric's own TabHost shadow, which keeps the tabs in a list and never builds the tab
 * widget's indicators: a TabHost inflated in a fragment then has no tab widget under Robolectric. With this
 * shadow (named in src/test/resources/robolectric.properties) the platform's own TabHost code runs, as on a
 * device.
 */
package stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {

    /** The tab specs' own code too, which builds each tab's indicator. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlatformTabSpec {
    }
}
