/*
 * Checks the order in which a resource is looked up by id. A copy saved in the device store comes
 * first, then the packaged stream, and with neither the lookup gives null. Before each test a
 * store backed by a map is installed as the shared store instance. A ResourceManager subclass
 * supplies the packaged streams, so getResourceStream, storeResource and readBytes run against
 * both sources.
 */
package com.alveza.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alveza.storage.DataStore;

/** A resource is taken from the local copy (rm_<id>) before the packaged one. */
public class ResourceLookupTest {

    /** Files saved on the device, by name. */
    static final class MemoryStore extends DataStore {
        final Map files = new HashMap();

        /**
         * setInstance makes this map the store that ResourceManager's static calls read and write.
         * setUp installs a fresh one before each test, so no test sees files saved by another.
         */
        static MemoryStore install() {
            MemoryStore store = new MemoryStore();
            setInstance(store);
            return store;
        }

        public boolean exists(String name) {
            return files.remove(name) != null;
        }

        public byte[] load(String name) {
            return (byte[]) files.get(name);
        }

        /**
         * Only the first length bytes are copied into a new array, so later writes to the caller's
         * array do not change the saved file.
         */
        public void save(String name, byte[] data, int length) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            files.put(name, copy);
        }
    }

    /** Packaged resources: id 7 holds the byte 2. */
    static final class Packaged extends ResourceManager {
        protected InputStream openRawStream(int resid) {
            // Any id other than 7 has no packaged stream, which is why id 8, with no saved copy
            // either, comes back null.
            return resid == 7 ? new ByteArrayInputStream(new byte[] { 2 }) : null;
        }
    }

    private MemoryStore store;
    private Packaged resources;

    @Before
    public void setUp() {
        store = MemoryStore.install();
        resources = new Packaged();
    }

    @Test
    public void storedCopyWinsThenPackagedThenNothing() throws IOException {
        // Nothing is saved yet, so id 7 comes from the package and its one byte reads 2. After
        // storeResource saves the byte 9 under rm_7, the same lookup returns 9, and readBytes
        // returns that one byte.
        assertEquals(2, resources.getResourceStream(7).read());
        ResourceManager.storeResource(7, new byte[] { 9 });
        assertEquals("rm_7", ResourceManager.resourceName(7));
        assertEquals(9, resources.getResourceStream(7).read());
        assertNull("no copy, no package and no download allowed", resources.getResourceStream(8));
        assertEquals(1, resources.readBytes(7).length);
    }
}
