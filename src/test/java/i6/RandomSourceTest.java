package i6;

import static org.junit.Assert.assertSame;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * i6.a_2 hands out the calling thread's random source.
 */
public class RandomSourceTest {

    @Test
    public void theSourceIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new a_2().getImpl());
    }
}
