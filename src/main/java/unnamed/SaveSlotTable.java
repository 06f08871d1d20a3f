package unnamed;

/**
 * Values kept in the saved game, one a slot.
 */
public final class SaveSlotTable {
    public static final SaveSlotTable[] slots = {new SaveSlotTable(), new SaveSlotTable()};
    public short value;
}
