package unnamed;

/**
 * A quest list: the ids of its quests in QuestEntry.entries.
 */
public final class Chapter {
    public static Chapter[] chapters = new Chapter[0];
    public int questCount;
    public short[] questIds;
}
