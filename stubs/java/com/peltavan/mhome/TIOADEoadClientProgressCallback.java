/*
 * Stand-in for Texas Instruments' OAD library (TIOADEoadClientProgressCallback), which no registry serves.
 * Not TI's code; see TIOADEoadClient.
 */
package com.peltavan.mhome;

public interface TIOADEoadClientProgressCallback {
    void oadProgressUpdate(float percent, int blockNumber);

    void oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration status);
}
