package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class RandomTest {

    @Test
    void sameSeedSameStream() throws Exception {
        Random a = new Random(12345);
        Random b = new Random(12345);
        for (int i = 0; i < 100; i++) {
            assertEquals(a.nextFloat(), b.nextFloat());
        }
        // Seed 0 starts the minimal standard generator (multiplier 16807) at 1; its 10000th
        // state is 1043618065.
        Random r = new Random(0);
        float f = 0;
        for (int i = 0; i < 10000; i++) {
            f = r.nextFloat();
        }
        assertEquals((float) (1043618065 / 2147483647.0), f);
    }

    @Test
    void aSerializedCopyReplaysTheStream() throws Exception {
        Random r = new Random(7);
        r.setMultiplier(397204094);
        r.nextExponential();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(r);
        }
        Random copy = (Random) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        for (int i = 0; i < 10; i++) {
            assertEquals(r.nextExponential(), copy.nextExponential());
        }
    }
}
