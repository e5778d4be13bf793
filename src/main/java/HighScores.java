/*
 * Keeps a ranked table of scores and names in a device record store. The constructor opens the
 * store, creating it if absent, and reads the saved record if there is one; otherwise it starts
 * with five zero scores. insertScore ranks a new score into the arrays and then calls save, which
 * writes them back in the same layout the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores {
    /** A reference to the current RecordStore. */
    public RecordStore rs;

    /** The stored high scores. */
    public int[] scores;

    /** The name associated with each score. */
    public String[] names;

    /** Where the last score was inserted. */
    public int insertIndex;

    /** The max number of scores. */
    public static int maxEntries = 5;

    /** The name of the record store. */
    public String storeName = "Angel_High";

    /** The record id of the high scores. */
    public int recordId = 1;

    /** Init the recordstore if it doesn't exist and load the high scores. */
    public HighScores() {
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() != 0) {
                byte[] record = rs.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // The record layout is the entry count, then insertIndex, then one int score and
                // one UTF name per entry, matching the write order in save.
                scores = new int[dis.readInt()];
                names = new String[scores.length];
                insertIndex = dis.readInt();
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = dis.readInt();
                    names[i] = dis.readUTF();
                }
                dis.close();
                bais.close();
                return;
            }
            scores = new int[] {0, 0, 0, 0, 0};
            names = new String[] {"aaaaa", "aaaaa", "aaaaa", "aaaaa", "aaaaa"};
            // An insertIndex of -1 means no score has been inserted yet.
            insertIndex = -1;
        } catch (RecordStoreException rse) {
        } catch (IOException ioe) {
        }
    }

    /** Close the record store. */
    public void closeStore() {
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {}
    }

    /** Save the high scores to the record store. */
    public void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(scores.length);
            dos.writeInt(insertIndex);
            for (int i = 0; i < scores.length; i++) {
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();

            // The first save adds the record; record store ids start at 1, so this matches
            // recordId, and later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
                return;
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException rse) {
        } catch (IOException ioe) {
        }
    }

    /** Insert a high score into the list. */
    public void insertScore(int newScr, String newName) {
        // Each time the carried score beats an entry, the two swap and the displaced entry is
        // carried onward, shifting lower entries down one place. For example, inserting 35 into
        // 50,40,30,20,10 gives 50,40,35,30,20 with insertIndex 2, and the 10 drops off. Ties place
        // the new score after the existing one.
        boolean unassignedIndex = true;
        for (int i = 0; i < scores.length; i++) {
            if (newScr > scores[i]) {
                if (unassignedIndex) {
                    insertIndex = i;
                    unassignedIndex = false;
                }
                int temp = newScr;
                newScr = scores[i];
                scores[i] = temp;
                String temp2 = newName;
                newName = names[i];
                names[i] = temp2;
            }
        }
        // With fewer than five entries, the carried score is appended instead of being dropped.
        if (scores.length < 5) {
            if (unassignedIndex) {
                insertIndex = scores.length;
            }
            int[] newScr2 = new int[scores.length + 1];
            System.arraycopy(scores, 0, newScr2, 0, scores.length);
            newScr2[scores.length] = newScr;
            scores = newScr2;
            String[] newName2 = new String[names.length + 1];
            System.arraycopy(names, 0, newName2, 0, names.length);
            newName2[names.length] = newName;
            names = newName2;
        } else if (unassignedIndex) {
            // An insertIndex of 6 marks a score that did not make the list.
            insertIndex = 6;
        }
        save();
    }
}
