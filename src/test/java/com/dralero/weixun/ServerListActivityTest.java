/*
 * Checks that ServerListActivity starts and sets a layout whose root is an empty FrameLayout.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dralero.weixun.activity.ServerListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void opensItsLayout() {
        ServerListActivity list = new AppDriver().launch(ServerListActivity.class, new Intent(AppDriver.app(), ServerListActivity.class));
        // The first child of android.R.id.content is the root of the layout the activity set.
        View content = ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof FrameLayout);
        assertEquals(0, ((FrameLayout) content).getChildCount());
    }
}
