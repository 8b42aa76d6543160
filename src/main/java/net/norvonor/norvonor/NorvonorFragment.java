/*
 * Shows unseen jobs (DbJobs rows with state 0) as a stack of swipeable cards, and a
 * pull-to-refresh screen when none are left. show() loads the rows into an in-memory list, adds
 * one card per row, and switches the ViewSwitcher between the two screens. Each swipe arrives as a
 * SwipedEvent on the EventBus, which is registered only between onStart and onStop. The handler
 * marks the row accepted or rejected, records it, posts a SweepEvent, drops the head of the list,
 * and may ask for more jobs. Share and rewind read the list head as the job currently on top.
 */
package net.norvonor.norvonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.michael.easydialog.EasyDialog;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import java.util.List;
import java.util.Random;

import net.norvonor.jlib.Constants;
import net.norvonor.jlib.MsgUtils;
import net.norvonor.jlib.YesNoDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NorvonorFragment extends Fragment implements View.OnClickListener, JFOnShow {
    /**
     * Values written to DbJobs.state; unseen jobs keep state 0, which is what show() and the
     * refresh listener query for.
     */
    private static int ACCEPT = 1;
    private static int REJECT = 2;
    protected static int ACTION_RESULT = 1;
    /**
     * A LoadJobsEvent is posted after a swipe when fewer than this many jobs remain in the list;
     * e.g. 4 before the swipe leaves 3, and 3 < 4 triggers a load.
     */
    private static int GET_MORE_LIMIT = 4;

    private SwipeRefreshLayout swipeContainer;
    private SwipePlaceHolderView mSwipeView;
    private Context mContext;

    /**
     * Set by the first onResume and not cleared here; until then norvonorFragmentShown does
     * nothing.
     */
    private boolean bReady;

    DbJobs currentShownJob;
    private View jobsView;
    private View refreshView;

    private ViewSwitcher view;
    /**
     * Unseen jobs in card order, head first. It is null before the first show() and after a
     * ClearAllTablesEvent, and show() reloads it from the database only when it is null or empty.
     */
    List<DbJobs> jobs;

    public NorvonorFragment() {

    }

    public static NorvonorFragment newInstance() {
        NorvonorFragment fragment = new NorvonorFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MsgUtils.d("norvonor frag create");


        // show() reaches refreshView with showNext and returns to jobsView with showPrevious, so
        // the layout must place the refresh child after the jobs child.
        view = (ViewSwitcher) inflater.inflate(R.layout.fragment_norvonor, container, false);
        jobsView = view.findViewById(R.id.jobsFragment);
        refreshView = view.findViewById(R.id.refreshFragment);
        setupJobs();
        setupRefresh();
        view.setDisplayedChild(0);
        return view;
    }


    private void setupJobs() {
        ImageView rewind = (ImageView) view.findViewById(R.id.rewind);
        rewind.setOnClickListener(this);


        ImageView reject = (ImageView) view.findViewById(R.id.reject);
        reject.setOnClickListener(this);

        ImageView apply = (ImageView) view.findViewById(R.id.apply);
        apply.setOnClickListener(this);

        ImageView share = (ImageView) view.findViewById(R.id.share);
        share.setOnClickListener(this);

        mSwipeView = (SwipePlaceHolderView) view.findViewById(R.id.swipeView);
        // Kept for card creation and for the casts to Activity that read the window size; it
        // assumes the host is an Activity.
        mContext = getContext();

        // Each card is the window width less rightMargin wide and the window height less
        // bottomMargin tall, and up to three cards are displayed stacked.
        int bottomMargin = NorvonorUtils.dpToPx(165);
        int rightMargin = NorvonorUtils.dpToPx(15);
        Point windowSize = NorvonorUtils.getDisplaySize(((Activity) mContext).getWindowManager());
        mSwipeView.getBuilder()
                .setDisplayViewCount(3)
                .setSwipeDecor(new SwipeDecor()
                        .setViewWidth(windowSize.x - rightMargin)
                        .setViewHeight(windowSize.y - bottomMargin)
                        .setViewGravity(Gravity.TOP)
                        .setPaddingTop(20)
                        .setRelativeScale(0.01f)
                        .setSwipeInMsgLayoutId(R.layout.job_accept_view)
                        .setSwipeOutMsgLayoutId(R.layout.job_reject_view));

    }

    private void setupRefresh() {

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.refreshFragment);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A load is requested only when no unseen rows remain in the database. The spinner
                // is stopped at once, and this listener does not call show() itself.
                int count = (int) DbJobs.count(DbJobs.class, "state=0", null);
                if (count == 0) {
                    EventBus.getDefault().post(new LoadJobsEvent());
                }

                swipeContainer.setRefreshing(false);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }


    @Override
    public void norvonorFragmentShown() {
        if (bReady) {
            show();
            // The tip is offered only while the card screen, not the refresh screen, is visible.
            if (view.getCurrentView() == jobsView)
                showJobsTip();
        }
    }

    @Override
    public void onStart() {
        MsgUtils.d("Norvonor fragment onStart");
        super.onStart();
        // Paired with the unregister in onStop, so swipe and clear events are handled only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MsgUtils.d("Norvonor fragment detached");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MsgUtils.d("Norvonor fragment destroyed");
    }

    @Override
    public void onStop() {
        MsgUtils.d("Norvonor fragment onstop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        MsgUtils.d("Norvonor fragment onResume");
        bReady = true;
        // After the first resume, every resume reloads from the database if the list is empty.
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rewind:
                doRewind();
                break;

            case R.id.reject:
                // The buttons swipe the top card programmatically instead of changing the database
                // directly.
                mSwipeView.doSwipe(false);
                break;

            case R.id.apply:
                mSwipeView.doSwipe(true);
                break;

            case R.id.share:
                doShare();
                break;

            default:
                MsgUtils.d(String.format("Invalid id:%d", v.getId()));
                break;
        }
    }

    @Subscribe
    public void swipeEvent(SwipedEvent ev) {
        // Both branches remove the list head, so the size check below counts what is left after
        // this swipe.
        if (ev.apply)
            doApply(ev.rid);
        else
            doReject(ev.rid);
        if (jobs.size() < GET_MORE_LIMIT)
            EventBus.getDefault().post(new LoadJobsEvent());

        // If that was the last job, show() queries again and switches to the refresh screen when
        // nothing is found.
        show();
    }

    @Subscribe
    public void onClearAll(ClearAllTablesEvent event) {
        // A new search: the old list and its cards go, so the next show() builds the new ones.
        jobs = null;
        mSwipeView.removeAllViews();
    }

    public void show() {
        // New cards are added only when the list is reloaded. A list that still holds jobs keeps
        // its existing cards.
        if (jobs == null || jobs.isEmpty()) {
            jobs = DbJobs.find(DbJobs.class, "state=0");
            // A card is added for every entry of a freshly loaded list.
            for (DbJobs p : jobs) {
                mSwipeView.addView(new JobCard(mContext, this, p, mSwipeView));
            }
        }

        // An empty result flips to the refresh screen, and a non-empty one flips back to the
        // cards, each only if not already shown.
        if (jobs.isEmpty()) {
            MsgUtils.d("no more jobs");
            if (view.getCurrentView() == jobsView)
                view.showNext();
        } else {
            if (view.getCurrentView() == refreshView)
                view.showPrevious();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The "result" extra picks the action, compared case-insensitively; an unknown value
            // is only logged.
            String action = data.getStringExtra("result");
            if (action.equalsIgnoreCase("apply")) mSwipeView.doSwipe(true);
            else if (action.equalsIgnoreCase("reject")) mSwipeView.doSwipe(false);
            else if (action.equalsIgnoreCase("share")) doShare();
            else MsgUtils.e("invalid user action:" + action);
        }
    }

    private void doApply(long rid) {
        DbJobs dj = null;
        // Exactly one row must match the jobid. With zero or several matches nothing is saved and
        // the case is logged, but the list head is still removed below.
        List<DbJobs> ldj = DbJobs.find(DbJobs.class, "jobid=" + rid);
        if (ldj.size() == 1) {
            dj = ldj.get(0);
        }

        if (dj != null) {
            dj.state = ACCEPT;
            dj.save();
            MsgUtils.d("Apply:" + dj.juuid);
            DbAccepts accepts = new DbAccepts();
            accepts.juuid = dj.juuid;
            accepts.save();
            sweep();
        } else
            MsgUtils.wtf("job is null:" + rid);

        // The head is removed whatever rid was swiped, so this relies on list order matching card
        // order; an empty list would throw here.
        jobs.remove(0);
    }

    /**
     * Same steps as doApply, with state REJECT and a DbRejects record.
     */
    private void doReject(long rid) {
        DbJobs dj = null;
        List<DbJobs> ldj = DbJobs.find(DbJobs.class, "jobid=" + rid);
        if (ldj.size() == 1) {
            dj = ldj.get(0);
        }

        if (dj != null) {
            dj.state = REJECT;
            dj.save();
            MsgUtils.d("Reject:" + dj.juuid);
            DbRejects rejects = new DbRejects();
            rejects.juuid = dj.juuid;
            rejects.save();
            sweep();
        } else
            MsgUtils.wtf("job is null:" + rid);

        jobs.remove(0);
    }

    private void doShare() {
        // With no job in the list, sharing does nothing.
        if (jobs.size() > 0) {
            currentShownJob = jobs.get(0);
            MsgUtils.d("Share:" + currentShownJob.juuid);

            DbUInfo dbUInfo = DbUInfo.first(DbUInfo.class);
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            // The share_job format string receives the user's first name from the first DbUInfo
            // row, then the job's juuid.
            String msg = String.format(getResources().
                            getString(R.string.share_job),
                    dbUInfo.firstname,
                    currentShownJob.juuid);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(sharingIntent);
        }
    }

    private void doRewind() {

        // The list head is logged when present, but the dialog below opens either way.
        if (jobs.size() > 0) {
            currentShownJob = jobs.get(0);
            MsgUtils.d("Rewind:" + currentShownJob.juuid);
        } else
            MsgUtils.d("Rewind without a job? check!");

        YesNoDialog ynd = YesNoDialog.newInstance();
        ynd.setArgs("Rewind", "Feature not available");
        ynd.show(getFragmentManager(), "tag");
    }

    private void sweep() {
        EventBus.getDefault().post(new SweepEvent());
    }

    private void showJobsTip() {
        // The counter is clamped to at least 0, and once it exceeds MAX_TOOLTIP_COUNTER the tip
        // never shows. At count 0 it always shows; after that it shows only when the random draw
        // in 0..MAX_TOOLTIP_RANDOM-1 equals 1.
        int count = NorvonorUtils.getI("JOB_TOOLTIP_COUNTER");
        if (count < 0) count = 0;
        if (count > Constants.MAX_TOOLTIP_COUNTER) return;
        if (count > 0 && ((new Random()).nextInt(Constants.MAX_TOOLTIP_RANDOM) != 1))
            return;

        int[] location = new int[2];
        Point windowSize = NorvonorUtils.getDisplaySize(((Activity) mContext).getWindowManager());
        // Anchors the tip at the horizontal centre of the window, 100dp above its bottom edge.
        location[0] = windowSize.x / 2;
        location[1] = windowSize.y - NorvonorUtils.dpToPx(100);
        new EasyDialog(getContext())
                .setLayoutResourceId(R.layout.jobs_tip)//layout resource id
                .setBackgroundColor(getResources().getColor(R.color.colorNorvonor))
                    .setLocation(location)
                .setTouchOutsideDismiss(true)
                .setMatchParent(false)
                .setMarginLeftAndRight(24, 24)
                .setAnimationTranslationShow(0, 1000, -600, 100, -50, 50, 0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(0, 500, -50, 800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .show();
        // Counted only when the tip is actually shown, so an early return leaves the counter
        // unchanged.
        NorvonorUtils.putI("JOB_TOOLTIP_COUNTER", count + 1);
    }
}
