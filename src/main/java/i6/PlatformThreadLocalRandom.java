/*
 * Backs the Kotlin random abstraction with the calling thread's ThreadLocalRandom, fetched afresh
 * on every getImpl call rather than held.
 */
package i6;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class PlatformThreadLocalRandom extends AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(threadLocalRandom,"current()");
        return threadLocalRandom;
    }

}
