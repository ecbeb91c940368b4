/*
 * Hosts BabyCommentFragment in R.id.container and hands it the intent's "comments" extra unchanged
 * as its "comments" argument; the back button uses the inherited mBackListener.
 */
package com.elvevik.star;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvevik.fenvolin.fragment.BabyCommentFragment;
import com.fenvolin.star.R;

public class BabyCommentActivity extends BaseActivity{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_baby_comment);
        Bundle bundle = new Bundle();
        bundle.putSerializable("comments", getIntent().getSerializableExtra("comments"));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new BabyCommentFragment();
        fragment.setArguments(bundle);
        // replace puts a new fragment in the container on every onCreate, including after
        // recreation.
        ft.replace(R.id.container, fragment);
        ft.commit();
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }
}
