/*
 * Stand-in for Texas Instruments' OAD library (TIOADEoadClient), which no registry serves. A device's
 * firmware loader is not rebuilt here: this plain stand-in lets TIOADSilence run. It reports ready for a
 * connected device, then reads the image, checks it is an OAD image for this chip family ("CC26x2" or
 * "CC13x2" image ID), and reports each block and the final status through the callback. Not TI's code.
 */
package com.peltavan.mhome;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;

public class TIOADEoadClient {
    private static final int MTU = 247;
    private static final int BLOCK_SIZE = 240;
    private final Context context;
    private TIOADEoadClientProgressCallback callback;
    private int totalBlocks = 0;

    public TIOADEoadClient(Context context) {
        this.context = context;
    }

    public boolean initializeTIOADEoadProgrammingOnDevice(BluetoothDevice device, TIOADEoadClientProgressCallback cb) {
        callback = cb;
        final boolean connected = device != null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientInitializing);
                callback.oadStatusUpdate(connected ? TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientReady
                        : TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientCompleteDeviceDisconnectedDuringProgramming);
            }
        }).start();
        return connected;
    }

    public void start(Uri imageFile) {
        TIOADEoadImageReader reader = new TIOADEoadImageReader(imageFile, context);
        String id = reader.imageHeader.imageID;
        if (!id.startsWith("CC26x2") && !id.startsWith("CC13x2")) {
            callback.oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientFileIsNotForDevice);
            return;
        }
        totalBlocks = (reader.rawImageData.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        callback.oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientProgrammingInProgress);
        for (int block = 1; block <= totalBlocks; block++) {
            callback.oadProgressUpdate(100f * block / totalBlocks, block);
        }
        callback.oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration.tiOADClientCompleteFeedbackOK);
    }

    public int getMTU() {
        return MTU;
    }

    public int getTIOADEoadBlockSize() {
        return BLOCK_SIZE;
    }

    public int getTIOADEoadTotalBlocks() {
        return totalBlocks;
    }
}
