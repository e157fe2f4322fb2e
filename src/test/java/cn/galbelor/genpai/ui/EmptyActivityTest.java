/*
 * Checks that EmptyActivity starts from the manifest under the app's package and inflates a layout
 * into its content view.
 */
package cn.galbelor.genpai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {

    @Test
    public void startsFromTheManifestWithItsLayout() {
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertEquals("cn.galbelor.genpai", activity.getPackageName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A child in the content frame shows setContentView inflated a layout.
        assertNotNull(content.getChildAt(0));
    }
}
