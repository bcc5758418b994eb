package com.cyritix.wakeupringtones;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the soundboard as the launcher does, with Robolectric as its host, and
 * prints what the screen shows. Run with: mvn test -Dtest=SoundboardStart
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardStart {

    @Test
    public void start() {
        final Host host = new Host(RuntimeEnvironment.getApplication());
        final Audio31687 activity = host.launchSoundboard().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
