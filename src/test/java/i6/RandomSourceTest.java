package i6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * i6.a_2 hands out the calling thread's random source; f6.j_2 throws on null.
 */
public class RandomSourceTest {

    @Test
    public void theSourceIsTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new a_2().c());
    }

    @Test
    public void aNullValueIsNamedInItsException() {
        try {
            f6.j_2.d(null, "current()");
            fail();
        } catch (NullPointerException e) {
            assertEquals("current() must not be null", e.getMessage());
        }
    }
}
