/*
 * Checks that the first screen shows the Queue and Finished tabs and the stub ad banner, that the
 * service is running, and that the top menu opens Settings and My products.
 */
package com.pe.videodownloader;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(PhoneDriver.Runner.class)
public class StartTest {

    @Test
    public void homeScreenShowsTabsMenuAndStartsTheService() throws Exception {
        PhoneDriver phone = new PhoneDriver();
        String home = phone.run("screen");
        assertTrue(home.contains("btnQueueTab: Queue") && home.contains("btnFinishedTab: Finished"));
        assertTrue(home.contains("adView: Ad"));
        // Opening the home screen alone must start the download service.
        assertNotNull(phone.service());

        String menu = phone.run("tap btnMenuTop", "screen");
        assertTrue(menu.contains("btnSetting: Settings") && menu.contains("btnMyProduct: My products"));
    }
}
