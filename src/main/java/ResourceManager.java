/*
 * Central static store for the game's constant byte and short tables, its localized strings, a
 * shared Random and its saved settings. Text lookups go through getText or getTexts, which call
 * loadLanguage whenever language differs from loadedLanguage or no texts are loaded, so a language
 * change takes effect on the next lookup. loadImage pulls one entry out of a "PKG0" package
 * resource with readPackageEntry and decodes it. loadSettings and saveSettings keep settingEnabled
 * and language as a two-byte record in the "setup" record store through accessRecord.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceManager {
   public static byte ANIM_3 = 3;
   public static byte ANIM_48 = 48;
   public static byte[] FRAME_OFFSETS;
   public static byte ANIM_49 = 49;
   public static byte ANIM_0 = 0;
   public static byte ANIM_1 = 1;
   /**
    * Each entry is a list of byte sequences; most hold one single-value sequence followed by an
    * empty one.
    */
   public static byte[][][] ANIMATIONS;
   public static byte ANIM_1_B = 1;
   public static byte ANIM_53 = 53;
   public static byte ANIM_9 = 9;
   public static byte ANIM_36 = 36;
   public static byte[][] INDEX_PAIRS;
   public static byte ANIM_0_B = 0;
   public static byte ANIM_34 = 34;
   public static byte ANIM_30 = 30;
   public static byte ANIM_42 = 42;
   public static byte ANIM_28 = 28;
   public static byte ANIM_1_C = 1;
   public static byte ANIM_6 = 6;
   public static byte ANIM_7 = 7;
   public static byte ANIM_8 = 8;
   public static byte ANIM_55 = 55;
   public static byte ANIM_31 = 31;
   public static byte ANIM_43 = 43;
   public static byte ANIM_27 = 27;
   public static byte ANIM_2 = 2;
   public static byte ANIM_2_B = 2;
   public static byte ANIM_46 = 46;
   public static byte ANIM_56 = 56;
   public static byte ANIM_57 = 57;
   public static byte ANIM_2_C = 2;
   public static byte ANIM_20 = 20;
   public static byte ANIM_21 = 21;
   public static byte ANIM_26 = 26;
   public static byte ANIM_22 = 22;
   public static byte ANIM_45 = 45;
   public static byte ANIM_24 = 24;
   public static byte ANIM_23 = 23;
   public static byte ANIM_35 = 35;
   public static byte ANIM_1_D = 1;
   public static byte ANIM_47 = 47;
   public static byte ANIM_54 = 54;
   public static byte ANIM_2_D = 2;
   public static byte ANIM_10 = 10;
   public static byte ANIM_37 = 37;
   public static byte ANIM_41 = 41;
   public static byte ANIM_51 = 51;
   public static byte ANIM_14 = 14;
   public static byte ANIM_0_C = 0;
   public static byte ANIM_3_B = 3;
   public static byte ANIM_1_E = 1;
   public static byte ANIM_5 = 5;
   public static byte ANIM_2_E = 2;
   public static byte ANIM_4 = 4;
   public static byte ANIM_32 = 32;
   public static byte ANIM_3_C = 3;
   public static byte ANIM_0_D = 0;
   public static byte ANIM_0_E = 0;
   public static byte ANIM_0_F = 0;
   public static byte[][] SLOT_POSITIONS;
   public static byte ANIM_15 = 15;
   public static byte ANIM_63 = 63;
   public static byte ANIM_68 = 68;
   public static byte ANIM_58 = 58;
   public static byte ANIM_16 = 16;
   public static byte ANIM_64 = 64;
   public static byte ANIM_69 = 69;
   public static byte ANIM_59 = 59;
   public static byte ANIM_25 = 25;
   public static byte ANIM_74 = 74;
   public static byte ANIM_75 = 75;
   public static byte ANIM_73 = 73;
   public static byte ANIM_17 = 17;
   public static byte ANIM_66 = 66;
   public static byte ANIM_70 = 70;
   public static byte ANIM_60 = 60;
   public static byte ANIM_19 = 19;
   public static byte ANIM_67 = 67;
   public static byte ANIM_72 = 72;
   public static byte ANIM_62 = 62;
   public static byte ANIM_18 = 18;
   public static byte ANIM_65 = 65;
   public static byte ANIM_71 = 71;
   public static byte ANIM_61 = 61;
   public static byte[][][][] LAYOUTS;
   public static byte ANIM_33 = 33;
   public static byte ANIM_3_D = 3;
   public static byte ANIM_52 = 52;
   public static byte ANIM_11 = 11;
   public static byte ANIM_38 = 38;
   public static byte[][][] POINT_GROUPS;
   public static byte ANIM_1_F = 1;
   public static String[] MUSIC_FILES = new String[]{"0.mid", "1.mid"};
   public static short[] IDS_FROM_12;
   public static short[] IDS_FROM_8;
   public static short[] IDS_FROM_19;
   public static short[] IDS_FROM_0;
   public static short[] IDS_17_AND_28;
   public static byte[] PARAMETERS;
   public static short ID_5 = 5;
   public static short ID_17 = 17;
   public static short ID_26 = 26;
   public static short ID_27 = 27;
   public static short ID_7 = 7;
   public static short ID_4 = 4;
   public static short ID_25 = 25;
   public static short ID_16 = 16;
   public static short ID_3 = 3;
   public static short ID_18 = 18;
   public static byte ANIM_44 = 44;
   public static byte ANIM_29 = 29;
   public static byte ANIM_4_B = 4;
   public static byte ANIM_50 = 50;
   public static byte ANIM_5_B = 5;
   public static byte ANIM_13 = 13;
   public static byte ANIM_40 = 40;
   public static byte ANIM_4_C = 4;
   public static byte ANIM_12 = 12;
   public static byte ANIM_39 = 39;
   /**
    * Saved as byte 0 of the setup record, 1 for true and 0 for false; loading treats any nonzero
    * byte as true.
    */
   public static boolean settingEnabled;
   public static byte[] TYPE_VALUES;
   /**
    * Index of the language whose strings are in texts; getText and getTexts reload whenever it
    * differs from language.
    */
   public static byte loadedLanguage;
   /**
    * Chooses the .lng resource in loadLanguage, with cases 0 to 5; saved as byte 1 of the setup
    * record.
    */
   public static byte language;
   public byte[][][][] tables = new byte[0][][][];
   public static byte ANIM_0_G = 0;
   public static String SETTINGS_STORE = "setup";
   public static Random random;
   public static String[] texts;
   public static byte[][] savedTypes = null;
   /** Set by Game once its resources are loaded; progress is saved only after that. */
   public static boolean ready = false;
   /** The ball's variant kept while type 33 runs. */
   public static byte savedVariant = 0;

   static {
      SLOT_POSITIONS = new byte[][]{{44, 44}, {62, 48}, {76, 44}, {94, 48}, {108, 38}, {44, 64}, {62, 68}, {76, 64}, {94, 68}, {108, 64}, {44, 84}, {62, 88}, {76, 84}, {94, 88}, {108, 84}, {44, 104}, {62, 108}, {76, 104}, {94, 108}, {108, 104}};
      ANIMATIONS = new byte[][][]{{{0, 0, 1, 1}, {2, 3, 3, 3}, {4, 5, 5, 5}, {6, 7, 7, 7}, {8, 9, 9, 9}, {14, 15, 15, 15}, {16, 17, 18}, {10, 11, 12, 13}, {19, 20, 21}, {22, 22, 23}, {24, 24, 25}}, {{0}, new byte[0]}, {{1}, new byte[0]}, {{2}, new byte[0]}, {{3}, new byte[0]}, {{4}, new byte[0]}, {{6}, new byte[0]}, {{7}, new byte[0]}, {{8}, new byte[0]}, {{58}, new byte[0]}, {{57}, new byte[0]}, {{18}, new byte[0]}, {{17}, new byte[0]}, {{38}, new byte[0]}, {{5}, new byte[0]}, {{45}, new byte[0]}, {{46}, new byte[0]}, {{47}, new byte[0]}, {{48}, new byte[0]}, {{49}, new byte[0]}, {{51}, new byte[0]}, {{52}, new byte[0]}, {{53}, new byte[0]}, {{54}, new byte[0]}, {{55}, new byte[0]}, {{50}, new byte[0]}, {{56}, new byte[0]}, {{24}, {25}}, {{39}, {39, 39, 39, 39, 59, 59, 59, 59}, {39}}, {{26}, {27}, {28}, {29}, {30}}, {{32}, {33, 34}, {19}}, {{35}, {36, 36, 36, 36, 36, 36, 36, 36, 37, 37, 37, 37}, {37}}, {{14}, new byte[0]}, {{8}, new byte[0]}, {{13}, new byte[0]}, {{9}, new byte[0]}, {{40}, new byte[0]}, {{41}, new byte[0]}, {{42}, new byte[0]}, {{43}, new byte[0]}, {{44}, new byte[0]}, {{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7}, new byte[0]}, {{31}, new byte[0]}, {{20}, new byte[0]}, {{21}, new byte[0]}, {{22}, new byte[0]}, {{23}, new byte[0]}, {{1}, new byte[0]}, {{5}, new byte[0]}, {{10}, new byte[0]}, {{0}, new byte[0]}, {{12}, new byte[0]}, {{2}, new byte[0]}, {{3}, new byte[0]}, {{4}, new byte[0]}, {{11}, new byte[0]}, {{15}, new byte[0]}, {{16}, new byte[0]}, {{45}, new byte[0]}, {{46}, new byte[0]}, {{47}, new byte[0]}, {{48}, new byte[0]}, {{49}, new byte[0]}, {{45}, new byte[0]}, {{46}, new byte[0]}, {{47}, new byte[0]}, {{48}, new byte[0]}, {{49}, new byte[0]}, {{45}, new byte[0]}, {{46}, new byte[0]}, {{47}, new byte[0]}, {{48}, new byte[0]}, {{49}, new byte[0]}, {{50}, new byte[0]}, {{50}, new byte[0]}, {{50}, new byte[0]}};
      TYPE_VALUES = new byte[]{0, 0, 1, 2, 3, 4, 1, 2, 3, 5, 5, 5, 5, 5, 0, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 2, 5, 10, 15, 20, 50, 60, 100, 100, 10, 10, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 0, 0};
      INDEX_PAIRS = new byte[][]{{2, 3}, {1, 2}, {0, 1}, {0, 2}};
      LAYOUTS = new byte[][][][]{{new byte[0][], {new byte[0], {3, 6}, {2, 6}, {2, 4}, {4, 6}, {4, 4}}, {new byte[0], {3, 4}, {4, 5}, {6, 4}, {4, 4}, {4, 4}}, {new byte[0], {3, 6}, {4, 4}, {4, 4}, {4, 4}, {4, 4}}, {new byte[0], {3, 6}, {4, 6}, {2, 6}, {4, 8}, {4, 4}}}, {new byte[0][], new byte[0][], new byte[0][], new byte[0][], new byte[0][], {new byte[0], {4, 4}, {4, 4}, {4, 4}, {4, 6}, {4, 8}, {4, 7}, {4, 7}, {4, 7}, {4, 7}, {2, 7}, {4, 4}, {4, 7}, {4, 7}, {4, 4}, {4, 7}}}};
      POINT_GROUPS = new byte[][][]{{{81, 85}, {101, 102}, {92, 121}, {70, 121}, {61, 102}}, {{93, 91}, {99, 112}, {81, 125}, {63, 113}, {69, 91}}};
      FRAME_OFFSETS = new byte[]{0, 4, 8, 12, 16};
      IDS_FROM_0 = new short[]{0, 1, 2, 3, 4, 11, 5, 6};
      PARAMETERS = new byte[]{1, 4, 3, 36, 6};
      IDS_FROM_8 = new short[]{8, 9, 10, 11};
      IDS_FROM_12 = new short[]{12, 13, 14, 15};
      IDS_17_AND_28 = new short[]{17, 28};
      settingEnabled = true;
      IDS_FROM_19 = new short[]{19, 20, 21, 22, 23, 24};
      language = 0;
      loadedLanguage = 0;
      texts = null;
      random = new Random();
   }

   // Non-negative random value (sign bit cleared).
   public static int randomNonNegativeInt() {
      // Shifting left drops the sign bit and the unsigned shift right brings in a zero, so the
      // result lies in 0 to Integer.MAX_VALUE: -1 becomes 0x7FFFFFFF and Integer.MIN_VALUE becomes
      // 0.
      return random.nextInt() << 1 >>> 1;
   }

   /**
    * If loading fails while texts is still null, the lookup throws a NullPointerException. If it
    * fails after an earlier load, the earlier strings stay in texts, and because loadLanguage
    * still updates loadedLanguage, no reload is tried again.
    */
   public static String getText(int index) {
      if (language != loadedLanguage || texts == null) {
         loadLanguage();
      }

      return texts[index];
   }

   public static String[] getTexts(byte[] indices) {
      if (language != loadedLanguage || texts == null) {
         loadLanguage();
      }

      // The language is loaded before this check, so a null argument still triggers a load.
      // Indices are signed bytes, so only strings 0 to 127 can be reached; a byte above 127 reads
      // as negative and throws.
      if (indices == null) {
         return null;
      } else {
         String[] result = new String[indices.length];

         for(int index = 0; index < indices.length; ++index) {
            result[index] = texts[indices[index]];
         }

         return result;
      }
   }

   public static Image loadImage(String name, String packageName) {
      Image image = null;

      try {
         // The path becomes "/" + packageName + ".pkg", so packageName "ui" reads "/ui.pkg". A
         // missing package or entry makes readPackageEntry return null; the NullPointerException
         // on data.length is caught, and the method returns null instead of throwing.
         byte[] data = readPackageEntry(new StringBuffer().append("/").append(packageName).append(".pkg").toString(), name);
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   public static void loadSettings() {
      try {
         // A missing or empty store yields null and keeps the values from the static initializer.
         // A one-byte record sets settingEnabled and then throws, keeping the old language.
         byte[] data = accessRecord(true, null, "setup");
         if (data == null) {
            return;
         }

         settingEnabled = data[0] != 0;
         language = data[1];
      } catch (Exception e) {
      }

   }

   // A "PKG0" package holds a header of (name, size) pairs followed by the entries' data in the same order.
   public static byte[] readPackageEntry(String path, String name) {
      byte[] data = null;
      int size = -1;
      DataInputStream stream = null;

      try {
         // The leading slash makes the path absolute from the classpath root. A missing resource
         // gives a null stream whose first read throws, ending in a null return.
         InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
         stream = new DataInputStream(resourceAsStream);
         if (0 != stream.readUTF().compareTo("PKG0")) {
            return null;
         }

         // After the header loop the stream sits at the first byte of entry data. For entries a
         // (10 bytes), b (20) and c (5), asking for c gives size 5 and offset 30, so 30 bytes are
         // skipped and 5 read. With duplicate names, the offset stops at the first match while
         // size takes the last match's value.
         int entryCount = stream.readInt();
         int offset = 0;

         for(int index = 0; index < entryCount; ++index) {
            String entryName = stream.readUTF();
            int entrySize = stream.readInt();
            if (name.compareTo(entryName) == 0) {
               size = entrySize;
            }

            // sizes of the entries before the wanted one give its offset
            if (size == -1) {
               offset += entrySize;
            }
         }

         if (size == -1) {
            return null;
         }

         // If readFully hits the end of the stream early, the exception is caught and this partly
         // filled array is what the final return gives back.
         data = new byte[size];
         stream.skip((long)offset);
         stream.readFully(data);
         stream.close();
         return data;
      } catch (Exception e) {
      } finally {
         // The early returns and a failed read close the stream here too.
         try {
            stream.close();
         } catch (Exception closeError) {
         }
      }

      return data;
   }

   public static void loadLanguage() {
      DataInputStream stream = null;
      try {
         String code = "";
         // Each case maps a language index to a two-letter code that names the resource; language
         // 1 loads "/en.lng".
         switch(language) {
         case 0:
            code = "cn";
            break;
         case 1:
            code = "en";
            break;
         case 2:
            code = "fr";
            break;
         case 3:
            code = "de";
            break;
         case 4:
            code = "it";
            break;
         case 5:
            code = "es";
            break;
         default:
            break;
         }

         InputStream resourceAsStream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(code).append(".lng").toString());
         stream = new DataInputStream(resourceAsStream);
         // The resource is a big-endian short count followed by that many strings in the
         // DataOutputStream.writeUTF format.
         short count = stream.readShort();
         texts = new String[count];

         for(int index = 0; index < count; ++index) {
            texts[index] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         // A failed read closes the stream here.
         try {
            stream.close();
         } catch (Exception closeError) {
         }
      }

      // Set even when loading failed, so lookups retry a failing language only while texts is
      // null.
      loadedLanguage = language;
   }

   /**
    * When reading, value is only the fallback, because accessRecord ignores data on a read:
    * accessRecordByte(true, 3, s) on a new store yields 3. When writing, the store is rewritten to
    * the single byte and value is returned cast to byte, so 300 comes back as 44.
    */
   public static byte accessRecordByte(boolean read, int value, String storeName) {
      byte[] data = accessRecord(read, new byte[]{(byte)value}, storeName);
      if (data != null && data.length > 0) {
         return data[0];
      }
      return (byte)value;
   }

   // Reads record 1 when read is true, otherwise replaces the store's content with data.
   public static byte[] accessRecord(boolean read, byte[] data, String storeName) {
      byte[] result = null;
      if (data == null && !read) {
         return null;
      } else {
         // Deleting first leaves the reopened store empty, so a write normally takes the addRecord
         // branch and the store ends up holding only this record. On a fresh store that record
         // gets ID 1, the ID a read fetches; setRecord is reached only if the delete failed.
         if (!read) {
            try {
               RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
         }

         try {
            // Opening with create set to true leaves an empty store behind even on a read, and
            // that read returns null.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
               if (!read) {
                  store.addRecord(data, 0, data.length);
               }
            } else if (read) {
               result = store.getRecord(1);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
         }

         return result;
      }
   }

   public static void saveSettings() {
      try {
         // Byte 0 holds settingEnabled as 1 or 0 and byte 1 holds language, the layout
         // loadSettings reads back.
         byte[] data = new byte[2];
         data[0] = (byte)(settingEnabled ? 1 : 0);
         data[1] = language;
         accessRecord(false, data, "setup");
      } catch (Exception e) {
      }

   }
}
