/*
 * ArrayAdapter that turns RankingItem rows into list views. Each call inflates a new rankingrow
 * view, picks its background from the item's own flag or from the parity of its rank, and fills
 * the rank, name and score texts.
 */
package cn.solrelin.game.plumber2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RankingAdapter extends ArrayAdapter<RankingItem> {
	/**
	 * The same list is handed to the superclass; getView reads its rows from here directly.
	 */
	private ArrayList<RankingItem> items;
	private LayoutInflater vi;
	
	static class ViewHolder{
		TextView tvRanking;
		TextView tvName;
		TextView tvScore;
	}

	public RankingAdapter(Context context, int textViewResourceId,
			ArrayList<RankingItem> items) {
		super(context, textViewResourceId, items);
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        RankingItem item = items.get(position);
        
        if (item != null) {
            // convertView is not reused, so every call inflates and fills a new row view.
            v = vi.inflate(R.layout.rankingrow, null);
            if (item.isFlag())
            	v.setBackgroundResource(R.drawable.rankingrow_self);
            else {
            	// Non-own rows alternate backgrounds by rank parity: rank 4 uses rankingrow1 and
            	// rank 5 uses rankingrow0.
            	int iRanking = Integer.parseInt(item.getRanking());
            	if (iRanking % 2 == 0)
            		v.setBackgroundResource(R.drawable.rankingrow1);
            	else
            		v.setBackgroundResource(R.drawable.rankingrow0);
            }
            
            holder = new ViewHolder();
            holder.tvRanking = (TextView) v.findViewById(R.id.tvRanking);
            holder.tvName = (TextView) v.findViewById(R.id.tvName);
            holder.tvScore = (TextView) v.findViewById(R.id.tvScore);
            v.setTag(holder);
            
            holder.tvRanking.setText(item.getRanking());
            holder.tvName.setText(item.getName());
            holder.tvScore.setText(item.getScore());
        }
        // For a null item, convertView is returned unchanged.
        return v;
    }
}
