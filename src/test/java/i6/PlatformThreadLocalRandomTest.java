/*
 * Checks by identity that getImpl returns the very ThreadLocalRandom instance of the thread that
 * calls it.
 */
package i6;

import static org.junit.Assert.assertSame;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * PlatformThreadLocalRandom hands out the calling thread's random source.
 */
public class PlatformThreadLocalRandomTest {

    @Test
    public void theSourceIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new PlatformThreadLocalRandom().getImpl());
    }
}
