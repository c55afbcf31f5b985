/*
 * Stand-in for Texas Instruments' OAD library (TIOADEoadImageReader), which no registry serves: reads an
 * OAD image file and the fields of its header that TIOADSilence shows. Not TI's code; see TIOADEoadClient.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TIOADEoadImageReader {
    public byte[] rawImageData = new byte[0];
    public TIOADEoadImageHeader imageHeader;

    public TIOADEoadImageReader(Uri filename, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(filename)) {
            rawImageData = in.readAllBytes();
        } catch (IOException | NullPointerException e) {
            rawImageData = new byte[0];
        }
        imageHeader = new TIOADEoadImageHeader(rawImageData);
    }

    //镜像头: 8字节镜像ID, CRC32, BIM版本, 头版本, ..., 24字节处为镜像长度, 32字节处为软件版本 (小端)
    public static class TIOADEoadImageHeader {
        public String imageID = "";
        public long crc32, imageLength;
        public int bimVersion, headerVersion;
        public String softwareVersion = "";

        TIOADEoadImageHeader(byte[] data) {
            if (data.length < 36) {
                return;
            }
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            imageID = new String(Arrays.copyOfRange(data, 0, 8));
            crc32 = buf.getInt(8) & 0xFFFFFFFFL;
            bimVersion = data[12];
            headerVersion = data[13];
            imageLength = buf.getInt(24) & 0xFFFFFFFFL;
            softwareVersion = new String(Arrays.copyOfRange(data, 32, 36));
        }

        public String getHeaderInfo(TIOADEoadImageHeader header) {
            return String.format("ID: %s\nCRC32: %08X\nBIM: %d, Header: %d\nLength: %d\nSoftware: %s",
                    header.imageID, header.crc32, header.bimVersion, header.headerVersion, header.imageLength, header.softwareVersion);
        }
    }
}
