import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The hall of fame's record store. highScores[0] is the highest score known, highScores[1] the
 * player's best; both are kept in the MIDlet's record store between runs. table holds the last
 * answer of the score server: a status row, a (highest, your best) row, then rowCount rows of
 * (name, score).
 */
public class ScoreStore {
    public String[][] table;
    public int lastScore;
    public int rowCount = 5;
    public int[] highScores = new int[2];
    public String username;
    private final String storeName;

    public ScoreStore(String gid, String uid) {
        username = uid;
        storeName = "scores" + gid;
        table = new String[2 + rowCount][2];
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                highScores[0] = in.readInt();
                highScores[1] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("scores: " + e);
        }
    }

    /**
     * Keeps table, raises the player's best to score and the highest to the best of score and the
     * server's highest (table[1][0] when it is a number), then writes both to the record store.
     */
    public void save(int score, String[][] table) {
        this.table = table;
        if (score > highScores[1]) {
            highScores[1] = score;
        }
        int highest = score;
        try {
            highest = Math.max(score, Integer.parseInt(table[1][0]));
        } catch (Exception e) {
        }
        if (highest > highScores[0]) {
            highScores[0] = highest;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highScores[0]);
            out.writeInt(highScores[1]);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("scores: " + e);
        }
    }
}
