/*
 * Keeps one 158-byte save record in the MIDP record store "gfrec" and moves it between that store
 * and the shared data array. When the store is empty, a record is added from data after
 * GameState.saveGame runs. Otherwise record 1 is either read into data or overwritten from it,
 * depending on load.
 */
package game;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{

    private static RecordStore store;
    public static byte[] data;

    public static void syncSave(boolean load)
    {
        try
        {
            store = RecordStore.openRecordStore("gfrec", true);
            if (store.getNumRecords() <= 0)
            {
                if (GameState.firstRun)
                {
                    data = new byte[158];
                    GameState.reset();
                    GameState.saveGame();
                    store.addRecord(data, 0, 158);
                } else
                {
                    GameState.saveGame();
                    store.addRecord(data, 0, 158);
                }
            } else
            {
                GameState.firstRun = false;
                if (load)
                {
                    data = store.getRecord(1);
                } else
                {
                    store.setRecord(1, data, 0, 158);
                }
            }
            store.closeRecordStore();
            return;
        }

        catch (Throwable throwable)
        {
        }
        // This point is reached only when a record store call throws, and a failed load falls back
        // to GameState.reset.
        if (load)
        {
            GameState.reset();
        }
    }



}
