/*
 * Shows an over-the-air firmware update dialog for one Bluetooth device and drives the update
 * through TIOADEoadClient. The constructor inflates the dialog layout, asks for fine-location
 * permission if needed, and preloads a firmware image from the app's documents/firmware folder, so
 * fileURL is set before the button can start anything. Pressing the button calls connectToDevice,
 * whose callback mirrors progress and status onto the dialog and calls client.start once the
 * client reports it is ready. When the update completes, the button becomes an exit button that
 * closes the dialog.
 */
package com.peltavan.mhome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class TIOADSilence {

    private static final String TAG = TIOADSilence.class.getSimpleName();
    public static final int SCAN_PERMISSIONS_CODE = 1;

    /**
     * Layout inflated by the constructor. It is static, so it is shared by every instance and
     * holds the views of the most recently built dialog, which loadOADFile and the client
     * callbacks look up by id.
     */
    static private View view;
    TIOADEoadClient client;
    ProgressBar oadProgressBar;
    TextView oadState;
    Button oadButton;
    private static final int READ_REQUEST_CODE = 42;
    BluetoothDevice dev;
    /**
     * Uri of the image chosen by loadOADFile. It stays null when the firmware folder is missing or
     * empty, and the button then only closes the dialog.
     */
    Uri fileURL;
    Activity mActivity;
    private static final String oadFileName = "ble5_project_zero_cc26x2r1lp_app_FlashROM_Release_oad.bin";
    public TIOADSilence(BluetoothDevice devIn, Activity activity, View view){
        AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
        mActivity=activity;
        dev=devIn;

        client=new TIOADEoadClient(mActivity);

        LayoutInflater inflater=LayoutInflater.from(activity);
        View v=inflater.inflate(R.layout.window_oad,null,false);
        // Stored before loadOADFile runs at the end of the constructor, because that method writes
        // the file name and header info into this layout.
        this.view=v;

        oadProgressBar=v.findViewById(R.id.oad_progress);
        // A max of 100 matches the percent the client reports, so the progress can be set
        // directly.
        oadProgressBar.setMax(100);
        oadProgressBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        oadState=v.findViewById(R.id.oad_status);
        ((TextView)v.findViewById(R.id.oad_image_filename)).setText("");
        // Let's ask the user for permission to use location
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        SCAN_PERMISSIONS_CODE);
            }
        }
        // The permission request above is made only when fine location is denied and no rationale
        // is due. Its answer arrives in the Activity's onRequestPermissionsResult under
        // SCAN_PERMISSIONS_CODE, and the dialog is shown without waiting for it.
        builder.setTitle("空中升级(OAD)");
        builder.setView(v);

        final AlertDialog dialog=builder.show();

        oadButton=v.findViewById(R.id.start_OAD_button);

        oadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the update only while the button still carries its start label and an
                // image was found. Hiding the button prevents a second start while programming
                // runs. After a completed update the label is changed, so the same button then
                // falls through to dismissing the dialog.
                if (oadButton.getText().equals("开始升级") && fileURL != null) {
                    oadButton.setVisibility(View.INVISIBLE);
                    connectToDevice();
                }
                else{
                    dialog.dismiss();
                }
            }
        });
        // load the last file in the firmware folder
        mOADFilePath=mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/firmware/";
        // The folder path ends in a slash because loadOADFile joins it to the file name by plain
        // string concatenation.
        loadOADFile(mOADFilePath);
    }
    String mOADFilePath;
    /**
     * Picks whichever entry listFiles returns last, points fileURL at it, and shows its name plus
     * the header summary parsed by TIOADEoadImageReader. Returns false, leaving fileURL and the
     * labels untouched, when the folder is missing or empty.
     */
    public boolean loadOADFile(String fileFolder) {
        File targetDir=new File(fileFolder);
        File[] oadFiles=targetDir.listFiles();
        if (oadFiles == null || oadFiles.length == 0) {
            return false;
        }
        int oadFileLen=oadFiles.length;

        String targetFileName=oadFiles[oadFileLen-1].getName();

            // call handler to parse .bin file and display information to user
            fileURL = Uri.fromFile(new File(fileFolder +targetFileName));

            TIOADEoadImageReader fileReader = new TIOADEoadImageReader(fileURL,this.mActivity);
            ((TextView) view.findViewById(R.id.oad_image_filename)).setText(targetFileName);
            ((TextView) view.findViewById(R.id.oad_image_info)).setText(fileReader.imageHeader.getHeaderInfo(fileReader.imageHeader));

        return true;
    }

    /**
     * Hands the device to the client together with a callback, and all later steps are driven by
     * that callback. The return value is always true, whatever the outcome.
     */
    public boolean connectToDevice() {
        this.client.initializeTIOADEoadProgrammingOnDevice(dev, new TIOADEoadClientProgressCallback() {
            @Override
            // oadProgressUpdate provides feedback on how the OAD client progresses through
            // programming on the peripheral device.  The most significant data are
            //  - percent which can be shown directly in a progress bar
            //  - blockNumber which is the block the client is currently programming
            public void oadProgressUpdate(float percent, int blockNumber) {
                // Callbacks can arrive off the main thread, so view changes are posted with
                // runOnUiThread. The float percent is truncated, e.g. 42.9 becomes 42.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oadProgressBar.setIndeterminate(false);
                        // update progress bar with percent
                        oadProgressBar.setProgress((int) percent);

                        // set block number to current blockNumber value
                        ((TextView) view.findViewById(R.id.oad_current_block)).setText(String.format("%d", blockNumber));
                        ((TextView)view.findViewById(R.id.oad_total_blocks)).setText(String.format("%d", client.getTIOADEoadTotalBlocks()));

                    }
                });
            }

            @Override
            public void oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration finalStatus) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every status is first shown as its descriptive text. The checks below
                        // then add extra handling for four specific statuses.
                        oadState.setText(TIOADEoadDefinitions.oadStatusEnumerationGetDescriptiveString(finalStatus));
                    }
                });
                if (finalStatus == TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientReady) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oadButton.setVisibility(View.INVISIBLE);
                            TextView mtuSize = view.findViewById(R.id.oad_mtu_size);
                            TextView blockSize = view.findViewById(R.id.oad_block_size);

                            mtuSize.setText(String.format("%d", client.getMTU()));
                            blockSize.setText(String.format("%d", client.getTIOADEoadBlockSize()));
                        }
                    });
                    // The transfer is started on the callback thread itself, not inside the posted
                    // Runnable, right after the MTU and block size labels are queued for update.
                    client.start(fileURL);
                }
                if (finalStatus == TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientFileIsNotForDevice) {
                    showAlert(finalStatus);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // For an image that does not match the device, the button reappears
                            // with its start label so the user can try again.
                            oadButton.setVisibility(View.VISIBLE);
                        }
                    });

                }
                if (finalStatus == TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientCompleteFeedbackOK) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Relabelling the button makes its next click take the dismiss branch
                            // of the listener.
                            oadButton.setText("退出");
                            oadButton.setVisibility(View.VISIBLE);

                        }
                    });
                }
                if (finalStatus == TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientCompleteDeviceDisconnectedDuringProgramming) {
                    showAlert(finalStatus);
                }
            }
        });
        return true;
    }

    public void showAlert(TIOADEoadDefinitions.oadStatusEnumeration theStatus) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
