/*
 * Adapter for a grid where each cell shows a question number over its percentage of correct
 * answers. numbers and ratios are parallel lists read at the same position, so they must have the
 * same length. Cells are plain TextViews built in code, not inflated from a layout.
 */
package app.stats;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import quiz.AppUtils;

/**
 * Grid of question numbers with their ratio of correct answers (0..1, NaN when never answered).
 * getItem gives the number as a String.
 */
public class StatAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> numbers;
    private final List<Float> ratios;

    public StatAdapter(Context context, List<String> numbers, List<Float> ratios) {
        this.context = context;
        this.numbers = numbers;
        this.ratios = ratios;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled view that is not a TextView is dropped and a new cell is built.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : newCell();
        float ratio = ratios.get(position);
        // Rounds to a whole percent, so 0.666 shows 67%. NaN shows "-" because Math.round(NaN)
        // gives 0, which would read as a real score.
        cell.setText(numbers.get(position) + "\n" + (Float.isNaN(ratio) ? "-" : Math.round(ratio * 100) + "%"));
        return cell;
    }

    // a checked cell shows the theme's activated background
    private TextView newCell() {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        // Converts 8 dp to pixels for the screen density and truncates the result to an int.
        int padding = (int) AppUtils.dpToPx(context, 8);
        cell.setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, background, true)) {
            cell.setBackgroundResource(background.resourceId);
        }
        return cell;
    }
}
