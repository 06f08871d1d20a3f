package unnamed;

/**
 * A quest: its texts, state (0 not accepted, 1 accepted, 99 done but not handed in, 100 handed in) and rewards.
 */
public final class QuestEntry {
    public static QuestEntry[] entries = new QuestEntry[0];
    public int state;
    // 0 storyline, 1 subline
    public int type;
    public String name;
    public String description;
    public String acceptText;
    public String finishText;
    // the hero attribute each reward adds to, Short.MIN_VALUE for none
    public short rewardType1;
    public short rewardType2;
    public short rewardType3;
    public short rewardType4;
    public short rewardValue1;
    public short rewardValue2;
}
