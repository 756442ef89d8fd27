/*
 * Exercises rating a spot, commenting on it, editing and deleting comments, one-tap comments, and
 * the questionnaire, under a Japanese locale so screen text and stored bodies match Japanese
 * resources. Navigation goes through static helpers shared with `SpotDetailTest`. Effects are read
 * straight from the stub server's store, filtered to the signed-in user. Many steps capture the
 * page's current `json` before an action and then wait for a different object, which is how a
 * finished reload is detected.
 */
package jp.solrevel.app;

import static jp.solrevel.app.SpotDetailTest.back;
import static jp.solrevel.app.SpotDetailTest.dialog;
import static jp.solrevel.app.SpotDetailTest.later;
import static jp.solrevel.app.SpotDetailTest.link;
import static jp.solrevel.app.SpotDetailTest.next;
import static jp.solrevel.app.SpotDetailTest.ok;
import static jp.solrevel.app.SpotDetailTest.openSpot;
import static jp.solrevel.app.SpotDetailTest.pageLoaded;
import static jp.solrevel.app.SpotDetailTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Rating, comments, the empty comment and the questionnaire (device language Japanese). */
@Config(qualifiers = "ja")
public class RatingCommentTest extends AppTest {

    private Store.User me() {
        // The signed-in user's record, keyed by `uid()`.
        return server.store.users.get(uid());
    }

    private List<Store.Comment> mine() {
        List<Store.Comment> l = new ArrayList<>();
        // The store's monitor is held while iterating, so the comment map is not read while code
        // that locks the same object is changing it.
        synchronized (server.store) {
            for (Store.Comment c : server.store.comments.values()) {
                if (c.userId == me().id) l.add(c);
            }
        }
        return l;
    }

    /** Waits until the spot has been loaded again after `before`. */
    private static void reloaded(SpotDetailActivity d, JSONObject before) {
        // A reload is seen by identity: the page must hold a different `json` object than `before`
        // and have its map, so `before` has to be captured before the action that triggers the
        // reload.
        waitFor(() -> d.json != before && d.mMap != null);
    }

    /** A first comment on the spot, then back on its page: the questionnaire's first question. */
    private QuestionsActivity firstQuestion(SpotDetailActivity d) {
        // Only a spot's first comment from the user leads to the questionnaire, once the page is
        // back in front.
        CommentActivity c = comment(d, "エレベーターの近くで便利でした");
        c.finish();
        back(c, d);
        // The questionnaire is started after a delay, so 600 ms of looper time is allowed first.
        later(600);
        return next(d, QuestionsActivity.class);
    }

    /** Opens the comments from the bottom bar and posts one; the comment screen stays open. */
    private CommentActivity comment(SpotDetailActivity d, String body) {
        d.findViewById(R.id.toolbarCommentBox).performClick();
        CommentActivity c = next(d, CommentActivity.class);
        // The count is taken before sending, so the wait below needs exactly one new comment; an
        // edit would not raise it.
        int before = mine().size();
        c.editText.setText(body);
        c.sendButton.performClick();
        // `isChanged` on the screen and the store's count must both move before the helper
        // returns.
        waitFor(() -> c.isChanged && mine().size() == before + 1);
        return c;
    }

