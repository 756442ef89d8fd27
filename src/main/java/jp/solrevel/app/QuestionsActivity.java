/*
 * Shows one survey question per screen and chains the screens together. Each answer tap starts a
 * new instance for the next page, passing the whole question list, the next page index and the
 * replies so far. After the last page it starts QuestionsThanksActivity instead. When that returns
 * RESULT_OK, each screen in the chain sets RESULT_OK and finishes, so the whole stack unwinds.
 */
package jp.solrevel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class QuestionsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Cloneable {
    private static final int REQUEST_END_POINT = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    AppController app;
    ListView list;
    /**
     * Zero-based index into questions for the question this screen shows.
     */
    int page = 0;
    int spot_id = 0;
    ArrayList<Question> questions = new ArrayList<Question>();
    boolean isSelected = false;
    /**
     * Holds the chosen answer position at each page index. It is null on the first page, so
     * onItemClick creates it.
     */
    ArrayList<Integer> replies;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        app = (AppController)getApplication();
        mTracker = app.getDefaultTracker();

        Intent intent = getIntent();
        spot_id = intent.getIntExtra("spot_id", 0);
        questions = (ArrayList<Question>)intent.getSerializableExtra("questions");
        page = intent.getIntExtra("page", 0);
        replies = intent.getIntegerArrayListExtra("replies");

        Log.d("debug", "spot_id = " + spot_id);

        TextView questionLabel = (TextView) findViewById(R.id.questionLabel);
        // The "questions" extra must be present and page must be a valid index into it.
        questionLabel.setText(questions.get(page).question);

        list = (ListView) findViewById(R.id.listView);
        CustomArrayAdapter adapter = new CustomArrayAdapter(getApplicationContext(), questions.get(page).answers);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        mFirebaseAnalytics.logEvent("アンケート画面 " + String.valueOf(page + 1), null);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared each time the screen comes back into view, so a user who returns from the next
        // page can answer again.
        isSelected = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Ignores further taps once an answer is picked, so a second tap cannot start a second
        // next screen.
        if(isSelected){
            return;
        }
        isSelected = true;

        if(replies == null){
            replies = new ArrayList<Integer>();
        }
        // Replaces an earlier answer when the user comes back to this page. For example, page 1
        // with replies [2, 0]: 2 <= 2, so index 1 is removed and the new position is inserted
        // there. On a first visit to page 0 with an empty list, 1 <= 0 is false, and the position
        // is simply added.
        if(page + 1 <= replies.size()){
            replies.remove(page);
        }
        replies.add(page, position);
        Log.d("debug2", "page = " + page);
        Log.d("debug2", "replies.size = " + replies.size());

        Intent intent;
        // For example, with 3 questions the screen for page 2 goes to the thanks screen, and pages
        // 0 and 1 open the next question.
        if(page + 1 == questions.size()){
            intent = new Intent(getApplication(), QuestionsThanksActivity.class);
        }else {
            //移動
            intent = new Intent(getApplication(), QuestionsActivity.class);
            intent.putExtra("page", page + 1);
        }
        intent.putExtra("spot_id", spot_id);
        intent.putExtra("questions", questions);
        intent.putExtra("replies", replies);

        startActivityForResult(intent, REQUEST_END_POINT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the completion result back up the chain, so every question screen closes once the
        // thanks screen reports success.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_END_POINT) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    // カスタムViewAdapterクラス
    private class CustomArrayAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        ArrayList<String> answers;
        // Constructor
        public CustomArrayAdapter(Context context, ArrayList<String> answers) {
            super(context, R.layout.answer_table_cell, answers);
            this.answers = answers;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.answer_table_cell, parent, false);
            }
            TextView answerLabel = (TextView) view.findViewById(R.id.answerLabel);
            answerLabel.setText(answers.get(position));

            return view;
        }
    }
}
