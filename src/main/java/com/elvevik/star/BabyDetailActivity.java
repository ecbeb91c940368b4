/*
 * Hosts BabyDetailFragment in R.id.rootparent and passes the intent's "data" extra, such as the
 * ProductInfo sent by BabyClusterActivity, to it as its "data" argument.
 */
package com.elvevik.star;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvevik.fenvolin.fragment.BabyDetailFragment;
import com.fenvolin.star.R;

public class BabyDetailActivity extends BaseActivity {
    
    public static final int MESSAGE_SELECTED = 100;
    public static final int MESSAGE_LOADMORE = 101;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_baby_detail_new);
        Bundle bundle = new Bundle();
        // The extra is forwarded as a plain Serializable without a cast, so any serializable value
        // or null passes through.
        bundle.putSerializable("data", getIntent().getSerializableExtra("data"));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new BabyDetailFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.rootparent, fragment);
        ft.commit();
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }

}
