/*
 * Shows the server_list_activity layout; it binds no views and sets no listeners.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dralero.weixun.R;

public class ServerListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_list_activity);
    }
}
