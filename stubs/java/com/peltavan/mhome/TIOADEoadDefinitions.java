/*
 * Stand-in for Texas Instruments' OAD library (TIOADEoadDefinitions), which no registry serves: the status
 * values TIOADSilence reads and their texts. Not TI's code; see TIOADEoadClient.
 */
package com.peltavan.mhome;

public class TIOADEoadDefinitions {

    public enum oadStatusEnumeration {
        tiOADClientInitializing,
        tiOADClientReady,
        tiOADClientProgrammingInProgress,
        tiOADClientFileIsNotForDevice,
        tiOADClientCompleteFeedbackOK,
        tiOADClientCompleteDeviceDisconnectedDuringProgramming,
    }

    public static String oadStatusEnumerationGetDescriptiveString(oadStatusEnumeration status) {
        switch (status) {
            case tiOADClientInitializing:
                return "Initializing";
            case tiOADClientReady:
                return "Ready";
            case tiOADClientProgrammingInProgress:
                return "Programming";
            case tiOADClientFileIsNotForDevice:
                return "File is not for this device";
            case tiOADClientCompleteFeedbackOK:
                return "OAD complete, feedback OK";
            default:
                return "Device disconnected during programming";
        }
    }
}
