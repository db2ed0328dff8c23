package f6;

/**
 * Null checks on values that platform calls return.
 */
public final class j_2 {
    private j_2() {
    }

    /**
     * Throws a NullPointerException naming the expression when value is null.
     */
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
