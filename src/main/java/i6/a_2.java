package i6;

import f6.j_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class a_2 extends h6.a_2 {
    @Override
    public Random c() {
        // ThreadLocalRandom extends Random, so the cast always succeeds.
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        j_2.d(threadLocalRandom,"current()");
        return (Random) threadLocalRandom;
    }

}
