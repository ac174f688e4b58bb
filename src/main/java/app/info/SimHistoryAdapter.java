/*
 * Lists past simulations in a ListView, one row per Simulation, showing its date, the correct,
 * wrong and unanswered counts, and an optional score. Each row's overflow button carries the
 * simulation and concorso ids as view tags. Its popup menu either deletes the record through
 * QuizDao and drops it from the backing list, or opens Test_NEW with those ids and an action
 * picked by the menu entry.
 */
package app.info;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.db.QuizDao;
import model.Simulation;

import com.miterix.quiz.Test_NEW;
import com.galnovia.quiz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimHistoryAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this empty list with the caller's own list object, so deleting a
	 * row here also shrinks the caller's list.
	 */
	private List items = new ArrayList();
	private Context context;
	/**
	 * When false, the score and its label are made invisible but still take up their space in the
	 * row.
	 */
	private boolean showScores = false;

	public SimHistoryAdapter(Context context, List items,
			boolean showScoreColumn) {
		this.context = context;
		this.items = items;
		this.showScores = showScoreColumn;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Simulation getItem(int position) {
		return (Simulation) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the simulation's getTestId(), the same value that is stored in the lastsim_idsim
		// tag.
		return ((Simulation) items.get(position)).getTestId();
	}

	@Override
	public View getView(final int position, final View convertView,
			ViewGroup parent) {
		final View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_prev_sim, null);
		} else
			view = convertView;

		TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
		TextView txtOk = (TextView) view.findViewById(R.id.txtOk);
		TextView txtErr = (TextView) view.findViewById(R.id.txtErr);
		TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
		TextView txtPunti = (TextView) view.findViewById(R.id.txtPunti);
		TextView txtPuntiLabel = (TextView) view
				.findViewById(R.id.txtPuntiLabel);

		ImageButton btnMoreSim = (ImageButton) view
				.findViewById(R.id.btnMoreSim);
		// The listener is set again on every bind, so a recycled row's button acts on the position
		// it was bound to last.
		btnMoreSim.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				PopupMenu popup = new PopupMenu(context, v);
				Menu menu = popup.getMenu();
				menu.add(0, 1, 0, "Vedi");
				menu.add(0, 2, 1, "Ripeti");
				menu.add(0, 3, 2, "Elimina");

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Entry 3 deletes the simulation. Entries 1 and 2 both open Test_NEW and
						// differ only in the intent action, readPrev or repeatPrev. The ids are
						// read back from the button's tags, which are set below on each bind.
						if (item.getItemId() == 3) {
							QuizDao db = new app.db.QuizDao(context);
							// The simulation id is stored in the tag as a number, so it goes
							// through toString and parseInt: a tag of 42 becomes "42" and then 42.
							db.deleteSimulation(
									v.getTag(R.id.lastsim_idconc)
											.toString(),
									Integer.parseInt(v
											.getTag(R.id.lastsim_idsim)
											.toString()));
							items.remove(position);
							SimHistoryAdapter.this.notifyDataSetChanged();
						} else {
							Intent mIntent = new Intent(context, Test_NEW.class);
							mIntent.putExtra("idConcorso", v
									.getTag(R.id.lastsim_idconc).toString());
							mIntent.putExtra("idTest", v
									.getTag(R.id.lastsim_idsim).toString());

							if (item.getItemId() == 1)
								mIntent.setAction("readPrev");
							if (item.getItemId() == 2)
								mIntent.setAction("repeatPrev");

							context.startActivity(mIntent);
						}
						return true;
					}
				});
				popup.show();
			}
		});

		btnMoreSim.setTag(R.id.lastsim_idsim,
				((Simulation) items.get(position)).getTestId());
		btnMoreSim.setTag(R.id.lastsim_idconc,
				((Simulation) items.get(position)).getConcorsoId());
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",
				Locale.getDefault());
		Simulation sim = ((Simulation) items.get(position));

		txtDate.setText(sdf.format(sim.getDate()));
		txtOk.setText("" + sim.getOk());
		txtErr.setText("" + sim.getErr());
		txtNo.setText("" + sim.getNo());

		if (showScores) {
			txtPunti.setVisibility(View.VISIBLE);
			txtPuntiLabel.setVisibility(View.VISIBLE);
			// Shows three decimals in the device locale, so a score of 7.25 appears as 7.250, or
			// as 7,250 where a comma is the decimal mark.
			txtPunti.setText(String.format(Locale.getDefault(), "%1$.3f", sim
					.getPunti()));
		} else {
			txtPunti.setVisibility(View.INVISIBLE);
			txtPuntiLabel.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
