package app.stats;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Question;

import java.util.List;

/**
 * List of a folder's questions.
 */
public class CardAdapter extends BaseAdapter {
    private final Context context;
    private final List cards;
    private final StatDetailFragment.ItemToggleCallback toggleCallback;
    private final View.OnClickListener removeListener;

    public CardAdapter(Context context, List cards, StatDetailFragment.ItemToggleCallback toggleCallback,
                       View.OnClickListener removeListener) {
        this.context = context;
        this.cards = cards;
        this.toggleCallback = toggleCallback;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setText(((Question) cards.get(position)).getId());
        return row;
    }
}
