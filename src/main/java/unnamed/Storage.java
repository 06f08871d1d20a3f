/*
 * Saves and loads game progress in MIDP record stores, using the slot number as the record id.
 * saveGame serializes shared static state from GameCanvas, ScriptState, SaveSlotTable and the hero
 * into a byte array, and writeRecord stores it. loadGame fetches that record through readRecord,
 * and deserializeRecord restores the same fields in the same order. Only the "CL_GAME_TL" store
 * carries a payload: the other named stores write an empty buffer and read nothing back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class Storage {
   /**
    * Holds the first 16 bytes of each saved game, indexed by slot minus one, so only slots 1 and 2
    * fit here.
    */
   public static byte[][] savedSlots = new byte[2][16];
   /**
    * Receives the loaded coins and keys, kept apart from the live GameCanvas.hero.
    */
   public static Hero savedHero = new Hero();

    /**
     * An unknown store name returns null, and writeRecord then fails on data.length and returns
     * false.
     */
    private static byte[] serializeRecord(String recordStore, int slot, ByteArrayOutputStream buffer, DataOutputStream out) throws Exception {
      byte[] result = null;
      if (recordStore.equals("CL_GAME_RL")) {
         result = buffer.toByteArray();
      } else if (recordStore.equals("CL_GAME_TL")) {
         System.out.println("-------write DB_NAME_GAME--------");
         out.writeInt(GameCanvas.currentLevel);
         Enumeration keys = GameCanvas.savedRecords.keys();
         out.writeShort(GameCanvas.savedRecords.size());
         String key = null;
         short[] values = null;

         while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            values = (short[])GameCanvas.savedRecords.get(key);
            out.writeUTF(key);
            Collision.writeShortArray(values, out);
         }

         Collision.writeShortArray(ScriptState.state, out);
         // The full array length is written, but a short follows only for non-null entries, so
         // loading needs the same null pattern in SaveSlotTable.slots.
         out.writeInt(SaveSlotTable.slots.length);

         for(int i = 0; i < SaveSlotTable.slots.length; ++i) {
            if (SaveSlotTable.slots[i] != null) {
               out.writeShort(SaveSlotTable.slots[i].value);
            }
         }

         // demoData and buyFlags carry no length prefix, so loading relies on the arrays having
         // the same dimensions then.
         for(int i = 0; i < GameCanvas.demoData.length; ++i) {
            for(int j = 0; j < GameCanvas.demoData[i].length; ++j) {
               out.writeInt(GameCanvas.demoData[i][j]);
            }
         }

         for(int i = 0; i < GameCanvas.buyFlags.length; ++i) {
            out.writeInt(GameCanvas.buyFlags[i]);
         }

         out.writeInt(GameCanvas.hero.coins);
         out.writeInt(GameCanvas.hero.keys);
         System.out.println("-------write rms end--------");
         result = buffer.toByteArray();
         // A record shorter than 16 bytes or a slot other than 1 or 2 makes this copy throw, and
         // saveGame then returns false without writing anything.
         System.arraycopy(result, 0, savedSlots[slot - 1], 0, savedSlots[slot - 1].length);
      } else if (recordStore.equals("CL_GAME_CF")) {
         result = buffer.toByteArray();
      } else if (recordStore.equals("CL_GAME_CLEAR")) {
         result = buffer.toByteArray();
      } else if (recordStore.equals("CL_GAME_JS")) {
         result = buffer.toByteArray();
      }

      return result;
   }

    /**
     * Reads fields in exactly the order serializeRecord writes them, and returns true whenever no
     * exception is thrown.
     */
    private static boolean deserializeRecord(String recordStore, int slot, DataInputStream in) throws Exception {
      if (recordStore.equals("CL_GAME_RL")) {
      } else if (recordStore.equals("CL_GAME_TL")) {
         System.out.println("-------read DB_NAME_GAME--------");
         GameCanvas.currentLevel = in.readInt();
         // Cleared first so keys from an earlier session do not survive the load.
         GameCanvas.savedRecords.clear();
         short recordCount = in.readShort();

         for(int i = 0; i < recordCount; ++i) {
            String key = in.readUTF();
            short[] values = Collision.readShortArray(in);
            GameCanvas.savedRecords.put(key, values);
         }

         ScriptState.state = Collision.readShortArray(in);
         int slotCount = in.readInt();

         // If the stored count exceeds the current slots array, this throws and loadGame returns
         // false, with the level, records and script state already overwritten.
         for(int i = 0; i < slotCount; ++i) {
            if (SaveSlotTable.slots[i] != null) {
               SaveSlotTable.slots[i].value = in.readShort();
            }
         }

         for(int i = 0; i < GameCanvas.demoData.length; ++i) {
            for(int j = 0; j < GameCanvas.demoData[i].length; ++j) {
               GameCanvas.demoData[i][j] = in.readInt();
            }
         }

         for(int i = 0; i < GameCanvas.buyFlags.length; ++i) {
            GameCanvas.buyFlags[i] = in.readInt();
         }

         savedHero.coins = in.readInt();
         savedHero.keys = in.readInt();
         System.out.println("-------read rms end--------");
      } else if (recordStore.equals("CL_GAME_CF")) {
      } else if (recordStore.equals("CL_GAME_CLEAR")) {
      } else if (recordStore.equals("CL_GAME_JS")) {
      }

      return true;
   }

    /**
     * Opening without create throws when the store does not exist, which lands in the catch and
     * yields false; any record at all counts as a save.
     */
    public static final boolean hasSavedGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("CL_GAME_TL", false);
         if (store != null && store.getNumRecords() > 0) {
            store.closeRecordStore();
            return true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return false;
   }

    public static final boolean saveGame(String recordStore, int slot) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         byte[] data = serializeRecord(recordStore, slot, buffer, out);
         boolean saved = writeRecord(recordStore, slot, data);

         buffer.close();
         return saved;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

    private static boolean writeRecord(String recordStore, int slot, byte[] data) {
      RecordStore store = null;
      try {
         // Passing true creates the store if it is missing.
         if ((store = RecordStore.openRecordStore(recordStore, true)) == null) {
            store.closeRecordStore();
            return false;
         } else {
            // pad the store with placeholder records up to the requested slot
            while(store.getNumRecords() < slot) {
               // RMS gives record ids from 1 in order, so for an empty store and slot 2, ids 1 and
               // 2 are added and then record 2 is overwritten.
               store.addRecord(new byte[]{0}, 0, 1);
            }

            store.setRecord(slot, data, 0, data.length);
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         try {
            // store is still null if opening failed; the nested catch swallows that.
            store.closeRecordStore();
         } catch (Exception closeException) {
         }
         return false;
      }
   }

    /**
     * True only when a record exists and parsing threw nothing.
     */
    public static final boolean loadGame(String recordStore, int slot) {
      try {


         byte[] record = readRecord(recordStore, slot);
         if (record == null) {
            return false;
         } else {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            deserializeRecord(recordStore, slot, in);
            in.close();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

    private static byte[] readRecord(String recordStore, int slot) {
      try {
         // Opening with create set makes an empty store as a side effect of a read.
         RecordStore store = RecordStore.openRecordStore(recordStore, true);
         // A 1-byte padding record passes this check and is returned; CL_GAME_TL parsing then hits
         // end of data on readInt, so loadGame returns false.
         if (store != null && store.getNumRecords() >= slot) {
            byte[] data = store.getRecord(slot);
            store.closeRecordStore();
            return data;
         } else {
            store.closeRecordStore();
            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
