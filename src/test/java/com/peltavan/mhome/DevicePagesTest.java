package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest extends AppTestBase {

    @Test
    public void pageOfAnUnboundDeviceAsksWhoIsMeasured() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice oximeter = openFromGrid(tabbar, advert("C0:20:00:00:00:01", "BerryMed-1", null, -50));
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentSpo2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        chooseMember("妈妈");
        assertEquals(member("妈妈").MDID, oximeter.tempUserID);
        assertEquals("妈妈", ((TextView) QSYS.mCurrentShowFragment.getView().findViewById(R.id.device_username)).getText().toString());
    }
}
