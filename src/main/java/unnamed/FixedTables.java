/*
 * Two equal-length int tables, sound resource ids and sound types, held as interface constants.
 */
package unnamed;

/**
 * Interface fields are implicitly public static final, but array elements can still be reassigned.
 */
public interface FixedTables {
    int[] soundResourceIds = new int[]{97, 96,};
    int[] soundTypes = new int[]{3,3,};
}
