/*
 * Checks that ReflectHolder's source forwards each call to a Loader that only has matching method
 * names. Each getSize call raises the Loader's counter, so the results 10 then 20, the payload's
 * last byte of 2 and calls == 2 prove that every call reached this same instance.
 */
package com.syrirex.sdk.core.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectHolderTest {

    /** Has the methods of DataSource without implementing it. */
    private static class Loader {
        int calls;

        public int getSize() {
            return ++calls * 10;
        }

        public int getFlags() {
            return 0x21;
        }

        public byte[] getPayload() {
            return new byte[]{1, 2, (byte) calls};
        }
    }

    @Test
    public void callsReachTheLoader() {
        Loader loader = new Loader();
        ReflectHolder holder = new ReflectHolder(loader);
        assertEquals(10, holder.source.getSize());
        assertEquals(20, holder.source.getSize());
        assertEquals(0x21, holder.source.getFlags());
        assertArrayEquals(new byte[]{1, 2, 2}, holder.source.getPayload());
        assertEquals(2, loader.calls);
    }
}
