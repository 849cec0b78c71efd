package valtevex;

/**
 * A 1-based JDBC parameter or column position.
 */
public class Index {
    public final int value;

    public Index(int value) {
        // No range check: values below 1 reach JDBC unchanged.
        this.value = value;
    }
}
