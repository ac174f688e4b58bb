package app.stats;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Grid of question numbers with their ratio of correct answers. getItem gives the number as a
 * String.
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
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setText(numbers.get(position));
        return cell;
    }
}
