/*
 * Binds each Spiel of the list to a row inflated from activity_singlematchgroup_item: texts are
 * copied from the getters unchanged, and both flag bitmaps go to image views. The ListView
 * recycles rows, so every view of a row is set again on every call, and nothing from a previous
 * Spiel stays visible.
 */
package com.zenriza.turnierplan6;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Fills one row of the match list for each Spiel.
 */
public class SingleMatchgroupGroupGamesAdapter extends ArrayAdapter<Spiel> {

	public SingleMatchgroupGroupGamesAdapter(Context context, List<Spiel> spiele) {
		super(context, R.layout.activity_singlematchgroup_item, spiele);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; a new one is inflated with the parent for layout
		// params but not attached, because the ListView adds the row itself.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.activity_singlematchgroup_item, parent, false);
		}
		// getItem reads the list given to the constructor, so the position indexes that list
		// directly.
		Spiel spiel = getItem(position);
		((TextView) row.findViewById(R.id.betView_text_t2)).setText(spiel.getSpielDatum());
		((TextView) row.findViewById(R.id.spiel_ort)).setText(spiel.getAustragungsOrt());
		((TextView) row.findViewById(R.id.spiele_m1)).setText(spiel.getMannschaftName1());
		((TextView) row.findViewById(R.id.spiele_m2)).setText(spiel.getMannschaftName2());
		((TextView) row.findViewById(R.id.spiele_t1)).setText(spiel.getToreM1());
		((TextView) row.findViewById(R.id.spiele_t2)).setText(spiel.getToreM2());
		((TextView) row.findViewById(R.id.tipp_m1)).setText(spiel.getPlayerTippMannschaft1());
		((TextView) row.findViewById(R.id.tipp_m2)).setText(spiel.getPlayerTippMannschaft2());
		setFlagge((ImageView) row.findViewById(R.id.flagge1), spiel.getFlagge1());
		setFlagge((ImageView) row.findViewById(R.id.flagge2), spiel.getFlagge2());
		return row;
	}

	/**
	 * Clearing with null keeps a recycled row from still showing the flag of the Spiel it showed
	 * before.
	 */
	private void setFlagge(ImageView view, Bitmap flagge) {
		if (flagge == null) {
			view.setImageDrawable(null);
		} else {
			view.setImageBitmap(flagge);
		}
	}
}
