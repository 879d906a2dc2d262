/*
 * Abstract RecyclerView adapter that shows one text line per item, with the text from getRowText,
 * and reports the tapped row's item to a required RowClickListener. Each RowHolder keeps its
 * adapter and forwards clicks on the row's android.R.id.content view, which the adapter maps back
 * to an item through the holder's current adapter position.
 */
package com.evvovio.piper.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ClickableRowAdapter<T> extends RecyclerView.Adapter<ClickableRowAdapter.RowHolder> {

  /**
   * Held by reference, not copied, and must be mutable because setItems clears it in place.
   */
  protected List<T> items;
  protected int layoutResId;
  private final RowClickListener<T> clickListener;

  @Override
  public RowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createRowHolder(viewGroup, i);
  }

  @Override
  public void onBindViewHolder(ClickableRowAdapter.RowHolder viewHolder, int i) {
    bindRow(viewHolder, i);
  }

  public ClickableRowAdapter(int layoutResId, List<T> items, RowClickListener<T> rowClickListener) {
    super();
    if (rowClickListener == null) {
      // A null listener fails at construction rather than at the first click.
      throw new NullPointerException("rowClickListener cannot be null");
    }
    this.layoutResId = layoutResId;
    this.items = items;
    this.clickListener = rowClickListener;
  }

  public ClickableRowAdapter(List<T> items, RowClickListener<T> rowClickListener) {
    this(R.layout.listrow_simple, items, rowClickListener);
  }

  protected abstract String getRowText(T data);

  public void setItems(Collection<T> newItems) {
    // Copies before clearing so that passing the adapter's own list still works; clearing first
    // would empty the source too. A null argument leaves the list empty.
    List<T> copy = newItems != null ? new ArrayList<T>(newItems) : null;
    items.clear();
    if (copy != null) {
      items.addAll(copy);
    }
    notifyDataSetChanged();
  }

  public RowHolder createRowHolder(ViewGroup parent, int i) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View row = inflater.inflate(layoutResId, parent, false);
    return new RowHolder(row, this);
  }

  public void bindRow(RowHolder viewHolder, int i) {
    viewHolder.text.setText(getRowText(items.get(i)));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  private void notifyRowClicked(int pos) {
    // getAdapterPosition returns -1 (NO_POSITION) when the holder has no current position; such
    // clicks, and positions past the end, are dropped.
    if (pos >= 0 && pos < items.size()) {
      clickListener.onRowClick(items.get(pos));
    }
  }

  public static class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ClickableRowAdapter adapter;
    public TextView text;

    public RowHolder(View itemView, ClickableRowAdapter adapter) {
      super(itemView);
      this.adapter = adapter;
      this.text = (TextView) itemView.findViewById(android.R.id.text1);
      // The row layout needs views with android.R.id.text1 and android.R.id.content; only the
      // content view takes the click.
      itemView.findViewById(android.R.id.content).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      adapter.notifyRowClicked(getAdapterPosition());
    }
  }

  public interface RowClickListener<T> {
    void onRowClick(T selectedItem);
  }

}
