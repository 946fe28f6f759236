/*
 * Checks that four generated R ids (a layout, a style, a view id and a colour) resolve through the
 * application's Resources, under Robolectric, back to the entry names they were declared with.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The given R.java ids name the resources that aapt compiled, pinned by public.xml. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void givenIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("layout_parental_control", res.getResourceEntryName(R.layout.layout_parental_control));
        // R flattens the dot of a style name into an underscore, so R.style.Theme_UnitVPro maps
        // back to Theme.UnitVPro.
        assertEquals("Theme.UnitVPro", res.getResourceEntryName(R.style.Theme_UnitVPro));
        assertEquals("pin_1", res.getResourceEntryName(R.id.pin_1));
        assertEquals("text_secondary", res.getResourceEntryName(R.color.text_secondary));
    }
}
