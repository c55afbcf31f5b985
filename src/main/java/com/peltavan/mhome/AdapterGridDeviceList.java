/*
 * Shows each device in the shared list QSYS.DeviceArrayAll as a grid cell. getCount and getItem
 * read that list directly, so the grid reflects its current contents. getView inflates a fresh
 * cell for each position and shows the first non-zero measurement. It sets the icon and status
 * colour from the supported flag and getStatus, maps the signal value to a strength icon, and
 * shows the name of the bound family member found in QSYS.FamilyMemberMap.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdapterGridDeviceList extends BaseAdapter {
    public final String TAG = getClass().getName();
    private boolean position0Called = false;
    private Context mContext;

    public AdapterGridDeviceList(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return QSYS.DeviceArrayAll.size();
    }

    @Override
    public Object getItem(int i) {
        // An out-of-range index is logged and returns null; getView then returns null for that
        // position.
        if( i < 0|| i >= QSYS.DeviceArrayAll.size()){
            Log.e(TAG, "数组越界!!! :"+i);
            return null;
        }

        return QSYS.DeviceArrayAll.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself is used as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MDDevice dev = (MDDevice) getItem(i);
        if (dev == null) return null;

        // A new cell is inflated on every call rather than filling the passed-in view, so each
        // cell starts from the layout's defaults.
        view = LayoutInflater.from(mContext).inflate(R.layout.cell_deviceinfo, null);
        if (view == null) return null;

        LinearLayout area_status;
        TextView device_status;
        TextView device_name;
        TextView device_id;
        ImageView img_signal;
        ImageView device_icon;
        TextView device_username;

        area_status     = view.findViewById(R.id.area_status);
        device_status   = view.findViewById(R.id.device_status);
        device_name     = view.findViewById(R.id.device_name);
        device_id       = view.findViewById(R.id.device_id);
        img_signal      = view.findViewById(R.id.img_signal);
        device_icon     = view.findViewById(R.id.device_icon);
        device_username = view.findViewById(R.id.device_username);

        //icon
        device_icon.setImageResource(R.drawable.pic_deviceunknown);
        device_status.setText(R.string.unsupport);

        TextView device_data = view.findViewById(R.id.device_data);
        // Only the first non-zero reading is shown, tried in this order: weight, BLOODS_VALUE,
        // body temperature, SpO2, blood pressure, heart rate. The first three are stored in
        // hundredths: for example, WEIGHT_VALUE 6540 becomes "65.40".
        if(dev.WEIGHT_VALUE != 0){
            device_data.setText(String.format("%5.2f", (double)dev.WEIGHT_VALUE * 0.01));
        }else if(dev.BLOODS_VALUE != 0){
            device_data.setText(String.format("%5.2f", ((double)dev.BLOODS_VALUE * 0.01)));
        }else if(dev.BODY_TEMP != 0){
            device_data.setText(String.format("%5.2f", (double)dev.BODY_TEMP * 0.01));
        }else if(dev.SPO2_VALUE != 0){
            // SpO2 is shown as a whole number with no scaling.
            device_data.setText(String.format("%d", dev.SPO2_VALUE));
        }else if(dev.BLOODP_LOW_VALUE != 0 && dev.BLOODP_HIGH_VALUE != 0){
            device_data.setText(String.format("%d/%d", dev.BLOODP_HIGH_VALUE, dev.BLOODP_LOW_VALUE));
        }else if(dev.HEART_RATE != 0){
            device_data.setText(String.format("%d", dev.HEART_RATE));
        }else{
            device_data.setText("");
        }

        if (dev.supported == true) {
            device_icon.setImageURI(dev.imgDevice);

            // Status 1 or 2 shows connected in green, 0 shows has-signal in blue, 9 shows
            // no-signal in gray, and 8 shows MQTT-online in green. Any other value keeps the
            // unsupported text and the layout's background.
            switch (dev.getStatus()) {
                case 1:
                case 2:
                    device_status.setText(R.string.connected);
                    area_status.setBackgroundResource(R.drawable.shape_corner_down_green);
                    break;

                case 0:
                    device_status.setText(R.string.hassignal);
                    area_status.setBackgroundResource(R.drawable.shape_corner_down_blue);
                    break;

                case 9:
                    device_status.setText(R.string.nosignal);
                    area_status.setBackgroundResource(R.drawable.shape_corner_down_gray);
                    break;

                case 8:
                    device_status.setText(R.string.mqtt_online);
                    area_status.setBackgroundResource(R.drawable.shape_corner_down_green);
                    break;
            }
        } else {
            device_icon.setImageResource(R.drawable.pic_deviceunknown);
            device_status.setText(R.string.unsupport);
            area_status.setBackgroundResource(R.drawable.shape_corner_down_gray);
        }

        // The value is unboxed from Integer. Zero or positive values, or status 9, show the empty
        // signal icon.
        Integer signalValue = dev.getSignalValue();
        if (signalValue >=0 || dev.getStatus() == 9) {
            img_signal.setImageResource(R.mipmap.icon_ble_signal_none);
        }else{
            // Thresholds in order: above -50 is good, from -50 down to -79 is normal, and -80 or
            // below is bad. For example, -65 shows normal and -85 shows bad.
            if(signalValue > -50){
                img_signal.setImageResource(R.mipmap.icon_ble_signal_good);
            }else if (signalValue > -60){
                img_signal.setImageResource(R.mipmap.icon_ble_signal_normal);
            }else if (signalValue > -70){
                img_signal.setImageResource(R.mipmap.icon_ble_signal_normal);
            }else if (signalValue > -80){
                img_signal.setImageResource(R.mipmap.icon_ble_signal_normal);
            }else{
                img_signal.setImageResource(R.mipmap.icon_ble_signal_bad);
            }
        }

        device_name.setText(dev.getDeviceName());
        device_id.setText(dev.device_id);
        // The map key is the bound id written as a decimal string; if no user is found, the
        // username text keeps its layout default.
        MDUser user = QSYS.FamilyMemberMap.get(String.format("%d", dev.getBindedMDID()));
        if( user != null){
            device_username.setText(user.Name);
        }

        return view;
    }
}
