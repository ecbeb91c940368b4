/*
 * Search screen with a text box and three actions. Search opens StarMainPageActivity with the
 * trimmed keyword as "starName". Voice and capture open VoiceActivity and PhotoActivity.
 */
package com.elvevik.star;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvolin.star.R;

/**
 * 搜索：按明星名搜索，或进入听歌识明星、拍照识明星
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private EditText mSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        mSearchBar = (EditText) findViewById(R.id.searchbar);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.voice).setOnClickListener(this);
        findViewById(R.id.capture).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search) {
            // Trimming makes whitespace-only input empty, so a query such as "  " starts nothing.
            String keyword = mSearchBar.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword)) {
                Intent intent = new Intent(this, StarMainPageActivity.class);
                // The extra key must match the one StarMainPageActivity reads in onCreate.
                intent.putExtra("starName", keyword);
                startActivity(intent);
            }
        } else if (id == R.id.voice) {
            startActivity(new Intent(this, VoiceActivity.class));
        } else if (id == R.id.capture) {
            startActivity(new Intent(this, PhotoActivity.class));
        }
    }
}
