package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Attribute values by level: levelValues[level][attribute] holds the values of that attribute.
 */
public final class AttrTable {
    public static short[][][] levelValues;

    /**
     * /bin/attr.bin: short level count, short attribute count, short values per attribute, then the values.
     */
    public static final void init() {
        try {
            DataInputStream in = new DataInputStream(AttrTable.class.getResourceAsStream("/bin/attr.bin"));
            levelValues = new short[in.readShort()][in.readShort()][in.readShort()];
            for (int i = 0; i < levelValues.length; i++) {
                for (int j = 0; j < levelValues[i].length; j++) {
                    for (int k = 0; k < levelValues[i][j].length; k++) {
                        levelValues[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
