/*
 * Checks CustomLayoutObjectText's toString output and the values it takes when its optional
 * arguments are null or given.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectText;

import org.junit.Test;

public class CustomLayoutObjectTextTest {
    @Test
    public void textObjectTakesItsDefaultsAndNamesItsGravity() {
        // Gravity code 0 prints as TOP_LEFT, and the two null flags become isRenderFrame true and
        // isTvsHack false.
        CustomLayoutObjectText text = new CustomLayoutObjectText("Play now", "FFFFFFFF", "FF000000", 0, null, null, 14, null);
        assertEquals("CustomLayoutObjectText{text='Play now', textColorArgb='FFFFFFFF', backgroundColorArgb='FF000000', "
                + "gravity='TOP_LEFT', isRenderFrame='true', fontSize='14', tvsHackHorizontalSpace=null}", text.toString());
        assertEquals(false, text.isTvsHack);

        CustomLayoutObjectText set = new CustomLayoutObjectText("Go", "FF00FF00", "00000000", 9, false, true, null, 4);
        // Gravity code 9 prints as BOTTOM_RIGHT; the name is cut out of toString between the
        // quotes after gravity=.
        assertEquals("BOTTOM_RIGHT false true 4", String.join(" ", set.toString().split("gravity='")[1].split("'")[0],
                "" + set.isRenderFrame, "" + set.isTvsHack, "" + set.tvsHackHorizontalSpace));
    }
}
