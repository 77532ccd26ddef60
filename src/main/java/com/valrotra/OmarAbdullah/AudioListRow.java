/*
 * Holds the three text views of one track row and hands taps and long presses on the whole row to
 * the listeners the adapter gives it. Both listeners get getAdapterPosition(), the row's current
 * place in the list, which is NO_POSITION (-1) while the adapter is changing.
 */
package com.valrotra.OmarAbdullah;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One track row: a click plays the track, a long press opens the track's context menu.
 */
public class AudioListRow extends RecyclerView.ViewHolder
	implements View.OnClickListener, View.OnCreateContextMenuListener {

	public interface ClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final ClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	final TextView titleView;
	final TextView descriptionView;
	final TextView stateView;

	public AudioListRow(View itemView, ClickListener clickListener, ContextMenuListener contextMenuListener) {
		super(itemView);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		titleView = (TextView) itemView.findViewById(R.id.title_text);
		descriptionView = (TextView) itemView.findViewById(R.id.description_text);
		stateView = (TextView) itemView.findViewById(R.id.status_text);
		// Setting the context menu listener below also makes the row long-clickable, which is how
		// a long press reaches onCreateContextMenu.
		itemView.setOnClickListener(this);
		itemView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onClick(View view) {
		// The listeners are called without a null check, so the adapter must be given non-null
		// ones.
		clickListener.onItemClick(getAdapterPosition());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
	}
}
