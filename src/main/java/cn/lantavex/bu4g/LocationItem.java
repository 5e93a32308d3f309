package cn.lantavex.bu4g;

/**
 * One region (province to village) of the region tables; a spinner shows its name.
 */
public class LocationItem {
    public long id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
