/*
 * Feeds MPS text to MPSReader through a StringReader and checks the parsed model and its error
 * messages. card builds fixed-column data lines, so the tests can exercise the ROWS, COLUMNS, RHS,
 * RANGES and BOUNDS sections, integer markers and malformed input.
 */
package com.telvovio.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MPSReaderTest {

    /** A fixed-format data line: fields in columns 2-3, 5-12, 15-22, 25-36, 40-47 and 50-61. */
    private static String card(String... f) {
        // The field list is padded to six, and missing fields become empty strings.
        String[] g = Arrays.copyOf(f, 6);
        Arrays.setAll(g, i -> g[i] == null ? "" : g[i]);
        // stripTrailing removes the padding of empty trailing fields, so card("N", "COST") gives "
        // N  COST".
        return String.format(" %-2s %-8s  %-8s  %-12s   %-8s  %-12s", (Object[]) g).stripTrailing();
    }

    private static MPSReader read(String... lines) throws Exception {
        MPSReader reader = new MPSReader();
        reader.read(new StringReader(String.join("\n", lines)));
        return reader;
    }

    @Test
    void readsEverySection() throws Exception {
        // The objective row N is not counted as a row, and its three entries are not nonzeros: of
        // the eight column entries, five are in constraint rows.
        MPSReader mps = read("NAME          TESTLP", "* a comment",
            "ROWS", card("N", "COST"), card("L", "LIM1"), card("G", "LIM2"), card("E", "MYEQN"),
            "COLUMNS", card("", "X1", "COST", "1.0", "LIM1", "1.0"), card("", "X1", "LIM2", "1.0"),
            card("", "MARKER", "'MARKER'", "'INTORG'"),
            card("", "X2", "COST", "2.0", "LIM1", "1.0"), card("", "X2", "MYEQN", "-1.0"),
            card("", "MARKER", "'MARKER'", "'INTEND'"),
            card("", "X3", "COST", "-1.0", "MYEQN", "1.0"),
            "RHS", card("", "RHS", "LIM1", "4.0", "LIM2", "1.0"), card("", "RHS", "MYEQN", "7.0"),
            "RANGES", card("", "RNG", "LIM1", "2.5"), card("", "RNG", "MYEQN", "-3.0"),
            "BOUNDS", card("UP", "BND", "X1", "4.0"), card("LO", "BND", "X2", "-1.0"),
            card("UP", "BND", "X2", "1.0"), card("FR", "BND", "X3"),
            "ENDATA");
        assertEquals("TESTLP", mps.getName());
        assertEquals(3, mps.getNumberOfRows());
        assertEquals(3, mps.getNumberOfColumns());
        assertEquals(5, mps.getNumberOfNonZeros());
        assertArrayEquals(new double[] {1, 2, -1}, mps.getObjectiveCoefficients());
        // Row 2 is MYEQN, where X1 has no entry, X2 has -1 and X3 has 1.
        assertArrayEquals(new double[] {0, -1, 1}, mps.getRowCoefficients(2));
        // L row: RHS 4 and range 2.5 give [1.5, 4]; G row: [1, inf); E row: RHS 7, range -3: [4, 7].
        double[][] ranges = new double[3][];
        for (int i = 0; i < 3; i++) {
            ranges[i] = new double[] {mps.getLowerRange(i), mps.getUpperRange(i)};
        }
        // A negative range on an E row extends downward, from 7 - 3 = 4 up to 7.
        assertArrayEquals(new double[][] {{1.5, 4}, {1, Double.POSITIVE_INFINITY}, {4, 7}}, ranges);
        assertEquals(4.0, mps.getUpperBound(0));
        assertEquals(-1.0, mps.getLowerBound(1));
        // FR frees X3, so its lower bound is negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, mps.getLowerBound(2));
        // X2 lies between the INTORG and INTEND markers, so it is integer; X1, before them, is
        // continuous.
        assertEquals(MPSReader.INTEGER_VARIABLE, mps.getTypeVariable(1));
        assertEquals(MPSReader.CONTINUOUS_VARIABLE, mps.getTypeVariable(0));
        assertEquals("X3", mps.getNameColumn(2));
    }

    @Test
    void rejectsAnUnknownRowType() {
        MPSReader.InvalidMPSFileException e = assertThrows(MPSReader.InvalidMPSFileException.class,
            () -> read("NAME          BAD", "ROWS", card("N", "COST"), card("X", "LIM1"), "ENDATA"));
        assertEquals("Error at line 4: \" X  LIM1\".", e.getMessage());
        e = assertThrows(MPSReader.InvalidMPSFileException.class, () -> read(" ROWS", "ENDATA"));
        // A header indented by a space is not recognised as a section name and is reported as
        // unknown.
        assertEquals("Unknown line \" ROWS\" at line 1.", e.getMessage());
    }

    @Test
    void readsBothPairsOfARangesLine() throws Exception {
        MPSReader mps = read("NAME          TWO", "ROWS", card("N", "COST"), card("L", "LIM1"), card("L", "LIM2"),
            "COLUMNS", card("", "X1", "COST", "1.0", "LIM1", "1.0"), card("", "X1", "LIM2", "1.0"),
            "RHS", card("", "RHS", "LIM1", "4.0", "LIM2", "5.0"),
            "RANGES", card("", "RNG", "LIM1", "2.5", "LIM2", "3.0"), "ENDATA");
        // The second pair on the RANGES line is applied too: LIM2 gets 5 - 3 = 2.
        assertEquals(1.5, mps.getLowerRange(0));
        assertEquals(2.0, mps.getLowerRange(1));
    }

    @Test
    void rangesOnTheObjectiveAndAFreeRowAreIgnored() throws Exception {
        MPSReader mps = read("NAME          FREE", "ROWS", card("N", "COST"), card("N", "FREE"), card("L", "LIM1"),
            "COLUMNS", card("", "X1", "COST", "1.0", "LIM1", "1.0"), "RHS", card("", "RHS", "LIM1", "4.0"),
            "RANGES", card("", "RNG", "COST", "1.0", "FREE", "2.0"), card("", "RNG", "LIM1", "2.5"), "ENDATA");
        // Row index 0 is LIM1 because neither N row takes an index; its range 2.5 gives 4 - 2.5 =
        // 1.5.
        assertEquals(1.5, mps.getLowerRange(0));
    }
}
