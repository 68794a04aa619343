package unnamed;

public interface FixedTables {
    int[] scaleFactors = new int[]{97, 96,};
    int[] offsets = new int[]{3,3,};
}
