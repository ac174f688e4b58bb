/*
 * Adapter for a list of Question objects held in a raw List. Each row shows the question's preview
 * text. The delete button is tagged with the question id, so one shared remove listener can tell
 * which question to remove. A row click passes the view and position to the StatDetailFragment
 * toggle callback. The list is not copied, so the owner's changes appear after
 * notifyDataSetChanged.
 */
package app.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovia.quiz.R;

import model.Question;

import java.util.List;

/**
 * List of a folder's questions. A tap on a row toggles its selection through the callback; the
 * row's delete button carries the question id as its tag and goes to the remove listener.
 */
public class CardAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Every element must be a Question, since getView casts each one.
     */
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
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The tag and both listeners are set again on every
        // bind, so no id from a previous question stays on the button.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.stat_cartelle_item, parent, false);
        String id = ((Question) cards.get(position)).getId();
        ((TextView) row.findViewById(R.id.txtCard)).setText(((Question) cards.get(position)).getPreviewText());
        View remove = row.findViewById(R.id.btnCardDel);
        remove.setTag(id);
        remove.setOnClickListener(removeListener);
        // A new listener is made per bind and captures this position; the final parameter is what
        // lets the anonymous class read it.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCallback.onItemToggle(v, position);
            }
        });
        return row;
    }
}
