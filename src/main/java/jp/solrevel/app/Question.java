/*
 * Holds one survey question and its answer strings, read from the "Question" and "Answers" keys of
 * a JSON object. It is Serializable so a list of them can pass between QuestionsActivity screens
 * as an intent extra.
 */
package jp.solrevel.app;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {
    String question;
    ArrayList<String> answers;

    public Question(JSONObject json){
        answers = new ArrayList<String>();
        // On a parse error the answers read so far stay in the list, and question stays null if
        // "Question" itself was missing.
        try {
            question = json.getString("Question");
            for(int i = 0; i < json.getJSONArray("Answers").length(); i++){
                answers.add(i, json.getJSONArray("Answers").getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("debug", "Question JSONException!!");
        }
    }
}
