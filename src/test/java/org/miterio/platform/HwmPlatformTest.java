package org.miterio.platform;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwmPlatformTest {
    @Test
    public void p11PlatformResumedOnlyAfterSetup() throws Exception {
        HwmHost host = new HwmHost();
        host.resume();
        assertEquals(List.of(), host.take());
        host.start();
        assertEquals(List.of("HwmPlatform.platform_resumed"), host.take());
    }
}
