/*
 * Drives the connected heart monitor page's menu items from the tab screen's toolbar, where each
 * item opens an AlertDialog. The tests then check three things: the last bytes written to the
 * simulated GATT, the page's texts and the toasts. openConnectedBand must run first, because it
 * sets tabbar, band and gatt for choose() and written(). It logs in, opens the band from the
 * device grid, picks a family member and connects with four FFF characteristics.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static com.peltavan.mhome.BleTestDevices.connect;
import static com.peltavan.mhome.BleTestDevices.freshMac;
import static com.peltavan.mhome.BleTestDevices.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The menu of a connected device page (the heart monitor's), chosen from the tab screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest extends AppTestBase {
    private ActivityTabbar tabbar;
    private MDDevice band;
    private BluetoothGatt gatt;

    /**
     * Rebuilds the menu so it reflects the current page before searching it. Every item with a
     * matching title is fired. If none matches, the dialog returned is whichever was shown last.
     */
    private AlertDialog choose(String title) {
        tabbar.invalidateOptionsMenu();
        idle();
        Menu menu = tabbar.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        // Lets the action show its dialog before the latest one is fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void openConnectedBand(String mac) {
        tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        band = openFromGrid(tabbar, advert(mac, "MH1-M", null, -50));
        chooseMember("爸爸");
        gatt = connect(band, services("FFF1", "FFF2", "FFF3", "FFF4"));
        idle();
    }

    private byte[] written() {
        // Only the most recent write is visible, so each check must come right after the step it
        // checks.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void renameChangeUserAndReset() {
        openConnectedBand(freshMac("C0:30:00:01"));
        AlertDialog rename = choose("修改设备名称");
        ((EditText) shadowOf(rename).getView()).setText("Heart7");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The rename command is 0x0A followed by the name's ASCII bytes, six of them for "Heart7".
        assertEquals(0x0A, written()[0]);
        assertEquals("Heart7", new String(written(), 1, 6));
        assertEquals("Heart7", ((TextView) QSYS.mCurrentShowFragment.getView().findViewById(R.id.device_name)).getText().toString().trim());
        assertEquals("修改名称成功", ShadowToast.getTextOfLatestToast());

        AlertDialog users = choose("更改用户");
        ListView list = shadowOf(users).getView().findViewById(R.id.lv);
        MDUser mum = member("妈妈");
        // The adapter's positions follow QSYS.getMDUserList(), so her index there is her row.
        // Clicking the row's user_selected view marks her as chosen.
        list.getAdapter().getView(QSYS.getMDUserList().indexOf(mum), null, list).findViewById(R.id.user_selected).performClick();
        users.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0x06, written()[0]);
        // The user command 0x06 carries the MDID big-endian in bytes 3 and 4. An MDID of 300 would
        // be written as 0x01 0x2C, and the & 0xFF stops a byte of 0x80 or more from going
        // negative.
        assertEquals(mum.MDID, ((written()[3] & 0xFF) << 8) | (written()[4] & 0xFF));
        assertEquals(mum.MDID, band.getBindedMDID());
        assertEquals("妈妈", ((TextView) QSYS.mCurrentShowFragment.getView().findViewById(R.id.device_username)).getText().toString());

        AlertDialog reset = choose("重置设备");
        ((EditText) shadowOf(reset).getView()).setText("123456");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The reset command is 0xFF followed by the six-character text typed in.
        assertEquals((byte) 0xFF, written()[0]);
        assertEquals("123456", new String(written(), 1, 6));
    }

    @Test
    public void firmwareUpdateRunsThroughTheLoader() throws Exception {
        openConnectedBand("C0:30:00:00:00:02");
        // The loader lists images from a "firmware" folder in the app's external Documents
        // directory.
        File folder = new File(QSYS.App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "firmware");
        folder.mkdirs();
        byte[] image = new byte[1000];
        // Builds a header: "CC26x2R1" at bytes 0–7, the value 1000 (0x03E8, low byte first) at
        // bytes 24–25, which equals the image's length, and "0102" at bytes 32–35.
        System.arraycopy("CC26x2R1".getBytes(), 0, image, 0, 8);
        image[24] = (byte) 0xE8;
        image[25] = 0x03;
        System.arraycopy("0102".getBytes(), 0, image, 32, 4);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "mheart_v2.bin"))) {
            out.write(image);
        }

        AlertDialog oad = choose("空中升级");
        View window = shadowOf(oad).getView();
        assertEquals("mheart_v2.bin", ((TextView) window.findViewById(R.id.oad_image_filename)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.oad_image_info)).getText().toString().contains("ID: CC26x2R1"));
        window.findViewById(R.id.start_OAD_button).performClick();
        TextView button = window.findViewById(R.id.start_OAD_button);
        // The update counts as finished once the start button turns into a visible "退出".
        waitFor("the update to finish", () -> button.getText().toString().equals("退出") && button.getVisibility() == View.VISIBLE);
        assertEquals("OAD complete, feedback OK", ((TextView) window.findViewById(R.id.oad_status)).getText().toString());
        // 1000 bytes in 240-byte blocks is 4.17, so the image takes 5 blocks and the last one is
        // partial.
        assertEquals("5", ((TextView) window.findViewById(R.id.oad_total_blocks)).getText().toString());
        assertEquals("5", ((TextView) window.findViewById(R.id.oad_current_block)).getText().toString());
        assertEquals("240", ((TextView) window.findViewById(R.id.oad_block_size)).getText().toString());
        // The update reads the image without changing the file.
        assertTrue(Arrays.equals(image, java.nio.file.Files.readAllBytes(new File(folder, "mheart_v2.bin").toPath())));
    }

    @Test
    public void aWriteTheHostCannotStartHoldsUpNoLaterRequest() {
        openConnectedBand("C0:30:00:00:00:03");
        // Every write now reports the host busy, so the rename write cannot start.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        AlertDialog rename = choose("修改设备名称");
        ((EditText) shadowOf(rename).getView()).setText("Heart8");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // From here on, writes start again.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // the instant data the page reads every 5 s: HR 72
        BleTestDevices.characteristic(gatt, "FFF3").setValue(BleTestDevices.bytes(0, 0, 0, 0xC0, 72, 16, 0x3C, 0x7D, 0, 0, 0, 1));
        TextView heartRate = QSYS.mCurrentShowFragment.getView().findViewById(R.id.device_text_heartrate);
        // The periodic read must still go through after the failed write.
        waitFor("the instant data", () -> heartRate.getText().toString().trim().equals("72"));
        back();  // leaving the page stops its reads
    }
}
