/*
 * Hosts BabySimilarCompareFragment in R.id.container, passing the intent's "data" bundle extra to
 * it as arguments. It also wires the back button to BaseActivity's mBackListener.
 */
package com.elvevik.star;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.elvevik.fenvolin.fragment.BabySimilarCompareFragment;
import com.fenvolin.star.R;

/**
 * 价格曲线与同款比价，承载BabySimilarCompareFragment，参数为intent中的"data"
 */
public class PriceCureActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_price_cure);
        Fragment fragment = new BabySimilarCompareFragment();
        fragment.setArguments(getIntent().getBundleExtra("data"));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace runs on every onCreate, including recreation, so a fresh fragment takes the
        // place of any restored one.
        ft.replace(R.id.container, fragment);
        ft.commit();
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }
}