    @Test
    public void rateBadAndComment() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 4);
        d.findViewById(R.id.toolbarRatingBox).performClick();
        RaitingActivity rating = next(d, RaitingActivity.class);
        rating.findViewById(R.id.badButton).performClick();
        AfterRaitingActivity after = next(rating, AfterRaitingActivity.class);
        // A bad rating is stored as FALSE under the user's id in the spot's votes.
        waitFor(() -> Boolean.FALSE.equals(server.store.spots.get(4).votes.get(me().id)));
        ((EditText) after.findViewById(R.id.editText)).setText("おむつ替え台が少しせまかったです");
        after.findViewById(R.id.sendButton).performClick();
        waitFor(after::isFinishing);
        Store.Comment c = mine().get(0);
        assertEquals(4, c.spotId);
        // A comment sent after a bad rating is stored with status 2, while the one-tap comment
        // after a good rating has status 1.
        assertEquals(2, c.status);
        assertEquals("おむつ替え台が少しせまかったです", c.body);
        // Captured before going back, since going back triggers the reload.
        JSONObject before = d.json;
        back(after, rating);
        back(rating, d);
        reloaded(d, before);
        // the reloaded map holds one pin per nearby spot plus the spot's own
        assertEquals(d.json.getJSONObject("markers").length() + 1, d.mMap.getMarkers().size());
        assertEquals(1, d.json.getInt("is_liked"));
        // After a vote, the rating box is dimmed to half opacity.
        assertEquals(0.5f, d.findViewById(R.id.toolbarRatingBox).getAlpha(), 0);
    }

    @Test
    public void aCommentThatCannotBeSentShowsAnError() {
        SpotDetailActivity d = openSpot(launch(), 4);
        d.findViewById(R.id.toolbarRatingBox).performClick();
        RaitingActivity rating = next(d, RaitingActivity.class);
        rating.findViewById(R.id.badButton).performClick();
        AfterRaitingActivity after = next(rating, AfterRaitingActivity.class);
        // The vote is recorded before the server goes down, so only the comment send fails.
        waitFor(() -> server.store.spots.get(4).votes.containsKey(me().id));
        server.down = true;
        ((EditText) after.findViewById(R.id.editText)).setText("おむつ替え台が少しせまかったです");
        after.findViewById(R.id.sendButton).performClick();
        waitFor(() -> after.indicator.getVisibility() == View.GONE && ShadowDialog.getLatestDialog() != null);
        // The failed send leaves no comment from this user.
        assertTrue(mine().isEmpty());
    }

    @Test
    public void goodVoteWithoutCommentOffersOnetap() throws Exception {
        // spot 8 has no rating yet: its page offers one
        SpotDetailActivity d = openSpot(launch(), 8);
        // Spot 8's page carries a no-rating link that opens the rating screen.
        tap(d, link(d, "solrevel://no_raiting"));
        RaitingActivity rating = next(d, RaitingActivity.class);
        rating.findViewById(R.id.goodButton).performClick();
        AfterRaitingActivity after = next(rating, AfterRaitingActivity.class);
        after.findViewById(R.id.closeButton).performClick();
        // A good rating is stored as TRUE.
        waitFor(() -> Boolean.TRUE.equals(server.store.spots.get(8).votes.get(me().id)));
        JSONObject before = d.json;
        back(after, rating);
        back(rating, d);
        reloaded(d, before);
        // the reloaded page has no comment yet: the one-tap comments of its kind are offered
        pageLoaded(d);
        waitFor(() -> {
            // The queue is only peeked here, so the intent is still there for `next` to take
            // below.
            ShadowActivity.IntentForResult r = shadowOf(d).peekNextStartedActivityForResult();
            return r != null && r.intent.getComponent().getClassName().equals(OnetapCommentActivity.class.getName());
        });
        OnetapCommentActivity onetap = next(d, OnetapCommentActivity.class);
        ListView list = onetap.listView;
        // Row 2 of the one-tap list is picked and its text is checked against the stored body.
        String chosen = (String) list.getAdapter().getItem(2);
        assertEquals("おむつ替え台がきれいでした", chosen);
        list.performItemClick(null, 2, 2);
        waitFor(onetap::isFinishing);
        assertEquals(1, mine().size());
        assertEquals(chosen, mine().get(0).body);
        assertEquals(1, mine().get(0).status);
        before = d.json;
        back(onetap, d);
        reloaded(d, before);
        // The one-tap comment now counts as the page's single comment.
        assertEquals(1, d.json.getInt("comment_count"));
    }

    @Test
    public void commentsListPostEditDelete() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 2);
        CommentActivity c = comment(d, "ベビーカーでも入りやすかったです");
        // the list shows the spot's comments, newest first; only one's own has the edit menu
        waitFor(() -> c.listView.getChildCount() == 2);
        View row = c.listView.getChildAt(0);
        // The other user's row hides its edit button.
        assertEquals(View.GONE, c.listView.getChildAt(1).findViewById(R.id.editButton).getVisibility());
        row.findViewById(R.id.editButton).performClick();
        // Item 0 of the row menu loads the comment back into the editor.
        dialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> c.editText.getText().toString().equals("ベビーカーでも入りやすかったです"));
        c.editText.setText("ベビーカーでも入りやすい広さでした");
        c.sendButton.performClick();
        // The edit changes the existing comment, so the user still has a single comment.
        waitFor(() -> mine().get(0).body.equals("ベビーカーでも入りやすい広さでした"));
        c.finish();
        JSONObject before = d.json;
        back(c, d);
        reloaded(d, before);
        // the page offers edit / delete on one's own comment: delete it
        tap(d, link(d, "solrevel://edit_delete?id=" + mine().get(0).id));
        // Item 1 of the page menu is delete, which asks for confirmation.
        dialog().getListView().performItemClick(null, 1, 1);
        // Captured before confirming, because the delete triggers the reload.
        before = d.json;
        ok(dialog());
        waitFor(() -> mine().isEmpty());
        reloaded(d, before);
        // The other user's comment remains, so the count is 1.
        assertEquals(1, d.json.getInt("comment_count"));
    }

    @Test
    public void answersThatCannotBeSentShowAnErrorAndLetTheScreenClose() {
        SpotDetailActivity d = openSpot(launch(), 5);
        QuestionsActivity q1 = firstQuestion(d);
        q1.list.performItemClick(null, 0, 0);
        QuestionsActivity q2 = next(q1, QuestionsActivity.class);
        // The first answer is already given; the server goes down before the second.
        server.down = true;
        q2.list.performItemClick(null, 2, 2);
        QuestionsThanksActivity thanks = next(q2, QuestionsThanksActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // No report is stored for the failed send.
        assertTrue(server.store.reports.isEmpty());
        ok(dialog());
        // Confirming the error closes the thanks screen.
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void emptyCommentIsRefused() {
        SpotDetailActivity d = openSpot(launch(), 2);
        d.findViewById(R.id.toolbarCommentBox).performClick();
        CommentActivity c = next(d, CommentActivity.class);
        // A body of only spaces is refused before any request is made.
        c.editText.setText("   ");
        c.sendButton.performClick();
        assertTrue(c.sendButton.isEnabled());
        assertEquals(View.GONE, c.indicator.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        c.finish();
        // Closing without a post leaves result code 0, which is `Activity.RESULT_CANCELED`.
        assertEquals(0, shadowOf(c).getResultCode());
    }

    @Test
    public void questionnaireOncePerSpot() throws Exception {
        SpotDetailActivity d = openSpot(launch(), 5);
        QuestionsActivity q1 = firstQuestion(d);
        q1.list.performItemClick(null, 0, 0);
        QuestionsActivity q2 = next(q1, QuestionsActivity.class);
        q2.list.performItemClick(null, 2, 2);
        QuestionsThanksActivity thanks = next(q2, QuestionsThanksActivity.class);
        waitFor(() -> thanks.thanksLabel.getVisibility() == View.VISIBLE);
        Store.Report answer = server.store.reports.get(0);
        assertEquals("question", answer.kind);
        assertEquals(5, answer.spotId);
        // The stored body has one line per question: the question, " : ", the chosen answer, then
        // " \n".
        assertEquals("このスポットは清潔でしたか？ : とても清潔 \n混雑していましたか？ : 混んでいた \n", answer.body);
        thanks.findViewById(R.id.questionThanksLayout).performClick();
        back(thanks, q2);
        back(q2, q1);
        // Going back from the later screens closes the first question screen as well.
        assertTrue(q1.isFinishing());
        // a second comment on the same spot asks nothing more
        CommentActivity c2 = comment(d, "授乳室が二つあって待たずに使えました");
        c2.finish();
        back(c2, d);
        later(600);
        // Only the next queued intent is checked, and it must not be the questionnaire.
        ShadowActivity.IntentForResult last = shadowOf(d).peekNextStartedActivityForResult();
        assertNotEquals(QuestionsActivity.class.getName(), last.intent.getComponent().getClassName());
    }
}
