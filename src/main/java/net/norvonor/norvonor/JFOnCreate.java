package net.norvonor.norvonor;

import android.support.v4.app.Fragment;

public interface JFOnCreate {
    /* This must be implemented by a fragmentactivity to initialize the jobberyfragment*/
    void onNorvonorFragmentCreate(Fragment pf);
}
