/*
 * Starts EduPopView3 under Robolectric with a url and a subjCode extra. It then checks that the
 * WebView's last loaded address is exactly that url, which is built on the LmsStubServer's base
 * URL.
 */
package com.lorralio.kspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EduPopView3Test extends PlayerTestBase {

    @Test
    public void showsThePopupUrlItWasGiven() {
        String url = lms.getBaseUrl() + "/docs/edu12000001/01/01_01.html";
        EduPopView3 popup = start(EduPopView3.class, new Intent(app(), EduPopView3.class)
                .putExtra("url", url).putExtra("subjCode", "edu12000001"));
        assertEquals(url, shadowOf(popup.webView).getLastLoadedUrl());
    }
}
