/*
 * ItemTouchHelper callback for a RecyclerView whose rows are reordered by a long-press vertical
 * drag. Each move is passed to an ItemTouchHelperAdapter as adapter positions. A row whose holder
 * implements ItemTouchHelperViewHolder gets onItemSelected when the drag starts and onItemClear
 * when it ends, just after an optional ReorderableList is told the list changed.
 */
package com.evvovio.piper.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

  private final ItemTouchHelperAdapter adapter;
  private ReorderableList reorderableList;

  public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, ReorderableList reorderableList) {
    this.adapter = adapter;
    this.reorderableList = reorderableList;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return true;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    // Start and end swipe flags are declared, but isItemViewSwipeEnabled returns false, so no
    // swipe starts and onSwiped stays empty.
    int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    // Returning true tells ItemTouchHelper the move was accepted; the adapter has to move the item
    // itself and notify the change.
    return true;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return false;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Only non-idle states reach onItemSelected; the idle call is skipped, leaving onItemClear in
    // clearView to end the selection.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ItemTouchHelperViewHolder) {
        ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
      }
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    if (reorderableList != null) {
      // Runs after every drag, even one that left the order unchanged, and before the holder's
      // onItemClear.
      reorderableList.onListChanged();
    }
    if (viewHolder instanceof ItemTouchHelperViewHolder) {
      ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
      itemViewHolder.onItemClear();
    }
    super.clearView(recyclerView, viewHolder);
  }

  public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

  }

  public interface ReorderableList {

    void onListChanged();

  }

  public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
  }
}
