/*
 * Checks FavoriteModel and HistoryModel on the one database file named by Model.DATABASE_NAME. The
 * tests cover the columns and order of favorite rows, the lookups that see only spot rows, a place
 * saved through the near-spot request, and that either model can create the file first without
 * losing the other's table or rows. Each test launches MainActivity for its context and server.
 */
package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** FavoriteModel and HistoryModel on the one sqllite4.db file. */
public class ModelTest extends AppTest {

    @Test
    public void favoriteModel_spotRowsAndPlaceRows() throws Exception {
        MainActivity main = launch();
        FavoriteModel favorites = new FavoriteModel(main);
        // Saves a spot row with spot id 3 and zoom 0.
        favorites.insertSpot("渋谷区役所 授乳室", 3, 35.6637, 139.6977, 0f);
        // insertFromHistory returns the new row's ID, which is checked against the list below.
        long place = favorites.insertFromHistory("渋谷駅", 35.658, 139.7016, 16);

        ArrayList<HashMap<String, Object>> rows = favorites.list();
        // newest first; a place row has no spot (0) and the zoom it was given
        assertEquals(place, rows.get(0).get("ID"));
        assertEquals(0L, rows.get(0).get("spot_id"));
        assertEquals(16.0, rows.get(0).get("zoom"));
        assertEquals(0, rows.get(0).get("is_sent"));
        assertEquals(3L, rows.get(1).get("spot_id"));
        // The second row is the spot saved first, because the list is newest first.
        long spotRow = (Long) rows.get(1).get("ID");

        // spot queries see only spot rows; 0 means none
        assertTrue(favorites.isExistSpot(3));
        // A place row has spot_id 0, yet isExistSpot(0) is false, because the spot queries look
        // only at spot rows.
        assertFalse(favorites.isExistSpot(0));
        assertEquals(spotRow, favorites.getId(3));
        assertEquals(0, favorites.getId(4));
        // isExist looks up a row by its ID, whether it holds a spot or a place.
        assertTrue(favorites.isExist((int) place));
        assertFalse(favorites.isExist(0));

        // Deleting by the row ID from getId removes the spot and leaves the place row.
        favorites.delete(favorites.getId(3));
        assertFalse(favorites.isExistSpot(3));
        assertEquals(1, favorites.list().size());
    }

    @Test
    public void favoriteModel_placeWithoutNearSpotKeepsTheCleanedAddress() throws Exception {
        MainActivity main = launch();
        FavoriteModel favorites = new FavoriteModel(main);
        // no spot within 500 m of this point: near_spot.json answers 404
        favorites.insert("日本、〒100-0005 東京都千代田区丸の内1丁目9-1", 35.681236, 139.767125, 15f);
        waitFor(() -> favorites.list().size() == 1);
        HashMap<String, Object> row = favorites.list().get(0);
        assertEquals("東京都千代田区丸の内1丁目9-1", row.get("title"));
        assertEquals(0L, row.get("spot_id"));
        assertEquals(35.681236, (Double) row.get("lat"), 0);
        assertEquals(15.0, (Double) row.get("zoom"), 0);
        // The toast shows favorite_message with the shortened address.
        assertEquals(main.getString(R.string.favorite_message, "東京都千代田区丸の内1丁目9-1"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyModel_rowsOnTheSharedFileWhicheverModelOpensFirst() throws Exception {
        MainActivity main = launch();
        // HistoryModel first on a new file: both tables exist
        main.deleteDatabase(Model.DATABASE_NAME);
        HistoryModel history = new HistoryModel(main);
        history.insert("渋谷駅", null, null, 0, 35.658, 139.7016);
        assertEquals(1, history.list().size());
        FavoriteModel favorites = new FavoriteModel(main);
        // The favorites table exists on the file HistoryModel created, and it is empty.
        assertEquals(0, favorites.list().size());
        // Both models are closed before the file is deleted again.
        favorites.close();
        history.close();

        // FavoriteModel first: its rows stay, and the history table is made beside them
        main.deleteDatabase(Model.DATABASE_NAME);
        favorites = new FavoriteModel(main);
        favorites.insertSpot("渋谷区役所 授乳室", 3, 35.6637, 139.6977, 0f);
        history = new HistoryModel(main);
        history.insert("渋谷駅", null, null, 0, 35.658, 139.7016);
        assertEquals(1, history.list().size());
        // A new FavoriteModel still finds spot 3, so opening HistoryModel kept the rows that were
        // already in the file.
        assertTrue(new FavoriteModel(main).isExistSpot(3));
    }
}
