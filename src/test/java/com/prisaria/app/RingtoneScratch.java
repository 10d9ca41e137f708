package com.prisaria.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneScratch {
    @Test
    public void probe() throws Exception {
        android.content.res.AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        System.out.println("LIST dir " + java.util.Arrays.toString(am.list("Audio551936")));
        try { System.out.println("OPEN " + am.open("Audio551936/morning.mp3").available()); } catch (Exception e) { System.out.println("OPEN failed " + e); }
        try { System.out.println("OPENFD " + am.openFd("Audio551936/morning.mp3").getLength()); } catch (Exception e) { System.out.println("OPENFD failed " + e); }
    }
}
