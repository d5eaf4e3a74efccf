package com.fenletor.usher.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.common.Network;
import com.fenletor.common.NetworkRequestListener;
import com.fenletor.common.ui.SwipeDismissListViewTouchListener;
import com.fenletor.usher.BuildConfig;
import com.fenletor.usher.R;
import com.fenletor.usher.adapter.CategoryAdapter;
import com.fenletor.usher.adapter.IvrsAdapter;
import com.fenletor.usher.adapter.NumPadAdapter;
import com.fenletor.usher.adapter.SpecialRequestAdapter;
import com.fenletor.usher.adapter.TicketListAdapter;
import com.fenletor.usher.common.AlertBuilder;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogWriter;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.model.PostWebServiceListener;
import com.fenletor.usher.model.QueueRequest;
import com.fenletor.usher.model.TicketActionRequest;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.queue.TicketGroup;
import com.fenletor.usher.queue.TicketList;
import com.fenletor.usher.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Queue screen: group navigation, action bar, live and history ticket lists, and the add and edit
 * ticket popups. Acts as the listener for its own web-service requests.
 */
public class FragmentQueue extends Fragment implements PostWebServiceListener, NetworkRequestListener {
    private static final String TAG = FragmentQueue.class.getSimpleName();

    /**
     * These values are also positions in actionList, so the buttons must be added in initAction in
     * exactly this order.
     */
    private static final int ACTION_CALL = 0;
    private static final int ACTION_SEAT = 1;
    private static final int ACTION_SKIP = 2;
    private static final int ACTION_EDIT = 3;
    private static final int ACTION_ADD = 4;

    /**
     * Base view id for the generated group buttons.
     */
    private static final int GROUP_BUTTON_ID = 100;

    List<Button> actionList;
    int selectedAction;
    boolean reviewMode;
    List<Button> groupList;
    int selectedGroup;
    TicketGroup allGroup;
    TicketGroup curGroup;
    int currentPage;
    int numOfPages;
    Ticket callTicket;

    TicketListAdapter queueAdapter;
    TicketListAdapter historyAdapter;

    Handler customizationHandler;

    View view;

    public FragmentQueue() {
        actionList = new ArrayList<>();
        selectedAction = ACTION_CALL;
        reviewMode = false;
        groupList = new ArrayList<>();
        selectedGroup = 0;    // "All" by default
        currentPage = 0;
        numOfPages = 0;
    }

    /**
     * Codes passed back through onSuccess to say which request finished.
     */
    public static final int WEBSERVICE_UPDATE_TICKET = 0;
    public static final int WEBSERVICE_CALL_TICKET = 1;
    public static final int WEBSERVICE_SEAT_TICKET = 2;
    public static final int WEBSERVICE_SKIP_TICKET = 3;

