/*
 * Reads each header field back from its fixed byte offset, so a shifted or mis-sized field fails
 * its own assertion.
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Checks the RIFF/WAVE header WavFormatHelper writes for a known PCM length.
 */
public class WavFormatHelperTest {

    @Test
    public void headerHoldsFormatAndLengths() {
        byte[] header = WavFormatHelper.getWavHeader(16000);
        assertEquals(44, header.length);

        // WAV fields are little-endian; read in any other order, every integer check fails.
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts the 36 header bytes after this field plus the 16000 data bytes:
        // 16036.
        assertEquals(16000 + 36, b.getInt(4));
        assertEquals("WAVE", new String(header, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("fmt ", new String(header, 12, 4, StandardCharsets.US_ASCII));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        // Byte rate is 8000 Hz × 1 channel × 2 bytes = 16000, matching block align 2 and 16 bits.
        assertEquals(16000, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(header, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(16000, b.getInt(40));
    }
}
