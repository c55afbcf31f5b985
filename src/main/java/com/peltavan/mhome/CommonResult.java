/*
 * Holds a request outcome; callers treat returnCode 0 as success.
 */
package com.peltavan.mhome;

public class CommonResult {
    public int returnCode = 0;
    public String returnMessage = "";
    public String AddtionalData = "";
}
