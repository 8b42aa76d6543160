/*
 * Card for one job in a SwipePlaceHolderView, wired through the placeholderview annotations. Once
 * resolved, it loads the job's picture with Picasso and fills in the name and title. A finished
 * swipe posts a SwipedEvent with the job's juuid and jobid, true for a swipe in and false for a
 * swipe out. Tapping the cover opens NorvonorDet for this job through the owning fragment.
 * @NonReusable keeps each card's view from being reused for another card.
 */
package net.norvonor.norvonor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

@Layout(R.layout.content_norvonor_card)
@NonReusable
public class JobCard {

    @View(R.id.bizImg)
    public ImageView bizImg;
    @View(R.id.bizName)
    private TextView bizName;

    @View(R.id.jobTitle)
    private TextView jobTitle;

    /**
     * All four fields are set once in the constructor; mFragment is needed so the detail screen's
     * result returns to that fragment.
     */
    private DbJobs mJob;
    private Context mContext;
    private SwipePlaceHolderView mSwipeView;
    private Fragment mFragment;

    public JobCard(Context context, Fragment fragment, DbJobs job, SwipePlaceHolderView swipeView) {
        mContext = context;
        mJob = job;
        mSwipeView = swipeView;
        mFragment = fragment;
    }

    @Resolve
    private void onResolved(){
        // makeUrl builds the address loaded from the job's pictureurl.
        Picasso.with(mContext).load(NorvonorUtils.makeUrl(mJob.pictureurl)).into(bizImg);
        bizName.setText(mJob.name);
        jobTitle.setText(mJob.title);
    }

    @SwipeOut
    private void onSwipedOut(){
        // false marks a swipe out; onSwipeIn posts the same event with true.
        EventBus.getDefault().post(new SwipedEvent(mJob.juuid, mJob.jobid, false));
    }

    /**
     * The state callbacks do nothing; events are posted only from the completed SwipeOut and
     * SwipeIn callbacks.
     */
    @SwipeCancelState
    private void onSwipeCancelState(){
    }

    @SwipeIn
    private void onSwipeIn(){
        EventBus.getDefault().post(new SwipedEvent(mJob.juuid, mJob.jobid, true));
    }

    @SwipeInState
    private void onSwipeInState(){
    }

    @SwipeOutState
    private void onSwipeOutState(){
    }

    /**
     * The job travels as JSON; the result comes back to mFragment under ACTION_RESULT.
     */
    @Click(R.id.imgCover)
    private void onImgClick(){
        Intent jobDet = new Intent(mFragment.getActivity(), NorvonorDet.class);
        jobDet.putExtra("job", new Gson().toJson(mJob));
        mFragment.startActivityForResult(jobDet, NorvonorFragment.ACTION_RESULT);
    }


}
