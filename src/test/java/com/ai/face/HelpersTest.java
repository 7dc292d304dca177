/*
 * Robolectric unit tests of three small helpers: reading a system property, sorting search results
 * best score first, and converting embeddings between floats and bytes.
 */
package com.ai.face;

import static org.junit.Assert.*;

import com.ai.face.faceSearch.search.FaceScoreComparator;
import com.ai.face.faceSearch.utils.FaceSearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.buffer.FloatByteConverter;
import system.props.SystemProps;

/** The small public helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void systemPropertyIsRead() {
        // Expects 35, the SDK level the Robolectric runtime reports.
        assertEquals("35", SystemProps.getInstance().getProperty("ro.build.version.sdk"));
    }

    @Test
    public void bestScoreSortsFirst() {
        List<FaceSearchResult> list = new ArrayList<>(Arrays.asList(new FaceSearchResult(null, "a", 0.8f),
                new FaceSearchResult(null, "b", 0.95f), new FaceSearchResult(null, "c", 0.9f)));
        // Sorts in descending order of score: 0.95 (b), then 0.9 (c), then 0.8 (a).
        list.sort(new FaceScoreComparator());
        assertEquals("b", list.get(0).getFaceName());
        assertEquals("c", list.get(1).getFaceName());
        assertEquals("a", list.get(2).getFaceName());
    }

    @Test
    public void floatsRoundTripThroughBigEndianBytes() {
        float[] v = new float[192];
        // Gives negative values below index 96, zero at 96 and positive values above it.
        for (int i = 0; i < v.length; i++) v[i] = (i - 96) / 7f;
        byte[] bytes = FloatByteConverter.toBytes(v);
        // 192 floats at 4 bytes each is 768 bytes.
        assertEquals(768, bytes.length);
        // Float 5 starts at byte 5 × 4 = 20. ByteBuffer.wrap reads big-endian by default, so this
        // pins the byte order.
        assertEquals(v[5], ByteBuffer.wrap(bytes).getFloat(20), 0f);
        assertArrayEquals(v, FloatByteConverter.toFloats(bytes), 0f);
    }
}
