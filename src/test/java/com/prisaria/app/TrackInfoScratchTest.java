package com.prisaria.app;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScratchTest {
    @Test public void t() throws Exception {
        android.content.res.AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        System.out.println("LIST " + java.util.Arrays.toString(am.list("Audio551936")));
        try { System.out.println("OPEN " + am.open("Audio551936/morning.mp3").available()); } catch (Exception e) { System.out.println("OPENX " + e); }
        try { android.content.res.AssetFileDescriptor afd = am.openFd("Audio551936/morning.mp3"); System.out.println("FD " + afd.getStartOffset() + " " + afd.getLength()); } catch (Exception e) { e.printStackTrace(System.out); }
    }
}
