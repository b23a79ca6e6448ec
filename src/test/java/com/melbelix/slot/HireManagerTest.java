package com.melbelix.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.melbelix.room.SentFrames;

import org.junit.Before;
import org.junit.Test;

/** The home-slot module's requests: which ids and fields it sends, and that the pending slot goes along. */
public class HireManagerTest {
    private SentFrames frames;
    private HireManager hire;

    @Before
    public void setUp() throws Exception {
        frames = SentFrames.install();
        hire = new HireManager();
    }

    @Test
    public void requestsCarryTheSlotAndThePendingSlot() throws Exception {
        HireManager.requestOpen(11L, 12L);
        DataInputStream open = frames.next(2700);
        assertEquals(11L, open.readLong());
        assertEquals(12L, open.readLong());

        hire.pendingId = 4L;
        hire.requestRenew(9L);
        DataInputStream renew = frames.next(2711);
        assertEquals(4L, renew.readLong());
        assertEquals(9L, renew.readLong());
        hire.requestTransfer(8L);
        DataInputStream transfer = frames.next(2702);
        assertEquals(8L, transfer.readLong());
        assertEquals(4L, transfer.readLong());

        // The owner may free any slot, even one the client does not know.
        assertTrue(hire.isActive());
        hire.requestCancel(5L);
        assertEquals(5L, frames.next(2703).readLong());
        HireManager.requestRefresh();
        assertEquals(0, frames.next(2706).available());
    }

    @Test
    public void unknownSlotIsNeitherHiredNorPending() {
        assertFalse(hire.isHired(3L));
        assertFalse(hire.isPending(3L));
    }
}
