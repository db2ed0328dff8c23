package h6;

import java.util.Random;

/**
 * Base of the platform random sources: each one hands out the java.util.Random it draws from.
 */
public abstract class a_2 {
    public abstract Random c();
}
