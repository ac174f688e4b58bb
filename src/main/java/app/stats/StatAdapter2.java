/*
 * Turns parallel lists of ids and titles, plus a matrix of vote counts, into list rows that each
 * hold a two-sided card. The front side has a donut pie chart of six vote bands, a mean-rating
 * line and an unanswered row. The back side has a table with one count per band. getView rebuilds
 * each row and reads votes[i], the shared colors array and flipped, which stores the side shown
 * for each position so the row keeps that side when it is built again. The info and back buttons
 * animate the two sides, toggle the ViewSwitcher and update flipped, and tagged views pass the
 * position and band to the caller's listeners.
 */
package app.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatAdapter2 extends BaseAdapter {
    /**
     * Each element is cast to String in getView and is matched by index with titles; its size is
     * the row count.
     */
    private final List ids;
    private final List titles;
    /**
     * Holds the shown side for each position, 0 for the chart side and 1 for the results side; its
     * length is fixed at ids.size() when the adapter is built.
     */
    public int[] flipped;
    View.OnClickListener itemClickListener;
    View.OnClickListener deleteListener;
    public String title;
    public int selectedIndex;
    /**
     * Indexes 0 to 5 are the rating bands from best to worst and index 6 is unanswered; these
     * indexes match the columns of votes and the entries of colors.
     */
    static String[] voteLabels = {"Eccellente", "Ottimo", "Buono", "Sufficiente", "Mediocre", "Insufficiente", "Senza Risposta"};
    /**
     * Static, so it is shared by all instances and replaced from the resource array each time an
     * adapter is built; it must hold at least seven strings that Color.parseColor accepts.
     */
    static String[] colors;
    static String[] percentLabels = {"(>= 99%)", "(>= 90% & < 99%)", "(>= 70% & < 90%)", "(>= 50% & < 70%)", "(>= 30% & < 50%)", "(< 30%)", ""};
    private Context context;
    /**
     * Row i belongs to position i and needs at least seven counts: columns 0 to 5 are the bands
     * and column 6 is unanswered.
     */
    private int[][] votes;

    public StatAdapter2(Context context, String title, List ids, List titles, int[][] votes, View.OnClickListener itemClickListener, View.OnClickListener deleteListener) {
        selectedIndex = 0;
        this.context = context;
        this.title = title;
        this.ids = ids;
        this.titles = titles;
        this.votes = votes;
        this.flipped = new int[this.ids.size()];
        Arrays.fill(flipped, 0);
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
        // Must run before any getView call, because chart colors and legend swatches are parsed
        // from this array.
        colors = context.getResources().getStringArray(R.array.colori);
    }

    /**
     * Lets the anonymous click listeners in getView load animations with this adapter's context.
     */
    static Context getContext(StatAdapter2 statAdapter2) {
        return statAdapter2.context;
    }

    static void toggle(ViewSwitcher viewSwitcher) {
        flip(viewSwitcher);
    }

    /**
     * Any child other than 0 switches back to 0, so the switcher only ever moves between its first
     * two children.
     */
    private static void flip(ViewSwitcher viewSwitcher) {
        if (viewSwitcher.getDisplayedChild() == 0)
            viewSwitcher.setDisplayedChild(1);
        else
            viewSwitcher.setDisplayedChild(0);
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = layoutInflater.inflate(R.layout.stat_fragment_item, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.txtTitle);
        textView.setText((CharSequence) titles.get(i));
        ImageButton imagebutton = (ImageButton) inflate.findViewById(R.id.btnStatDel);
        String id = (String) ids.get(i);
        String title = (String) titles.get(i);
        // The delete listener reads the id, the title and the position from these tags.
        imagebutton.setTag(R.id.stat_idmat, id);
        imagebutton.setTag(R.id.stat_tmat, title);
        imagebutton.setTag(R.id.stat_mat, Integer.valueOf(i));
        imagebutton.setOnClickListener(deleteListener);
        final RelativeLayout rl = inflate.findViewById(R.id.statrel1);
        final PieChart chart = rl.findViewById(R.id.graph);
        final RelativeLayout rl_back = inflate.findViewById(R.id.statrel_back);
        final ViewSwitcher viewSwitcher1 = inflate.findViewById(R.id.viewSwitcher1);


        //ripristina il lato mostrato per questo elemento
        if (viewSwitcher1.getChildCount() > 0) {
            if (flipped[i] < viewSwitcher1.getChildCount())
                viewSwitcher1.setDisplayedChild(flipped[i]);
        }

        //bottone info per passare dalla parte con il grafico a quella con i risultati
        ImageButton btnInfo = (ImageButton) rl.findViewById(R.id.btnInfo);
        btnInfo.setTag(i);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation outAnim = AnimationUtils.loadAnimation(getContext(StatAdapter2.this), R.anim.left_out);
                rl.startAnimation(outAnim);
                Animation inAnim = AnimationUtils.loadAnimation(getContext(StatAdapter2.this), R.anim.left_in);
                rl_back.startAnimation(inAnim);
                // The position comes back from the button tag, so the listener writes to the same
                // flipped slot as the row it belongs to.
                flipped[Integer.parseInt(v.getTag().toString())] = 1;
                toggle(viewSwitcher1);
            }
        });

        //setta il grafico
        chart.setUsePercentValues(false);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(0);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);
        chart.setHoleRadius(58f);
        chart.setTransparentCircleRadius(61f);
        chart.setDrawCenterText(false);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        ArrayList<PieEntry> arrayList = new ArrayList<>();
        ArrayList<Integer> colorsList = new ArrayList<>();
        // Leaves out zero-count bands, so no empty slices are drawn. colorsList grows together
        // with arrayList, which keeps each slice paired with its band color.
        for (int j = 0; j < 6; j++) {
            if (votes[i][j] > 0) {
                arrayList.add(new PieEntry((float) votes[i][j]));
                colorsList.add(Integer.valueOf(Color.parseColor(colors[j])));
            }
        }
        // When all six bands are zero, a single slice of value 1 in the unanswered color fills the
        // ring instead of leaving the chart empty.
        if (arrayList.size() == 0) {
            arrayList.add(new PieEntry(1));
            colorsList.add(Integer.valueOf(Color.parseColor(colors[6])));
        }
        PieDataSet pieDataSet = new PieDataSet(arrayList, "Results");
        pieDataSet.setDrawValues(false);
        pieDataSet.setColors(colorsList);
        pieDataSet.setSliceSpace(4f);
        pieDataSet.setDrawIcons(false);
        chart.setData(new PieData(pieDataSet));
        chart.highlightValues(null);
        chart.invalidate();
        chart.animateY(1400, Easing.EaseInOutQuad);

        //setta il layout dello statlist
        LinearLayout statLayout = rl.findViewById(R.id.statlin);
        statLayout.removeAllViews();
        statLayout.addView(layoutInflater.inflate(R.layout.divider, null));
        // Weights band j by j+1, so the mean falls between 1 (all best) and 6 (all worst). For
        // counts {2,0,1,0,0,0}: total 3, weighted 2·1+1·3=5, mean 1.67.
        int totVotes = 0;
        int weightedVotes = 0;
        for (int j = 0; j < 6; j++) {
            totVotes += votes[i][j];
            weightedVotes += votes[i][j] * (j + 1);
        }
        float meanVote = 0;
        if (totVotes > 0) {
            meanVote = (float) weightedVotes / totVotes;
        }

        //inserisce gli elementi dello statlist (media voti)
        View layoutItem = layoutInflater.inflate(R.layout.statlist_item, null);
        TextView snome = layoutItem.findViewById(R.id.txtsnome);
        // The rounded mean is 0 only when there are no votes, because any vote gives a mean of at
        // least 1. Otherwise it falls between 1 and 6, and subtracting 1 gives label index 0 to 5.
        // In the example, 1.67 rounds to 2, which selects voteLabels[1].
        if (Math.round(meanVote) == 0) {
            snome.setText("Nessuna valutazione");
            TextView spercent = (TextView) layoutItem.findViewById(R.id.txtspercent);
            spercent.setText("");
            ImageView imgstatarr = layoutItem.findViewById(R.id.imgstatarr);
            imgstatarr.setVisibility(View.GONE);
        } else {
            // Crashlytics breadcrumbs that record the values used to index voteLabels, so they
            // show up alongside any crash report.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("progress = " + meanVote);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("round = " + Math.round(meanVote));
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("voti = " + voteLabels[Math.round(meanVote) - 1]);
            snome.setText(voteLabels[Math.round(meanVote) - 1]);
            TextView spercent = (TextView) layoutItem.findViewById(R.id.txtspercent);
            spercent.setText("Valutazione media basata su " + totVotes + " risposte");
            ImageView imgstatarr = layoutItem.findViewById(R.id.imgstatarr);
            imgstatarr.setVisibility(View.GONE);
        }
        TextView snum = layoutItem.findViewById(R.id.txtsnum);
        snum.setText("");
        ImageView slegend = layoutItem.findViewById(R.id.imgslegend);
        slegend.setVisibility(View.GONE);
        statLayout.addView(layoutItem);
        statLayout.addView(layoutInflater.inflate(R.layout.divider, null));

        //inserisce le risposte saltate nello stat list
        View layoutItem1 = layoutInflater.inflate(R.layout.statlist_item, null);
        TextView snome1 = layoutItem1.findViewById(R.id.txtsnome);
        snome1.setText(voteLabels[6]);
        TextView snum1 = layoutItem1.findViewById(R.id.txtsnum);
        snum1.setText(String.valueOf(votes[i][6]));

        TextView sperc1 = (TextView) layoutItem1.findViewById(R.id.txtspercent);
        sperc1.setText(percentLabels[6]);
        ImageView simg1 = layoutItem1.findViewById(R.id.imgslegend);
        simg1.setBackgroundColor(Color.parseColor(colors[6]));
        simg1.setImageResource(R.drawable.border);
        layoutItem1.setClickable(true);
        layoutItem1.setOnClickListener(itemClickListener);
        // itemClickListener reads the position and the band index from these tags, and 6 marks the
        // unanswered row.
        layoutItem1.setTag(R.id.stat_mat, i);
        layoutItem1.setTag(R.id.stat_voto, 6);
        statLayout.addView(layoutItem1);

        //inserisce i risultati dei voti nello stat list
        TableLayout stabLayout = (TableLayout) rl_back.findViewById(R.id.statlisttab1);
        // Clearing the table first keeps repeated fills from stacking rows.
        stabLayout.removeAllViews();
        for (int j = 0; j < 6; j++) {
            View layoutItem2 = layoutInflater.inflate(R.layout.statlist_item, null);
            TextView snome2 = layoutItem2.findViewById(R.id.txtsnome);
            snome2.setText(voteLabels[j]);
            TextView snum2 = layoutItem2.findViewById(R.id.txtsnum);
            snum2.setText(String.valueOf(votes[i][j]));
            TextView sperc2 = (TextView) layoutItem2.findViewById(R.id.txtspercent);
            sperc2.setText(percentLabels[j]);
            ImageView simg2 = layoutItem2.findViewById(R.id.imgslegend);
            simg2.setBackgroundColor(Color.parseColor(colors[j]));
            simg2.setImageResource(R.drawable.border);
            layoutItem2.setClickable(true);
            layoutItem2.setOnClickListener(itemClickListener);
            layoutItem2.setTag(R.id.stat_mat, i);
            layoutItem2.setTag(R.id.stat_voto, j);
            stabLayout.addView(layoutItem2);
            // Dividers go only between the six rows, so five are added in total.
            if (j < 5)
                stabLayout.addView(layoutInflater.inflate(R.layout.divider, null));
        }

        //bottone back per tornare dalla parte dei risultati a quella con il grafico
        Button btnback = (Button) rl_back.findViewById(R.id.btnback);
        btnback.setTag(i);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation outAnim = AnimationUtils.loadAnimation(getContext(StatAdapter2.this), R.anim.right_in);
                rl.startAnimation(outAnim);
                Animation inAnim = AnimationUtils.loadAnimation(getContext(StatAdapter2.this), R.anim.right_out);
                rl_back.startAnimation(inAnim);
                // Sets the stored side back to the chart, so the next rebuild of this row opens on
                // the front.
                flipped[Integer.parseInt(v.getTag().toString())] = 0;
                toggle(viewSwitcher1);
            }
        });

        //setta il tema in base alla prefereneza salvata
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any value other than "dark" falls back to the light card background.
        String theme = sp.getString("theme_color", "dark");
        if (theme.equals("dark"))
            inflate.setBackgroundResource(R.drawable.background_card_dark);
        else
            inflate.setBackgroundResource(R.drawable.background_card);

        return inflate;
    }
}
