import javax.microedition.rms.RecordStore;

/**
 * Keeps the high score in the phone's record store, so that it outlives the MIDlet. The score is
 * the one record of the store, written as decimal text.
 */
public class ScoreStore {
    public int highScore = 0;
    private RecordStore recordStore = null;

    /**
     * Opens the record store of that name, creating it where it is missing, and answers whether
     * it is open.
     */
    public boolean openStore(String name) {
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.recordStore != null;
    }

    /**
     * Loads highScore from the score record, or adds that record to a new store.
     */
    public void loadHighScore() {
        try {
            if (this.recordStore.getNumRecords() == 0) {
                this.save();
            } else {
                // The first record added to a store always has id 1.
                this.highScore = Integer.parseInt(new String(this.recordStore.getRecord(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes highScore into the score record, adding it where the store has none yet.
     */
    public void save() {
        try {
            byte[] data = String.valueOf(this.highScore).getBytes();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
