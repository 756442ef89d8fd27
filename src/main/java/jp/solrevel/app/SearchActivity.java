/*
 * Runs a place search screen whose list shows stored history while the box is blank and Places
 * autocomplete predictions once text is typed. onCreate needs the app's main activity, because the
 * Places client is borrowed from it, and otherwise closes at once. Every edit calls search, and
 * one call with "" fills the first list. search stores rows as maps in SearchTable.words and then
 * calls build with 0 for history or 1 for predictions, always passing on the intent's mode.
 * Prediction answers for text that has since changed are dropped.
 */
package jp.solrevel.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 検索画面 (SearchTable)。mode 1 はメイン画面から、それ以外は選んだ場所を呼び出し元に返す
 */
public class SearchActivity extends AppCompatActivity {

    AppController app;
    SearchTable searchTable;
    EditText searchText;
    /**
     * Read from the "mode" extra, 0 when absent, and handed unchanged to every build call.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        app = (AppController) getApplication();
        // The Places client below is taken from this activity, so without it the screen closes
        // before any view is touched.
        if (app.mainActivity == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mode = getIntent().getIntExtra("mode", 0);
        searchTable = (SearchTable) findViewById(R.id.searchTable);
        searchTable.placesClient = app.mainActivity.placesClient;
        searchText = (EditText) findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, deletions too, so clearing the box brings the history
                // back.
                search(s.toString());
            }
        });
        // The text watcher only fires on later edits, so this call fills the list when the screen
        // opens.
        search("");
    }

    // 空なら履歴、文字があれば候補 (Places)
    private void search(final String query) {
        // Whitespace alone counts as empty, so "  " shows history rather than querying Places.
        if (query.trim().isEmpty()) {
            searchTable.words = new HistoryModel(this).list();
            searchTable.build(0, mode);
            return;
        }
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder().setQuery(query).build();
        // The answer arrives later on a listener. With "ヒカ" then "ヒカリ" typed, a late answer for
        // "ヒカ" no longer equals the box text and is ignored, so it can't overwrite the newer rows.
        searchTable.placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
            // 古い入力の結果は使わない
            if (!query.equals(searchText.getText().toString())) {
                return;
            }
            ArrayList<HashMap<String, String>> words = new ArrayList<>();
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                HashMap<String, String> word = new HashMap<>();
                word.put("placeID", prediction.getPlaceId());
                // A null style gives the text without highlight spans, and toString keeps only the
                // plain characters for the map.
                word.put("primaryText", prediction.getPrimaryText(null).toString());
                word.put("secondaryText", prediction.getSecondaryText(null).toString());
                words.add(word);
            }
            searchTable.words = words;
            searchTable.build(1, mode);
        }).addOnFailureListener((exception) -> {
            // A failed lookup is only logged, so the table keeps whatever rows it showed before.
            Log.d("debug", "findAutocompletePredictions failed: " + exception.getMessage());
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen without setting a result for the caller.
        finish();
        return true;
    }
}
