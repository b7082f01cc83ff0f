/*
 * Round-trips a file record: builds one from a share object, writes it as tab-separated text with
 * toString, and parses that text back. The copy must give equal text and fields. Short, empty or
 * malformed lines must report invalid data.
 */
package com.wellarel.commons.fastlocker;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.api.service.fastshare.xml.FastShareFileEx;
import com.wellarel.commons.dictionary.Sport;
import org.junit.jupiter.api.Test;

class FastLockerFileInfoTest {

    @Test
    void shareRecordToTextRoundTrip() {
        FastShareFileEx share = new FastShareFileEx();
        share.setId(7);
        share.setUserId("coach");
        share.setDescription("Zone press");
        share.setFileUniqueId("f-1");
        share.setSport(Sport.BASKETBALL);
        share.setDateAdded(1500000000000L);
        share.setComment("late game");
        share.setHistoryId(3);
        share.setVersionActivationId("act-9");
        share.setLastShareDate(1600000000L);
        share.setHistoryNote("v2");
        FastLockerFileInfo info = new FastLockerFileInfo(share, 1);
        // The last share date goes in as seconds and comes back as milliseconds: 1600000000 × 1000
        // = 1600000000000. The date added is already in milliseconds and is kept as is.
        assertEquals(1600000000000L, info.getLastUpdate().getTime());
        assertEquals("FastDraw", info.getProductName());

        FastLockerFileInfo copy = new FastLockerFileInfo(info.toString());
        assertTrue(copy.isValidData());
        assertEquals(info.toString(), copy.toString());
        // The sport comes back as its ordinal number, and the share's comment is read back as the
        // file description.
        assertEquals(Sport.BASKETBALL.ordinal(), copy.getSportId());
        assertEquals("late game", copy.getFileDescription());
        assertEquals(1500000000000L, copy.getDateCreated().getTime());

        // an empty last field (the history note) and an absent last share date read back too
        share.setHistoryNote("");
        share.setLastShareDate(null);
        FastLockerFileInfo noNote = new FastLockerFileInfo(new FastLockerFileInfo(share, 1).toString());
        assertTrue(noNote.isValidData());
        assertEquals("", noNote.getHistoryNote());
        assertNull(noNote.getLastUpdate());
    }

    @Test
    void shortOrEmptyRecordIsInvalid() {
        // Three lines are rejected: one with only eight tab-separated fields, an empty line, and
        // one with letters ("x", "d") in slots that otherwise hold numbers.
        assertFalse(new FastLockerFileInfo("7\tcoach\tZone press\tf-1\t1\t1\t1500000000000\t").isValidData());
        assertFalse(new FastLockerFileInfo("").isValidData());
        assertFalse(new FastLockerFileInfo("x\tcoach\tn\tf\t1\t1\t1\td\t3\ta\t1\tn\t").isValidData());
    }
}
