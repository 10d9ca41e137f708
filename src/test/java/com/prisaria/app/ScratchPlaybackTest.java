package com.prisaria.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchPlaybackTest {
    @Test
    public void t() throws Exception {
        android.content.res.AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        System.err.println("DBG list " + java.util.Arrays.toString(am.list("")) + " " + java.util.Arrays.toString(am.list("Audio551936")));
        try { System.err.println("DBG open " + am.open("Audio551936/noon.mp3").available()); } catch (Exception e) { System.err.println("DBG open " + e); }
        try { System.err.println("DBG openFd " + am.openFd("Audio551936/noon.mp3")); } catch (Exception e) { e.printStackTrace(); }
    }
}
