package com.dralero.weixun.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dralero.weixun.R;

import java.util.List;

/**
 * Lists the saved server addresses in the address popup. Each row is the given layout, with the
 * address shown in its TextView R.id.spinner_item_txt.
 */
public class MSpinnerAdapter extends ArrayAdapter<String> {

    public MSpinnerAdapter(Context context, int resource, List<String> serverAddrs) {
        super(context, resource, R.id.spinner_item_txt, serverAddrs);
    }
}
