/*
 * Fragment showing a job's fulltime flag, salary and start date as labelled text. newInstance
 * stores the values in the arguments bundle, replacing a null salary or start with fallback text,
 * and onCreateView reads them back each time the view is built, so the values survive fragment
 * recreation.
 */
package net.norvonor.norvonor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FtFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fulltime_slider, container, false);
        TextView tv = (TextView)v.findViewById(R.id.fullTime);
        // true shows "Fulltime:Yes" and false shows "Fulltime:No".
        tv.setText(new StringBuilder().append("Fulltime:").append(getArguments().getBoolean("ft")?"Yes":"No").toString());
        tv = (TextView)v.findViewById(R.id.salary);
        tv.setText("Salary:"+getArguments().getString("salary"));
        tv = (TextView)v.findViewById(R.id.start);
        tv.setText("Start Date:"+getArguments().getString("start"));
        return v;
    }

    public static FtFragment newInstance(boolean ft,String salary,String start) {
        FtFragment f = new FtFragment();

        Bundle b = new Bundle();
        b.putBoolean("ft", ft);
        // A null salary becomes "Not Mentioned", so the label never reads "Salary:null".
        if(salary==null)
            salary="Not Mentioned";
        b.putString("salary",salary);
        // A null start becomes "On Accept", giving "Start Date:On Accept".
        if(start==null)
            start="On Accept";
        b.putString("start",start);
        f.setArguments(b);
        return f;
    }
}
