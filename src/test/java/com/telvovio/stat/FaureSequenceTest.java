package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FaureSequenceTest {

    @Test
    void baseTwoPointsInGrayCodeOrder() {
        // Points 16385, 16386, 16387 are the radical inverses of the Gray codes 24577, 24579,
        // 24578: 1/2 + 3/2^15, 3/4 + 3/2^15, 1/4 + 3/2^15, as math.ZerosFunction tabulates them.
        FaureSequence s = new FaureSequence(1, 2, 16384);
        assertEquals(.500091552734375, s.nextDouble());
        assertEquals(.750091552734375, s.nextDouble());
        assertEquals(.250091552734375, s.nextDouble());
        // Point 16485 follows the table's last entry.
        assertEquals(.914154052734375, new FaureSequence(1, 2, 16484).nextDouble());
        // In base 3, point 5 (digits 2, 1) has Gray digits 1, 1: 1/3 + 1/9; its second
        // coordinate, by the Pascal matrix, has digits 1 + 1, 1: 2/3 + 1/9.
        FaureSequence t = new FaureSequence(2, 3, 4);
        assertEquals(4.0 / 9, t.nextDouble(), 1e-15);
        assertEquals(7.0 / 9, t.nextDouble(), 1e-15);
    }
}
