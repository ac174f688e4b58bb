/*
 * Adapter for the question drawer, holding one QuestionStatsItem per section of the test, plus a
 * totals row that updateTotals places at index 0. getView draws each row as a single TextView with
 * the counts and, for the totals row only, the score. recalculate resets every row, including
 * totals, to all blank and redraws the list.
 */
package quiz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * The question drawer: one row per section of the test, with its right, wrong and blank counts.
 * updateTotals puts a totals row at the top (index 0).
 */
public class QuestionNavAdapter extends ArrayAdapter<QuestionStatsItem> {

    private boolean showScore;
    /**
     * The row last built by updateTotals; getView compares by reference, so only that object shows
     * the score.
     */
    private QuestionStatsItem totals;

    public QuestionNavAdapter(Context context) {
        super(context, 0);
    }

    public void addSection(QuestionStatsItem item) {
        add(item);
    }

    /** Puts the totals row at index 0; the score is shown only when showScore is set. */
    public void updateTotals(int correct, int wrong, int blank, boolean showScore, double score) {
        this.showScore = showScore;
        // count and lastIndex are both the sum of the three counts; for example 5, 3 and 2 give
        // 10.
        totals = new QuestionStatsItem("Totale", correct + wrong + blank, correct, wrong, blank, correct + wrong + blank);
        totals.score = score;
        // The row is inserted, so the sections shift down by one index.
        insert(totals, 0);
    }

    /** Clears the counts of every section: all its questions are blank again. */
    public void recalculate() {
        for (int i = 0; i < getCount(); i++) {
            QuestionStatsItem item = getItem(i);
            item.correct = 0;
            item.wrong = 0;
            // Because count is the number of questions in the row, setting blank to count marks
            // all of them unanswered; the totals row is reset in the same way.
            item.blank = item.count;
            item.score = 0;
            item.iconRes = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView, which is the only kind this
        // adapter makes.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        // 12 dp is turned into pixels for the current screen density, so the padding looks the
        // same on every screen.
        int pad = (int) AppUtils.dpToPx(getContext(), 12);
        row.setPadding(pad, pad, pad, pad);
        QuestionStatsItem item = getItem(position);
        String text = item.title + "\nEsatte: " + item.correct + "  Errate: " + item.wrong + "  Non date: " + item.blank;
        if (showScore && item == totals)
            text += "\nPunteggio: " + String.format(Locale.ITALY, "%.2f", item.score);
        row.setText(text);
        // iconRes 0 means no drawable on the right.
        row.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.iconRes, 0);
        return row;
    }
}