    /**
     * Tickets marked in beta builds through the skip action. The header shows them until the beta
     * skip button clears the list.
     */
    List<Ticket> highlightList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_queue, container, false);

        // Order matters. initAction and initQueue need the inflated view, initQueue builds
        // allGroup and the header rows, and refreshQueue(allGroup) sets curGroup. The no-argument
        // refreshQueue relies on curGroup being set.
        initCustomization();
        initAction();
        initQueue();
        refreshQueue(allGroup);

        final DisplayMetrics displayMetrics;
        displayMetrics = getResources().getDisplayMetrics();
        Log.i(TAG, "onCreateView: " + displayMetrics.scaledDensity);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed. onPause clears it, so outside updates reach this fragment
        // only while it is visible.
        QueueListInstance.getInstance().setFragmentQueue(this);

        Log.i(TAG, "onResume: ");

        // Refresh ticket panel
        WebService.getInstance(getActivity()).new UpdateTicketPanelWebServiceTask().execute(this);

        // Set screen for sound player
        SoundPlayer.getInstance().setScreen(SoundPlayer.ACTIVITY_QUEUE);
    }

    @Override
    public void onPause() {
        super.onPause();

        QueueListInstance.getInstance().setFragmentQueue(null);

        Log.i(TAG, "onPause: ");

        // Set screen for sound player
        SoundPlayer.getInstance().setScreen(SoundPlayer.ACTIVITY_OTHER);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the fragment drops the layout. Any handler, dialog or web-service callback
        // that later touches view will throw; initCustomization's retry and onSuccess catch that.
        view = null;
    }

    private void initCustomization() {
        initCustomization(true);
    }

    /**
     * When the remote customization is not loaded yet, one retry runs after 5 seconds with retry
     * false, so it never reschedules itself. A later successful load cancels any pending retry.
     */
    private void initCustomization(boolean retry) {
        QueueCustomization qc = QueueCustomization.getInstance();

        if (qc.isConfigLoadSuccess()) {
            if (customizationHandler != null) {
                customizationHandler.removeCallbacksAndMessages(null);
                customizationHandler = null;
            }

            // Navigation bar panel
            view.findViewById(R.id.navigation_bar).setBackgroundColor(Color.parseColor(qc.getBackground()));
            view.findViewById(R.id.queue_group).setBackgroundColor(Color.parseColor(qc.getBackground()));

            // Queue list header container
            view.findViewById(R.id.queue_list_header_container).setBackgroundColor(Color.parseColor(qc.getBackground()));
            view.findViewById(R.id.history_list_header_container).setBackgroundColor(Color.parseColor(qc.getBackground()));

            // Bottom review button
            view.findViewById(R.id.action_history_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
            ((Button) view.findViewById(R.id.action_history_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));

            view.findViewById(R.id.action_history_back_button).setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
            ((Button) view.findViewById(R.id.action_history_back_button)).setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
        } else if (retry) {
            customizationHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The delayed run can fire after onDestroyView has cleared view. The resulting
                    // exception is caught here instead of crashing.
                    try {
                        initCustomization(false);
                        initCustomizationGroupHeader();
                        refreshActionBarCustomization();
                    } catch (Exception e) {
                        Log.i(TAG, "Changed tabs before refresh");
                    }
                }
            };
            customizationHandler.postDelayed(runnable, 5000);
        }
    }

    /**
     * Wires and colours the scroll buttons of both the queue header and the history header. When
     * page layout is off, the paging controls are hidden and only the "top" button stays.
     */
    private void initCustomizationGroupHeader() {
        // Queue Group Header Text View
        RelativeLayout queueHeaderContainer = (RelativeLayout) view.findViewById(R.id.queue_list_header_container);
        RelativeLayout queueHeader = (RelativeLayout) queueHeaderContainer.findViewById(R.id.queue_header_layout);

        TextView queueTitle = (TextView) queueHeader.findViewById(R.id.queue_header_title);
        TextView queueSubtitle = (TextView) queueHeader.findViewById(R.id.queue_header_subtitle);
        TextView queueStatus = (TextView) queueHeader.findViewById(R.id.queue_header_status);
        TextView queuePeople = (TextView) queueHeader.findViewById(R.id.queue_header_people);
        TextView queuePage = (TextView) queueHeader.findViewById(R.id.queue_header_page);
        TextView queueIndex = (TextView) queueHeader.findViewById(R.id.queue_header_index);

        Button scrollBottom = (Button) queueHeader.findViewById(R.id.scroll_bottom_button);
        Button scrollDown = (Button) queueHeader.findViewById(R.id.scroll_down_button);
        Button scrollUp = (Button) queueHeader.findViewById(R.id.scroll_up_button);
        Button scrollTop = (Button) queueHeader.findViewById(R.id.scroll_top_button);

        if (QueueConfig.getInstance().isPageLayout()) {
            scrollBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jump to the last page, or to page 0 when the group has no pages. For
                    // example, 4 pages gives page 3.
                    currentPage = (numOfPages > 0) ? numOfPages - 1 : 0;
                    refreshQueue();
                    queueAdapter.setPage(currentPage);
                }
            });
            scrollDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No upper bound here. refreshQueue clamps currentPage to the last page before
                    // the adapter is given the page.
                    currentPage++;
                    refreshQueue();
                    queueAdapter.setPage(currentPage);
                }
            });
            scrollUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refreshQueue clamps only the upper end. The lower bound comes from
                    // refreshQueueScrollUI, which disables this button on page 0.
                    currentPage--;
                    refreshQueue();
                    queueAdapter.setPage(currentPage);
                }
            });
        } else {
            scrollBottom.setVisibility(View.GONE);
            scrollDown.setVisibility(View.GONE);
            scrollUp.setVisibility(View.GONE);
            queuePage.setVisibility(View.GONE);
            queueIndex.setVisibility(View.GONE);
        }
        scrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QueueConfig.getInstance().isPageLayout()) {
                    currentPage = 0;
                    refreshQueue();
                    queueAdapter.setPage(currentPage);
                } else {
                    ListView queueList = (ListView) view.findViewById(R.id.queue_list);
                    queueList.setSelectionAfterHeaderView();
                }
            }
        });

        if (BuildConfig.betaFunctions) {
            ((Button) queueHeader.findViewById(R.id.skip_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the highlighted tickets, clears the list and returns to CALL. No web
                    // request is sent from here.
                    String highlightString = getString(R.string.queue_header_highlight);
                    for (int i = 0; i < highlightList.size(); i++) {
                        Ticket ticket = highlightList.get(i);
                        if (i != 0) {
                            highlightString += ", ";
                        }
                        highlightString += ticket.getFullTicket();
                    }

                    Toast.makeText(getActivity(), highlightString, Toast.LENGTH_LONG).show();
                    highlightList.clear();

                    selectedAction = ACTION_CALL;
                    refreshActionBarCustomization();

                    refreshQueue();
                }
            });
        }

        // Queue History Group Header Text View
        RelativeLayout historyHeaderContainer = (RelativeLayout) view.findViewById(R.id.history_list_header_container);
        RelativeLayout historyHeader = (RelativeLayout) historyHeaderContainer.findViewById(R.id.queue_header_layout);

        TextView historyTitle = (TextView) historyHeader.findViewById(R.id.queue_header_title);
        TextView historySubtitle = (TextView) historyHeader.findViewById(R.id.queue_header_subtitle);
        TextView historyStatus = (TextView) historyHeader.findViewById(R.id.queue_header_status);
        TextView historyPeople = (TextView) historyHeader.findViewById(R.id.queue_header_people);
        TextView historyPage = (TextView) historyHeader.findViewById(R.id.queue_header_page);
        TextView historyIndex = (TextView) historyHeader.findViewById(R.id.queue_header_index);

        Button historyScrollBottom = (Button) historyHeader.findViewById(R.id.scroll_bottom_button);
        Button historyScrollDown = (Button) historyHeader.findViewById(R.id.scroll_down_button);
        Button historyScrollUp = (Button) historyHeader.findViewById(R.id.scroll_up_button);
        Button historyScrollTop = (Button) historyHeader.findViewById(R.id.scroll_top_button);

        if (QueueConfig.getInstance().isPageLayout()) {
            historyScrollBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage = (numOfPages > 0) ? numOfPages - 1 : 0;
                    refreshQueue();
                    historyAdapter.setPage(currentPage);
                }
            });
            historyScrollDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage++;
                    refreshQueue();
                    historyAdapter.setPage(currentPage);
                }
            });
            historyScrollUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage--;
                    refreshQueue();
                    historyAdapter.setPage(currentPage);
                }
            });
        } else {
            historyScrollBottom.setVisibility(View.GONE);
            historyScrollDown.setVisibility(View.GONE);
            historyScrollUp.setVisibility(View.GONE);
            historyPage.setVisibility(View.GONE);
            historyIndex.setVisibility(View.GONE);
        }
        historyScrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QueueConfig.getInstance().isPageLayout()) {
                    currentPage = 0;
                    refreshQueue();
                    historyAdapter.setPage(currentPage);
                } else {
                    ListView historyList = (ListView) view.findViewById(R.id.history_list);
                    historyList.setSelectionAfterHeaderView();
                }
            }
        });

        QueueCustomization qc = QueueCustomization.getInstance();

        if (qc.isConfigLoadSuccess()) {
            // Group Header
            queueTitle.setTextColor(Color.parseColor(qc.getFont()));
            queueSubtitle.setTextColor(Color.parseColor(qc.getFont()));
            queueStatus.setTextColor(Color.parseColor(qc.getFont()));
            queuePeople.setTextColor(Color.parseColor(qc.getFont()));
            queuePage.setTextColor(Color.parseColor(qc.getFont()));
            queueIndex.setTextColor(Color.parseColor(qc.getFont()));

            historyTitle.setTextColor(Color.parseColor(qc.getFont()));
            historySubtitle.setTextColor(Color.parseColor(qc.getFont()));
            historyStatus.setTextColor(Color.parseColor(qc.getFont()));
            historyPeople.setTextColor(Color.parseColor(qc.getFont()));
            historyPage.setTextColor(Color.parseColor(qc.getFont()));
            historyIndex.setTextColor(Color.parseColor(qc.getFont()));

            // Scroll buttons
            scrollBottom.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_bottom_dark : R.drawable.icon_scroll_bottom);
            scrollDown.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_down_dark : R.drawable.icon_scroll_down);
            scrollUp.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_up_dark : R.drawable.icon_scroll_up);
            scrollTop.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_top_dark : R.drawable.icon_scroll_top);

            historyScrollBottom.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_bottom_dark : R.drawable.icon_scroll_bottom);
            historyScrollDown.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_down_dark : R.drawable.icon_scroll_down);
            historyScrollUp.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_up_dark : R.drawable.icon_scroll_up);
            historyScrollTop.setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_top_dark : R.drawable.icon_scroll_top);

            // Beta highlight block
            if (BuildConfig.betaFunctions) {
                ((TextView) queueHeader.findViewById(R.id.queue_header_highlight)).setTextColor(Color.parseColor(qc.getFont()));
                queueHeader.findViewById(R.id.skip_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                ((Button) queueHeader.findViewById(R.id.skip_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            }

            // Navigation bar
            refreshNavigationBarCustomization();
        }
    }

    /**
     * Selected group gets the selected colours, "All" gets the default colours, and every other
     * group gets its own configured colours.
     */
    private void refreshNavigationBarCustomization() {
        QueueCustomization qc = QueueCustomization.getInstance();

        if (qc.isConfigLoadSuccess()) {
            for (int i = 0; i < groupList.size(); i++) {
                Button curButton = groupList.get(i);
                if (i == selectedGroup) {
                    curButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                    curButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
                } else {
                    if (i == 0) {
                        curButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                        curButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
                    } else {
                        // Button i pairs with colour entry i - 1 because position 0 is the "All"
                        // button. Both colour lists need at least groupList.size() - 1 entries.
                        curButton.setBackgroundColor(Color.parseColor(qc.getQueueGroupBG().get(i - 1)));
                        curButton.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(i - 1)));
                    }

                }
            }
        }
    }

    private void initAction() {
        // Assign each button
        actionList.clear();
        Button callButton = (Button) view.findViewById(R.id.action_call_button);
        Button seatButton = (Button) view.findViewById(R.id.action_seat_button);
        Button skipButton = (Button) view.findViewById(R.id.action_skip_button);
        Button editButton = (Button) view.findViewById(R.id.action_edit_button);
        Button addButton = (Button) view.findViewById(R.id.action_add_button);

        actionList.add(callButton);
        actionList.add(seatButton);
        actionList.add(skipButton);
        actionList.add(editButton);
        actionList.add(addButton);

        if ("stable".matches("ngauKee")) {
            addButton.setVisibility(View.GONE);
        }

        for (int i = 0; i < actionList.size(); i++) {
            Button curButton = actionList.get(i);
            final int pos = i;
            curButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing changes when the service is disabled; an error is logged instead.
                    if (QueueConfig.getInstance().getServiceEnabled()) {
                        selectedAction = pos;

                        refreshActionBarCustomization();

                        switch (pos) {
                            case FragmentQueue.ACTION_CALL:
                                break;
                            case FragmentQueue.ACTION_SEAT:
                                break;
                            case FragmentQueue.ACTION_SKIP:
                                // The auto-skip prompt appears only when the config keeps called
                                // tickets. Choosing manual skip dismisses the dialog with SKIP
                                // still selected, so later row taps skip one ticket each.
                                if (QueueConfig.getInstance().getSkipCalledTicketKeep() > 0) {
                                    AlertBuilder builder = new AlertBuilder(getActivity());
                                    builder.setMessage(getString(R.string.auto_skip_confirmation))
                                            .setCancelable(false)
                                            .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    selectedAction = ACTION_CALL;
                                                    refreshActionBarCustomization();
                                                }

                                            })
                                            .setNeutralButton(getString(R.string.dialog_manual_skip), null)
                                            .setPositiveButton(getString(R.string.dialog_auto_skip), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Auto skip is a single request with no ticket. The
                                                    // action bar then returns to CALL.
                                                    WebService.getInstance(getActivity()).new SkipCalledTicketsWebServiceTask().execute();
                                                    selectedAction = ACTION_CALL;
                                                    refreshActionBarCustomization();
                                                }

                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                                break;
                            case FragmentQueue.ACTION_EDIT:
                                break;
                            case FragmentQueue.ACTION_ADD:
                                View popupView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_ticket, null);

                                final PopupWindow popupWindow;
                                // Landscape uses a fixed dialog width, while portrait spans the
                                // full width. The popup is focusable in both cases.
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    popupWindow = new PopupWindow(popupView,
                                            getActivity().getResources().getDimensionPixelSize(R.dimen.add_ticket_dialog_width),
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            true);
                                } else {
                                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                }
                                popupWindow.showAtLocation((View) view.findViewById(R.id.topLevelLayout), Gravity.CENTER, 0, 0);
                                // Filled in after showing. Dismissing it by any route resets the
                                // action to CALL.
                                initAddTicketPopup(popupWindow);
                                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        selectedAction = ACTION_CALL;
                                        refreshActionBarCustomization();
                                    }
                                });
                                break;
                        }
                    } else {
                        LogWriter.getInstance().appendErrorToLog(getActivity(), getString(R.string.service_disabled_error), true);
                    }
                }
            });
        }

        refreshActionBarCustomization();
    }

    /**
     * Highlights only the button at selectedAction.
     */
    private void refreshActionBarCustomization() {
        QueueCustomization qc = QueueCustomization.getInstance();

        if (qc.isConfigLoadSuccess()) {
            for (int i = 0; i < actionList.size(); i++) {
                Button curButton = actionList.get(i);
                if (i == selectedAction) {
                    curButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                    curButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
                } else {
                    curButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                    curButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
                }
            }
        }
    }

    public void doAction(Ticket ticket) {
        if (QueueConfig.getInstance().getServiceEnabled()) {
            final int column = ticket.getGroup();
            final String callNumber = ticket.getTicketNumber();
            final String numOfPeople = ticket.getNumOfPeople();
            // In review mode only EDIT does anything; call, seat and skip are ignored.
            if (selectedAction == ACTION_CALL) {
                if (!reviewMode) {
                    final TicketActionRequest request = new TicketActionRequest(callNumber, column, numOfPeople);
                    if ("stable".matches("ngauKee")) {
                        ConfigManager configManager = ConfigManager.getInstance(getActivity());
                        SharedPreferences pref = configManager.getConfigPref();
                        request.setCounter(pref.getString(getString(R.string.pref_counter), getString(R.string.def_counter)));
                    }
                    request.setListener(this);
                    // Remembered so onSuccess can play the call sound for this ticket once the
                    // server confirms.
                    callTicket = ticket;
                    WebService.getInstance(getActivity()).new CallTicketWebServiceTask().execute(request);
                }
            } else if (selectedAction == ACTION_SEAT) {
                if (!reviewMode) {
                    final Network.Request.Seated request = new Network.Request.Seated(ticket, this);
                    // Seating a ticket that was never called needs a confirmation first.
                    if (ticket.isTicketCalled()) {
                        WebService.getInstance(getActivity()).new SeatTicketWebServiceTask().execute(request);
                    } else {
                        AlertBuilder builder = new AlertBuilder(getActivity());
                        builder.setMessage(String.format(getString(R.string.not_called_yet_seat), ticket.getFullTicket()))
                                .setNegativeButton(getString(R.string.dialog_cancel), null)
                                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebService.getInstance(getActivity()).new SeatTicketWebServiceTask().execute(request);
                                    }

                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else if (selectedAction == ACTION_SKIP) {
                if (!reviewMode) {
                    // In beta builds the skip action toggles the ticket in the highlight list
                    // instead of sending a skip request.
                    if (BuildConfig.betaFunctions) {
                        if (highlightList.contains(ticket)) {
                            highlightList.remove(ticket);
                        } else {
                            highlightList.add(ticket);
                        }
                        refreshQueue();
                    } else {
                        final TicketActionRequest request = new TicketActionRequest(callNumber, column, numOfPeople);
                        request.setListener(this);
                        AlertBuilder builder = new AlertBuilder(getActivity());
                        builder.setMessage(String.format(getString(R.string.not_called_yet_skip), ticket.getFullTicket()))
                                .setNegativeButton(getString(R.string.dialog_cancel), null)
                                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebService.getInstance(getActivity()).new SkipTicketWebServiceTask().execute(request);
                                    }

                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else if (selectedAction == ACTION_EDIT) {
                View popupView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_ticket, null);

                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                if ("stable".matches("ngauKee")) {
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                }
                popupWindow.showAtLocation((View) view.findViewById(R.id.topLevelLayout), Gravity.CENTER, 0, 0);

                initEditTicketPopup(popupWindow, ticket);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        selectedAction = ACTION_CALL;
                        refreshActionBarCustomization();
                    }
                });
            }
        } else {
            LogWriter.getInstance().appendErrorToLog(getActivity(), getString(R.string.service_disabled_error), true);
        }
    }

    private void initQueue() {
        groupList.clear();
        // The same header layout is inflated twice, once for the queue list and once for the
        // history list. Lookups therefore go through the container, because both copies share the
        // same ids.
        RelativeLayout queueHeader = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.queue_group_header, null);
        final RelativeLayout queueHeaderContainer = (RelativeLayout) view.findViewById(R.id.queue_list_header_container);
        queueHeaderContainer.addView(queueHeader);

        RelativeLayout historyHeader = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.queue_group_header, null);
        final RelativeLayout historyHeaderContainer = (RelativeLayout) view.findViewById(R.id.history_list_header_container);
        historyHeaderContainer.addView(historyHeader);

        Button allGroupsButton = (Button) view.findViewById(R.id.queue_all);
        groupList.add(allGroupsButton);

        List<TicketGroup> ticketGroups = QueueConfig.getInstance().getQueueTypeList();

        allGroup = new TicketGroup();
        // Group for the "All" button at position 0. It is created here and never taken from the
        // configured list.
        allGroup.setPrefixID("100");
        allGroup.setPrefixLabel("ALL");
        allGroup.setQueueLabel("ALL");
        allGroup.setMin(1);
        allGroup.setMax(-1);

        LinearLayout navigationBar = (LinearLayout) view.findViewById(R.id.navigation_bar);

        for (int i = 0; i < ticketGroups.size(); i++) {
            final TicketGroup ticketGroup = ticketGroups.get(i);
            Button button = new Button(getActivity());
            // View ids start at GROUP_BUTTON_ID. For example, the third group (i = 2) gets id 102.
            button.setId(i + GROUP_BUTTON_ID);
            button.setText(ticketGroup.getPrefixLabel());
            button.setTypeface(null, Typeface.BOLD);
            button.setTextSize(33f);

            LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.queue_group_button_height));
            button_layout.setMargins(3, 0, 3, 3);
            button.setLayoutParams(button_layout);

            // Position 0 in groupList is the "All" button, so configured group i sits at i + 1.
            // refreshNavigationBarCustomization compares against this value.
            final int curGroupPos = i + 1;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGroup = curGroupPos;
                    refreshQueue(ticketGroup);
                    queueAdapter.setPage(currentPage);
                }
            });
            groupList.add(button);

            navigationBar.addView(button);
        }

        allGroupsButton.setTextSize(33f);
        allGroupsButton.setTypeface(null, Typeface.BOLD);
        allGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGroup = 0;
                refreshQueue(allGroup);
                queueAdapter.setPage(currentPage);
            }
        });

        // Hide navigation bar if only one prefix exists
        if (ticketGroups.size() == 1) {
            // Zero-size params plus INVISIBLE keep the single-prefix bar from taking any space.
            ScrollView navigation_view = (ScrollView) view.findViewById(R.id.navigation_view);
            navigation_view.setLayoutParams(new LinearLayout.LayoutParams(0,0));
            navigation_view.setVisibility(View.INVISIBLE);
        }

        final ListView queueList = (ListView) view.findViewById(R.id.queue_list);
        final ListView historyList = (ListView) view.findViewById(R.id.history_list);

        final Button historyButton = (Button) view.findViewById(R.id.action_history_button);
        final Button historyBackButton = (Button) view.findViewById(R.id.action_history_back_button);

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering review mode swaps the queue header, list and button for the history
                // ones and restarts at page 0.
                reviewMode = true;
                currentPage = 0;
                queueHeaderContainer.setVisibility(View.GONE);
                queueList.setVisibility(View.GONE);
                historyButton.setVisibility(View.GONE);
                historyHeaderContainer.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.VISIBLE);
                historyBackButton.setVisibility(View.VISIBLE);
                refreshQueue();
                // The history table is filled only by the review request; its answer refreshes
                // the list again.
                WebService.getInstance(getActivity()).new ReviewTicketsWebServiceTask().execute(new Network.Request.ReviewTickets(FragmentQueue.this));
            }
        });

        historyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving review mode restores the queue views and restarts at page 0.
                reviewMode = false;
                currentPage = 0;
                queueHeaderContainer.setVisibility(View.VISIBLE);
                queueList.setVisibility(View.VISIBLE);
                historyButton.setVisibility(View.VISIBLE);
                historyHeaderContainer.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyBackButton.setVisibility(View.GONE);
                refreshQueue();
            }
        });

        // Must run after both headers have been added above, since it looks their views up through
        // the containers.
        initCustomizationGroupHeader();
    }

    public void refreshQueue() {
        refreshQueue(curGroup);
    }

    public void refreshQueue(TicketGroup queueGroup) {
        curGroup = queueGroup;

        // The page count depends on whether the history or the live queue is shown.
        numOfPages = queueGroup.getNumOfPages(reviewMode);
        if (currentPage > numOfPages - 1) {
            // Clamp the page after the page count changes. For example, with 3 pages and
            // currentPage 5 this gives 2; with 0 pages it gives 0, never -1.
            currentPage = (numOfPages - 1 > 0) ? numOfPages - 1 : 0;
        }

        RelativeLayout queueHeaderContainer = (RelativeLayout) view.findViewById(R.id.queue_list_header_container);
        RelativeLayout queueHeader = (RelativeLayout) queueHeaderContainer.findViewById(R.id.queue_header_layout);

        TextView queueTitle = (TextView) queueHeader.findViewById(R.id.queue_header_title);
        TextView queueSubtitle = (TextView) queueHeader.findViewById(R.id.queue_header_subtitle);
        TextView queuePeople = (TextView) queueHeader.findViewById(R.id.queue_header_people);
        TextView queueIndex = (TextView) queueHeader.findViewById(R.id.queue_header_index);

        queueTitle.setText(queueGroup.getQueueLabel());
        queueSubtitle.setText("");
        queuePeople.setText(queueGroup.getNumOfWaitingPeople() + "");
        // Shown one-based, and an empty group still reads "1 / 1". For example, currentPage 0 with
        // 3 pages shows "1 / 3".
        queueIndex.setText((currentPage + 1) + " / " + (numOfPages > 0 ? numOfPages : 1));

        if (BuildConfig.betaFunctions) {
            TextView queueHighlight = (TextView) queueHeader.findViewById(R.id.queue_header_highlight);
            Button skipButton = (Button) queueHeader.findViewById(R.id.skip_button);
            if (highlightList.size() == 0) {
                queueHighlight.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
            } else {
                queueHighlight.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                String highlightString = getString(R.string.queue_header_highlight);
                // Joins the highlighted tickets after the label with ", ". For example, two
                // tickets read as label + "A1, A2".
                for (int i = 0; i < highlightList.size(); i++) {
                    Ticket ticket = highlightList.get(i);
                    if (i != 0) {
                        highlightString += ", ";
                    }
                    highlightString += ticket.getFullTicket();
                }
                queueHighlight.setText(highlightString);
            }
        }

        RelativeLayout historyHeaderContainer = (RelativeLayout) view.findViewById(R.id.history_list_header_container);
        RelativeLayout historyHeader = (RelativeLayout) historyHeaderContainer.findViewById(R.id.queue_header_layout);

        TextView historyTitle = (TextView) historyHeader.findViewById(R.id.queue_header_title);
        TextView historySubtitle = (TextView) historyHeader.findViewById(R.id.queue_header_subtitle);
        TextView historyPeople = (TextView) historyHeader.findViewById(R.id.queue_header_people);
        TextView historyIndex = (TextView) historyHeader.findViewById(R.id.queue_header_index);

        historyTitle.setText(queueGroup.getQueueLabel());
        historySubtitle.setText("");
        historyPeople.setText(queueGroup.getNumOfWaitingPeople() + "");
        historyIndex.setText((currentPage + 1) + " / " + (numOfPages > 0 ? numOfPages : 1));

        refreshNavigationBarCustomization();

        refreshQueueScrollUI();

        updateQueueList();

        updateHistoryList();
    }

    /**
     * Applies to whichever header is visible: history in review mode, queue otherwise.
     */
    public void refreshQueueScrollUI() {
        RelativeLayout queueHeaderContainer;
        if (reviewMode) {
            queueHeaderContainer = (RelativeLayout) view.findViewById(R.id.history_list_header_container);
        } else {
            queueHeaderContainer = (RelativeLayout) view.findViewById(R.id.queue_list_header_container);
        }
        RelativeLayout queueHeader = (RelativeLayout) queueHeaderContainer.findViewById(R.id.queue_header_layout);

        Button scrollBottom = (Button) queueHeader.findViewById(R.id.scroll_bottom_button);
        Button scrollDown = (Button) queueHeader.findViewById(R.id.scroll_down_button);
        Button scrollUp = (Button) queueHeader.findViewById(R.id.scroll_up_button);
        Button scrollTop = (Button) queueHeader.findViewById(R.id.scroll_top_button);

        // Enabled only when there is a later page. For example, with 3 pages it is enabled on
        // pages 0 and 1 and disabled on page 2; with 1 page it is always disabled.
        if (numOfPages > 1 && currentPage < numOfPages - 1) {
            scrollBottom.setEnabled(true);
            scrollBottom.setAlpha(1f);
        } else {
            scrollBottom.setEnabled(false);
            scrollBottom.setAlpha(0.3f);
        }

        if (currentPage + 1 < numOfPages) {
            scrollDown.setEnabled(true);
            scrollDown.setAlpha(1f);
        } else {
            scrollDown.setEnabled(false);
            scrollDown.setAlpha(0.3f);
        }

        if (currentPage > 0) {
            scrollUp.setEnabled(true);
            scrollUp.setAlpha(1f);
        } else {
            scrollUp.setEnabled(false);
            scrollUp.setAlpha(0.3f);
        }

        if (QueueConfig.getInstance().isPageLayout()) {
            // In page layout "top" means page 0, so it is enabled only when past the first page.
            if (numOfPages > 1 && currentPage > 0) {
                scrollTop.setEnabled(true);
                scrollTop.setAlpha(1f);
            } else {
                scrollTop.setEnabled(false);
                scrollTop.setAlpha(0.3f);
            }
        } else {
            // In scroll layout "top" depends on the list's scroll position, not on the page
            // number.
            ListView queueList;
            if (reviewMode) {
                queueList = (ListView) view.findViewById(R.id.history_list);
            } else {
                queueList = (ListView) view.findViewById(R.id.queue_list);
            }
            View firstItem = queueList.getChildAt(0);
            if (firstItem !=  null) {
                // Estimates the scroll offset by assuming every row is as tall as the first
                // visible one. Only whether it is zero matters. For example, position 3, row
                // height 100 and top -40 give 340.
                int scrollY = (-firstItem.getTop()) + queueList.getFirstVisiblePosition() * firstItem.getHeight();
                if (scrollY == 0) {
                    scrollTop.setEnabled(false);
                    scrollTop.setAlpha(0.3f);
                } else {
                    scrollTop.setEnabled(true);
                    scrollTop.setAlpha(1f);
                }
            } else {
                scrollTop.setEnabled(false);
                scrollTop.setAlpha(0.3f);
            }
        }
    }

    private void updateQueueList() {
        // The first call creates the adapter and the list listeners. Later calls only swap the
        // group and notify the adapter.
        if (queueAdapter == null) {
            final ListView queueList = (ListView) view.findViewById(R.id.queue_list);
            queueList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Only refreshes the buttons once a row is laid out, since the scroll check
                    // needs a first child.
                    View firstItem = view.getChildAt(0);
                    if (firstItem !=  null) {
                        refreshQueueScrollUI();
                    }
                }
            });
            queueAdapter = new TicketListAdapter(getActivity(), curGroup, false);
            queueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    doAction((Ticket) queueAdapter.getItem(position));
                }
            });
            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            queueList,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    // Every row can be swiped.
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions, boolean[] swipeRight) {
                                    // swipeRight is indexed in parallel with
                                    // reverseSortedPositions. A right swipe seats the ticket and a
                                    // left swipe skips it, with no confirmation dialog, unlike
                                    // doAction.
                                    for (int i = 0; i < reverseSortedPositions.length; i++) {
                                        Ticket ticket = (Ticket)listView.getAdapter().getItem(reverseSortedPositions[i]);
                                        int column = ticket.getGroup();
                                        String callNumber = ticket.getTicketNumber();
                                        String numOfPeople = ticket.getNumOfPeople();

                                        TicketActionRequest request = new TicketActionRequest(callNumber, column, numOfPeople);
                                        request.setListener(FragmentQueue.this);

                                        if (swipeRight[i]) {
                                            WebService.getInstance(getActivity()).new SeatTicketWebServiceTask().execute(new Network.Request.Seated(ticket, FragmentQueue.this));
                                        }
                                        else {
                                            WebService.getInstance(getActivity()).new SkipTicketWebServiceTask().execute(request);
                                        }
                                    }
                                }
                            });
            queueList.setOnTouchListener(touchListener);

            // Pass the laid-out list height to the adapter, then attach it
            ViewTreeObserver observer = queueList.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    queueAdapter.setTotalHeight(queueList.getHeight());
                    queueList.setAdapter(queueAdapter);

                    queueList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            queueAdapter.setCurGroup(curGroup);
            queueAdapter.setPage(currentPage);
        }

        if (QueueListInstance.getInstance().getQueueTable().size() != 0) {
            for (int i = 1; i < groupList.size(); i++) {
                // Group button i shows queue table entry i - 1, since button 0 is "All". The table
                // needs at least groupList.size() - 1 entries.
                TicketList ticketList = QueueListInstance.getInstance().getQueueTable().get(i-1);
                String s;
                if (ticketList.getTicketList().size() != 0) {
                    // Label is the prefix text plus the ticket number of the first ticket, such as
                    // prefix "A" and number "12" giving "A12". Integer.parseInt throws if the
                    // ticket's prefix is not numeric.
                    s = QueueConfig.getInstance().getPrefixByPrefixId(Integer.parseInt(ticketList.getTicketList().get(0).getPrefix()))
                            + ticketList.getTicketList().get(0).getTicketNumber();
                } else {
                    // An empty list shows only the prefix for index i - 1.
                    s = QueueConfig.getInstance().getPrefixByPrefixId(i-1);
                }
                // Update queue group buttons with the first person of every prefix
                groupList.get(i).setText(s);
            }
        }
    }

    /**
     * The history list gets no swipe handler. Row taps go to doAction, where review mode limits
     * them to EDIT.
     */
    private void updateHistoryList() {
        final ListView queueList = (ListView) view.findViewById(R.id.history_list);

        if (historyAdapter == null) {
            historyAdapter = new TicketListAdapter(getActivity(), curGroup, true);
            queueList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    View firstItem = view.getChildAt(0);
                    if (firstItem !=  null) {
                        refreshQueueScrollUI();
                    }
                }
            });
            queueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    doAction((Ticket) historyAdapter.getItem(position));
                }
            });

            // Pass the laid-out list height to the adapter, then attach it
            ViewTreeObserver observer = queueList.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    historyAdapter.setTotalHeight(queueList.getHeight());
                    queueList.setAdapter(historyAdapter);

                    queueList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            historyAdapter.setCurGroup(curGroup);
            historyAdapter.setPage(currentPage);
            // Pass the laid-out list height to the adapter, then attach it
            ViewTreeObserver observer = queueList.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    historyAdapter.setTotalHeight(queueList.getHeight());
                    queueList.setAdapter(historyAdapter);

                    queueList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    private void initAddTicketPopup(final PopupWindow popupWindow) {
        final View popupView = popupWindow.getContentView();
        final QueueCustomization qc = QueueCustomization.getInstance();

        final Button numOfPpl = (Button) popupView.findViewById(R.id.num_of_ppl_box);
        final Button telNo;
        // telNo stays null when phone input is off, and the number pad is built with that null.
        if (QueueConfig.getInstance().isInputTel()) {
            telNo = (Button) popupView.findViewById(R.id.tel_no_box);
            popupView.findViewById(R.id.add_ticket_tel_layout).setVisibility(View.VISIBLE);
        } else {
            telNo = null;
            popupView.findViewById(R.id.add_ticket_tel_layout).setVisibility(View.GONE);
        }
        Button cancelButton = (Button) popupView.findViewById(R.id.add_ticket_cancel_button);

        if (qc.isConfigLoadSuccess()) {
            cancelButton.setBackgroundColor(Color.parseColor(qc.getBackground()));
            cancelButton.setTextColor(Color.parseColor(qc.getFont()));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // One flag per configured special request. The index of a flag is the id that gets sent.
        int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
        final boolean[] specialRequest = new boolean[specialRequestListLength];

        final Button submitButton = (Button) popupView.findViewById(R.id.add_ticket_submit_button);
        if (qc.isConfigLoadSuccess()) {
            submitButton.setBackgroundColor(Color.parseColor(qc.getBackground()));
            submitButton.setTextColor(Color.parseColor(qc.getFont()));
        }

        final GridView numPad = (GridView) popupView.findViewById(R.id.numpad_gridview);
        // The number pad receives the people and phone boxes; telNo may be null here.
        final NumPadAdapter numPadAdapter = new NumPadAdapter(getActivity(), numOfPpl, telNo, false);
        numPad.setAdapter(numPadAdapter);

        final ListView specialRequestListView = (ListView) popupView.findViewById(R.id.special_request_list);
        SpecialRequestAdapter specialRequestAdapter = new SpecialRequestAdapter(getActivity(), specialRequest);

        specialRequestListView.setAdapter(specialRequestAdapter);

        final GridView categoryGridView = (GridView) popupView.findViewById(R.id.category_gridview);
        // Assumes the host activity is MainActivity; the cast throws otherwise.
        final Period period = ((MainActivity)getActivity()).getPeriod();
        final CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), period);
        if (((MainActivity)getActivity()).isHasCategory()) {
            categoryGridView.setAdapter(categoryAdapter);
            categoryGridView.setVisibility(View.VISIBLE);
            int categorySize = period.getCategoryForToday().size();
            // Two columns when there are 1, 2 or 4 categories; otherwise the layout's column count
            // is used.
            if (categorySize <= 2 || categorySize == 4) {
                categoryGridView.setNumColumns(2);
            }
        }

        final GridView ivrsGridView = (GridView) popupView.findViewById(R.id.ivrs_gridview);
        final IvrsAdapter ivrsAdapter = new IvrsAdapter(getActivity());
        if (QueueConfig.getInstance().hasIvrs()) {
            ivrsGridView.setAdapter(ivrsAdapter);
            ivrsGridView.setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String validationError = addTicketValidationCheck(popupView);
                if (validationError.isEmpty()) {
                    QueueRequest queueRequest = new QueueRequest();
                    queueRequest.setPpl(numOfPpl.getText().toString());
                    // The ticket column is derived from the party size. The validation above makes
                    // sure the text is non-empty before parsing.
                    queueRequest.setTicketColumn(QueueConfig.getInstance().getTicketColumn
                            (Integer.parseInt(numOfPpl.getText().toString())));
                    String specialRequestString = "";
                    // Builds a comma list of the chosen indices. For example, flags [true, false,
                    // true] give "0,2", and no flags give "".
                    for (int i = 0; i < specialRequest.length; i++) {
                        if (specialRequest[i]) {
                            if (specialRequestString.length() > 0) {
                                specialRequestString += ",";
                            }
                            specialRequestString += i;
                        }
                    }
                    queueRequest.setSpecialRequestString(specialRequestString);
                    if (((MainActivity) getActivity()).isHasCategory()) {
                        queueRequest.setCategory(categoryAdapter.getSelectedCategoryCode());
                    }
                    // Fast pass is sent as "1" only when the number pad reports it; otherwise the
                    // field is left unset.
                    if (numPadAdapter.isFastpass()) {
                        queueRequest.setFastpass("1");
                    }
                    if (QueueConfig.getInstance().isInputTel()) {
                        // telNo is non-null only when isInputTel() was true while the popup was
                        // built. The same check guards this call.
                        queueRequest.setTel(telNo.getText().toString());
                    }
                    if (QueueConfig.getInstance().hasIvrs()) {
                        queueRequest.setIvrs(ivrsAdapter.getSelectedIvrsCode());
                    }
                    queueRequest.setPostWebServiceListener(FragmentQueue.this);
                    WebService.getInstance(getActivity()).new RequestTicketWebServiceTask().execute(queueRequest);
                    // Closed only when validation passes. On failure the popup stays open behind
                    // the alert.
                    popupWindow.dismiss();
                } else {
                    AlertBuilder builder = new AlertBuilder(getContext());
                    builder.setMessage(validationError)
                            .setNegativeButton(getString(R.string.dialog_cancel), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Returns "" when the input is valid, otherwise the messages joined by newlines. An empty
     * phone number passes; a non-empty one must match the whole configured pattern.
     */
    private String addTicketValidationCheck(View popupView) {
        String result = "";
        Button numOfPpl = (Button)popupView.findViewById(R.id.num_of_ppl_box);
        if (numOfPpl.getText().length() == 0) {
            result += getString(R.string.validation_num_of_ppl_empty);
        }

        if (QueueConfig.getInstance().isInputTel()) {
            Button telNo = (Button) popupView.findViewById(R.id.tel_no_box);
            int telLength = telNo.getText().length();
            if (telLength > 0) {
                String telNoString = telNo.getText().toString();
                Pattern telPattern = Pattern.compile(QueueConfig.getInstance().getTelPattern());
                if (!telPattern.matcher(telNoString).matches()) {
                    if (!result.isEmpty()) {
                        result += "\n";
                    }
                    result += getString(R.string.validation_incorrect_tel_no);
                }
            }
        }

        return result;
    }

    private void initEditTicketPopup(final PopupWindow popupWindow, final Ticket curTicket) {
        final View popupView = popupWindow.getContentView();
        final QueueCustomization qc = QueueCustomization.getInstance();

        final Button numOfPpl = (Button) popupView.findViewById(R.id.num_of_ppl_box);
        final int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
        final boolean[] specialRequest = new boolean[specialRequestListLength];

        TextView editStatusTicket = (TextView) popupView.findViewById(R.id.edit_status_ticket);
        editStatusTicket.setText(getString(R.string.edit_ticket_ticket_label) + ": " + curTicket.getFullTicket());
        TextView editStatusPeople = (TextView) popupView.findViewById(R.id.edit_status_people);
        editStatusPeople.setText(getString(R.string.edit_ticket_people_label) + ": " + curTicket.getNumOfPeople());
        TextView editStatusTime = (TextView) popupView.findViewById(R.id.edit_status_time);
        editStatusTime.setText(getString(R.string.edit_ticket_time_label) + ": " + curTicket.getCreateTime());
        TextView editStatusStatus = (TextView) popupView.findViewById(R.id.edit_status_status);

        String ticketStatus = getString(R.string.edit_ticket_status_label);
        if (curTicket.isTicketCalled()) {
            ticketStatus += ": " + getString(R.string.edit_status_call);
        } else {
            ticketStatus += ": " + getString(R.string.edit_status_wait);
        }
        editStatusStatus.setText(ticketStatus);

        // Buttons 0 to 3 pair by index with the status strings ("wait", "called", "seated",
        // "skip"). The fifth button, reprint, has no string and must stay last.
        final int[] editStatusButtons = {R.id.edit_button_wait, R.id.edit_button_call, R.id.edit_button_seat, R.id.edit_button_skip, R.id.edit_button_reprint};
        final String[] editStatusStrings = {"wait", "called", "seated", "skip"};

        for (int i = 0; i < editStatusButtons.length; i++) {
            int resId = editStatusButtons[i];
            Button statusButton = (Button) popupView.findViewById(resId);
            if (qc.isConfigLoadSuccess()) {
                statusButton.setBackgroundColor(Color.parseColor(qc.getBackground()));
                statusButton.setTextColor(Color.parseColor(qc.getFont()));
            }
            final int finalI = i;
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last button is reprint, which has no entry in editStatusStrings.
                    // Skipping it keeps the index within 0..3.
                    if (finalI != editStatusButtons.length - 1) {
                        Network.Request.EditTicketStatus request = new Network.Request.EditTicketStatus(
                                curTicket.getTicketNumber(), curTicket.getGroup(), curTicket.getNumOfPeople(),
                                editStatusStrings[finalI], FragmentQueue.this);
                        WebService.getInstance(getActivity()).new EditTicketStatusWebServiceTask().execute(request);
                    }
                    // Every button, reprint included, closes the popup.
                    popupWindow.dismiss();
                }
            });
        }

        // A view keeps only one click listener, so this replaces the one the status loop above set
        // on the reprint button.
        Button reprintButton = (Button)popupView.findViewById(R.id.edit_button_reprint);
        reprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curTicket.setPostWebServiceListener(FragmentQueue.this);
                WebService.getInstance(getActivity()).new PrintTicketWebServiceTask().execute(curTicket);
                popupWindow.dismiss();
            }
        });

        final Button telNo;
        if (QueueConfig.getInstance().isInputTel()) {
            telNo = (Button) popupView.findViewById(R.id.tel_no_box);
            popupView.findViewById(R.id.edit_ticket_tel_layout).setVisibility(View.VISIBLE);
        } else {
            telNo = null;
            popupView.findViewById(R.id.edit_ticket_tel_layout).setVisibility(View.GONE);
        }

        GridView numPad = (GridView) popupView.findViewById(R.id.numpad_gridview);
        NumPadAdapter numPadAdapter = new NumPadAdapter(getActivity(), numOfPpl, telNo, true);
        numPad.setAdapter(numPadAdapter);


        final GridView categoryGridView = (GridView) popupView.findViewById(R.id.category_gridview);
        final Period period = ((MainActivity)getActivity()).getPeriod();
        final CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), period);
        if (((MainActivity)getActivity()).isHasCategory()) {
            categoryAdapter.setSelectedGroup(curTicket);
            categoryGridView.setAdapter(categoryAdapter);
            popupView.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
            int categorySize = period.getCategoryForToday().size();
            // Here only 2 or 4 categories switch to two columns.
            if (categorySize == 2 || categorySize == 4) {
                categoryGridView.setNumColumns(2);
            }
        }

        // Splitting an empty string yields one empty element, which is skipped. Each id must be a
        // non-negative integer below the configured list length.
        String[] currentSpecialRequest = curTicket.getSpecialRequests().split(",");
        for (int i = 0; i < currentSpecialRequest.length; i++) {
            if (currentSpecialRequest[i].isEmpty()) {
                continue;
            } else {
                specialRequest[Integer.parseInt(currentSpecialRequest[i])] = true;
            }
        }

        final ListView specialRequestListView = (ListView) popupView.findViewById(R.id.special_request_list);
        SpecialRequestAdapter specialRequestAdapter = new SpecialRequestAdapter(getActivity(), specialRequest);
        specialRequestListView.setAdapter(specialRequestAdapter);

        Button confirmButton = (Button)popupView.findViewById(R.id.edit_ticket_submit_button);
        Button cancelButton = (Button)popupView.findViewById(R.id.edit_ticket_close_button);

        if (qc.isConfigLoadSuccess()) {
            confirmButton.setBackgroundColor(Color.parseColor(qc.getBackground()));
            confirmButton.setTextColor(Color.parseColor(qc.getFont()));
            cancelButton.setBackgroundColor(Color.parseColor(qc.getBackground()));
            cancelButton.setTextColor(Color.parseColor(qc.getFont()));
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field goes out as its own request. People is sent whenever the box is
                // non-empty, the phone number when it is filled, and the category only when it
                // changed.
                if (numOfPpl.getText().length() > 0) {
                    Network.Request.UpdateNumberOfPeople request = new Network.Request.UpdateNumberOfPeople(
                            curTicket.getTicketNumber(), curTicket.getGroup(), numOfPpl.getText().toString(),
                            FragmentQueue.this);
                    WebService.getInstance(getActivity()).new EditTicketPeopleWebServiceTask().execute(request);
                }

                if (telNo != null
                        && telNo.getText().length() > 0) {

                    Network.Request.UpdateTelephoneNumber request = new Network.Request.UpdateTelephoneNumber(
                            curTicket.getTicketNumber(), curTicket.getGroup(), telNo.getText().toString(),
                            FragmentQueue.this);
                    WebService.getInstance(getActivity()).new EditTicketTelWebServiceTask().execute(request);
                }

                if (((MainActivity)getActivity()).isHasCategory()
                    && categoryAdapter.changedCategory()) {
                    Network.Request.UpdateCategory request = new Network.Request.UpdateCategory(
                            curTicket.getTicketNumber(), curTicket.getGroup(), categoryAdapter.getSelectedCategoryCode(),
                            FragmentQueue.this);
                    WebService.getInstance(getActivity()).new EditTicketCategoryWebServiceTask().execute(request);
                }

                String oldSpecialRequest = curTicket.getSpecialRequests(),
                        newSpecialRequest ="";
                // Same comma-list format as the add-ticket popup. For example, flags [false, true,
                // true] give "1,2".
                for (int i = 0; i < specialRequest.length; i++) {
                    if (specialRequest[i]) {
                        if (newSpecialRequest.length() > 0) {
                            newSpecialRequest += ",";
                        }
                        newSpecialRequest += i;
                    }
                }

                if (!oldSpecialRequest.matches(newSpecialRequest)) {
                    Network.Request.UpdateSpecialRequest request = new Network.Request.UpdateSpecialRequest(
                            curTicket.getTicketNumber(), curTicket.getGroup(), newSpecialRequest,
                            FragmentQueue.this);
                    WebService.getInstance(getActivity()).new EditTicketSpecialRequestWebServiceTask().execute(request);
                }
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        if ("stable".matches("ngauKee")) {
            popupView.findViewById(R.id.edit_ticket_second_column).setVisibility(View.GONE);
            popupView.findViewById(R.id.edit_ticket_third_column).setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            popupView.findViewById(R.id.vertical_center).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(int result) {
        // The response can arrive after the view is destroyed, so the UI work is wrapped in a
        // catch.
        try {
            // Result codes are the WEBSERVICE_ constants above. A skip success returns the action
            // bar to CALL; a seat success arrives as Task.Seated in onSuccess(Network.Task).
            if (result == WEBSERVICE_UPDATE_TICKET) {
                refreshQueue();
            } else if (result == WEBSERVICE_CALL_TICKET) {
                // callTicket holds the most recent call request. If a second call is sent before
                // the first response, the sound plays for the second ticket.
                if (callTicket != null) {
                    SoundPlayer.getInstance().playSound(callTicket);
                }
                callTicket = null;
            } else if (result == WEBSERVICE_SKIP_TICKET) {
                selectedAction = ACTION_CALL;
                refreshActionBarCustomization();
            }
        } catch (Exception e) {
            Log.i(TAG, "Changed tab before webservice succeeded");
            e.printStackTrace();
        }
    }

    @Override
    public void onFail() {
        // Write error logs
        if (getActivity() instanceof MainActivity) {
            LogWriter.getInstance().appendErrorToLog(getActivity(), getString(R.string.error_response_failed), true);
        }
    }

    /**
     * Seat, review and edit-ticket requests report here. A seat success returns the action bar to
     * CALL, a review answer refreshes the lists; the edit tasks need nothing on success.
     */
    @Override
    public void onSuccess(Network.Task task) {
        try {
            if (task instanceof Network.Task.Seated) {
                selectedAction = ACTION_CALL;
                refreshActionBarCustomization();
            } else if (task == Network.Task.ReviewTickets.INSTANCE) {
                refreshQueue();
            }
        } catch (Exception e) {
            Log.i(TAG, "Changed tab before webservice succeeded");
            e.printStackTrace();
        }
    }

    @Override
    public void onFail(Network.Task task) {
        onFail();
    }
}
