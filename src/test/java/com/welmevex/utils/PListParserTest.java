/*
 * Checks PListParser on plist XML built in memory: typed values become Java objects in the root
 * map, and a malformed value marks the plist invalid.
 */
package com.welmevex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevex.AppCase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

public class PListParserTest extends AppCase {

    private static PListParser parse(String dict) {
        // Wraps the given entries in one root dict and parses them as UTF-8 bytes.
        String plist = "<plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
        return new PListParser(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void datesAndDataAreReadAsPlistsWriteThem() {
        PListParser plist = parse("<key>when</key><date>2026-12-16T08:30:00Z</date>"
                + "<key>bytes</key><data>AQID</data><key>count</key><integer>7</integer>");
        Map<?, ?> root = (Map<?, ?>) plist.root;
        assertTrue(plist.isValidPList);
        // The expected millis equal the date with its Z read as UTC.
        assertEquals(new Date(1797409800000L), root.get("when"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) root.get("bytes"));
        // Compared with a boxed Integer 7, so an integer element must parse to Integer, not Long.
        assertEquals(7, root.get("count"));
    }

    @Test
    public void aMalformedValueLeavesThePlistInvalid() {
        assertFalse(parse("<key>count</key><integer>seven</integer>").isValidPList);
    }
}
