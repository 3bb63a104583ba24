/*
 * Shows the strings of the backend's news list, one per row, in the platform's one-line item
 * layout. It asks the same "news" path as MainActivity.refresh, but only to display it, and
 * touches neither the stored flag nor the banner.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.zenvoto.hecfuel.R;

import java.util.List;

import shared.core.app.utils.NetworkUtils;

/**
 * The news from the backend, which the news banner announces.
 */
public class NewsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        ListView newsList = findViewById(R.id.news_lv);
        NetworkUtils.<List<String>>request(this, "GET", "news", null, new TypeToken<List<String>>() {}.getType(), news -> {
            // A null answer leaves the list without an adapter, so the screen stays empty.
            if (news != null) {
                newsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, news));
            }
        });
    }
}
