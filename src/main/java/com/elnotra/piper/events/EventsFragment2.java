/*
 * Hosts one events list, either the timeline (type 1) or video clips (type 2), as a child fragment
 * under a header with two views. One is a start view with a title and a context-menu button; the
 * other is an edit bar with back, mark-read and delete. The list type comes from an arguments
 * bundle built by newInstance, and the child is added only when the pager reports this page as
 * shown. Choosing from the context menu goes through setEditMode, which animates the header swap
 * and passes the selection mode to the child. The child reports back through its Callbacks: it
 * updates the selected count and ends edit mode when it refreshes.
 */
package com.elnotra.piper.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.common.ui.FragmentPageChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsFragment2 extends AlarmAwareFragment implements View.OnClickListener, EventsListFragment.Callbacks, FragmentPageChangeListener.FragmentVisibility
{
    public static final String TAG = EventsFragment2.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(EventsFragment2.class);
    /**
     * The key is prefixed with the class's canonical name so it cannot clash with other argument
     * keys.
     */
    private static final String ARG_LIST_TYPE = TAG + ".ARG_LIST_TYPE";

    private TextView infoText;
    private TextView numberSelectedText;
    private ImageButton contextMenuButton;

    private View startEdit;
    private View editActions;
    /**
     * The platform's short animation time, used for both header fades.
     */
    private long animDuration;
    /**
     * The list code sent with markRead, derived from the argument type in onCreateView.
     */
    private int listType;

    /**
     * Returns only the arguments bundle, not a fragment; the caller must create the fragment and
     * attach this bundle. getListType reads it back.
     */
    public static Bundle newInstance(int type)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, type);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View listContainer = inflater.inflate(R.layout.fragment_events_list_holder, container, false);

        this.startEdit = listContainer.findViewById(R.id.start_edit);
        this.editActions = listContainer.findViewById(R.id.edit_actions);
        // The edit bar starts hidden, so the header opens in the start view.
        this.editActions.setVisibility(View.GONE);

        numberSelectedText = (TextView) listContainer.findViewById(R.id.number_selected);
        this.infoText = (TextView) listContainer.findViewById(R.id.info_text);

        ThemeColors colors = new ThemeColors(getContext());
        this.contextMenuButton = (ImageButton)listContainer.findViewById(R.id.context_menu);
        colors.tintImage(this.contextMenuButton, colors.getColor(R.color.piper_primary));

        ImageButton backBtn = (ImageButton)listContainer.findViewById(R.id.go_back);
        ImageButton markBtn = (ImageButton)listContainer.findViewById(R.id.menu_edit_mark_read);
        ImageButton deleteBtn = (ImageButton)listContainer.findViewById(R.id.menu_edit_delete);

        colors.tintImage(backBtn, colors.getColor(R.color.piper_primary));
        colors.tintImage(markBtn, colors.getColor(R.color.piper_primary));
        colors.tintImage(deleteBtn, colors.getColor(R.color.piper_primary));

        backBtn.setOnClickListener(this);
        markBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        this.animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Type 1 gives listType 0 and the timeline title; type 2, or any other value, gives
        // listType 1 and the clips title.
        int type = getListType();
        LOG.debug("createView for listType={}", type);
        //list type as passed to the mark-read call
        this.listType = type == 1 ? 0 : 1;
        int stringResId = type == 1 ? R.string.events_timeline_title : R.string.events_video_clips_title;
        // When the layout has no start view, the title is not set and the context menu is not
        // wired.
        if(this.startEdit != null)
        {
            this.infoText.setText(stringResId);
            this.contextMenuButton.setOnClickListener(this);
        }

        return listContainer;
    }

    /**
     * Needs the arguments from newInstance. With no arguments set, getArguments is null and this
     * throws.
     */
    private int getListType()
    {
        return getArguments().getInt(ARG_LIST_TYPE);
    }

    /**
     * Called from onShown. It does nothing until the host activity is resumed, so a later onShown
     * can still add the list. The container check keeps it from adding the list twice.
     */
    public void addListFragment()
    {
        if(getPiperActivity()!=null && getPiperActivity().isActivityResumed())
        {
            if(getChildFragmentManager().findFragmentById(R.id.container) == null)
            {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                switch(getListType())
                {
                    case 1:
                        // The tag lets applySelection find the child by tag, while getListFragment
                        // finds the same child by container id.
                        transaction.add(R.id.container, EventsListFragment.newInstance(false), EventsListFragment.TAG);
                        break;
                    case 2:
                        transaction.add(R.id.container, EventsListFragment.newInstance(true), EventsListFragment.TAG);
                        break;
                    default:
                        throw new IllegalArgumentException("invalid list type supplied: " + getListType());
                }

                transaction.commit();
            }
        }
    }


    /**
     * The popup is half the screen width. Clicks are matched by row text, not position, so both
     * branches depend on these two resource strings.
     */
    private void showSelectMenu(View anchor)
    {
        //show popup menu to select edit actions
        final ListPopupWindow popup = new ListPopupWindow(getActivity());
        popup.setModal(true);
        ArrayList<String> rows = new ArrayList<>();
        rows.add(getResources().getString(R.string.events_select_action));
        rows.add(getResources().getString(R.string.events_select_all_action));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.listrow_simple_white, rows);

        popup.setAdapter(arrayAdapter);
        popup.setAnchorView(anchor);

        int width = getResources().getDisplayMetrics().widthPixels;
        popup.setContentWidth(width / 2);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String clickItem = (String) parent.getAdapter().getItem(position);

                //only two items in list
                if(clickItem.equals(getResources().getString(R.string.events_select_action)))
                {
                    setEditMode(true, false);
                }
                else if(clickItem.equals(getResources().getString(R.string.events_select_all_action)))
                {
                    setEditMode(true, true);
                }

                popup.dismiss();
            }
        });

        popup.show();
    }

    public EventsListFragment getListFragment()
    {
        // Delete and the edit handlers depend on this lookup, so the list must already be added
        // before they are used.
        if(getChildFragmentManager() != null)
        {
            return (EventsListFragment)getChildFragmentManager().findFragmentById(R.id.container);
        }
        return null;
    }

    /**
     * enabled with all false calls enableSelection, enabled with all true calls selectAll, and
     * disabled calls clearSelection. Nothing happens before the child has been added.
     */
    public void applySelection(boolean enabled, boolean all)
    {
        EventsListFragment listFragment = (EventsListFragment)getChildFragmentManager().findFragmentByTag(EventsListFragment.TAG);
        if (listFragment != null)
        {
            if(enabled)
            {
                if(!all)
                {
                    listFragment.enableSelection();
                } else {
                    listFragment.selectAll();
                }
            }
            else
            {
                listFragment.clearSelection();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.context_menu:
                showSelectMenu(this.contextMenuButton);
                break;
            case R.id.go_back:
                exitEditMode();
                break;
            case R.id.menu_edit_mark_read:
                // Marks the selected events of this list read, then leaves edit mode.
                getPiperActivity().getPiperController().getCommandQueue().markRead(listType, true);
                exitEditMode();
                break;
            case R.id.menu_edit_delete:
                // Delete hands off to the child's confirmation and stays in edit mode here. The
                // child's onRefreshed callback is what ends edit mode.
                getListFragment().confirmDeleteItems();
                break;
        }
    }

    private void exitEditMode()
    {
        //exit edit mode
        setEditMode(false, false);
    }

    /**
     * The header swap runs first, then the selection change in the child.
     */
    private void setEditMode(boolean enabled, boolean selectAll)
    {
        //show selection ui and enable
        toggleEditBar(enabled);
        applySelection(enabled, selectAll);
    }

    private void toggleEditBar(boolean enabled)
    {
        Resources resources = getResources();
        // The counter is reset to 0 on every toggle. onCountChanged sets the real number once the
        // child reports it.
        numberSelectedText.setText(resources.getString(R.string.events_x_selected_title, 0));

        View showing;
        final View hiding;
        if(enabled)
        {
            showing = editActions;
            hiding = startEdit;
        }
        else
        {
            showing = startEdit;
            hiding = editActions;
        }

        // The shown view starts fully transparent so it can fade in. setListener(null) removes a
        // leftover end listener from an earlier hide of this same view; without it, that listener
        // could set the view to GONE after it has just been shown.
        showing.setAlpha(0);
        showing.setVisibility(View.VISIBLE);
        showing.animate().alpha(1).setDuration(animDuration).setListener(null);
        hiding.animate().alpha(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Visibility changes only after the fade ends, so the hidden view keeps its space
                // during the animation.
                hiding.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onEmptyChanged(boolean isEmpty)
    {
        this.contextMenuButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCountChanged(int count)
    {
        // A negative count clears the label. Zero or more is formatted, for example 3 gives the
        // title string filled with 3.
        if(count < 0)
        {
            numberSelectedText.setText("");
        }
        else
        {
            numberSelectedText.setText(getResources().getString(R.string.events_x_selected_title, count));
        }
    }

    @Override
    public void onRefreshed()
    {
        // When the child refreshes, edit mode ends and the header returns to the start view.
        exitEditMode();
    }

    @Override
    public void onShown()
    {
        addListFragment();
    }

    @Override
    public void onHidden()
    {
        // Leaving the page always ends edit mode and clears the child's selection.
        setEditMode(false, false);
    }

    /**
     * Permission results are passed to every non-null child fragment, so a child that asked for a
     * permission receives its answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        //route request to children
        FragmentManager childFragmentManager = getChildFragmentManager();

        if (childFragmentManager != null)
        {
            List<Fragment> childFragments = childFragmentManager.getFragments();
            if (childFragments != null)
            {
                for (Fragment child: childFragments)
                {
                    if (child != null)
                    {
                        child.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        }
    }
}
