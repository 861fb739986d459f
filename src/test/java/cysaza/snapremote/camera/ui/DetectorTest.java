package cysaza.snapremote.camera.ui;

import static org.junit.Assert.assertEquals;

import com.cysaza.pitchdetector.Detector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import cysaza.snapremote.camera.Host;

/**
 * The detector's rules, with the settings that CameraActivity gives it. Run under Robolectric, so
 * that the library is loaded by the same class loader as in the app's own tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    private static final int[] F = CameraActivity.signalFrequencies;

    @Before
    public void setUp() {
        // Each test calls init anew, so each one ends by terminating the detector.
        Detector.init(null, F, CameraActivity.signalPairs, F.length, 10, 400, 44100, 250, 80, 16);
    }

    @After
    public void tearDown() {
        Detector.terminate();
    }

    /**
     * The tests expect 1 to 4 for the four pairs and 0 for anything else.
     */
    private static int detect(int... frequencies) {
        byte[] buffer = Host.tones(22050, frequencies);
        return Detector.detect(buffer, buffer.length);
    }

    @Test
    public void eachPairIsItsSignal() {
        assertEquals(1, detect(F[1], F[0]));
        assertEquals(2, detect(F[2], F[0]));
        assertEquals(3, detect(F[3], F[1]));
        assertEquals(4, detect(F[3], F[2]));
    }

    @Test
    public void anythingElseIsNoSignal() {
        assertEquals(0, detect());
        assertEquals(0, detect(F[0]));
        assertEquals(0, detect(F[0], F[3]));
        // two pairs at once
        assertEquals(0, detect(F[0], F[1], F[2]));
        // a pair drowned in noise
        byte[] noisy = Host.tones(22050, F[1], F[0]);
        // A fixed seed keeps the noise, and so the result, the same on every run.
        Random random = new Random(1);
        // Noise goes into every second byte from index 1, and the sum wraps when it overflows a
        // byte.
        for (int i = 1; i < noisy.length; i += 2) {
            noisy[i] += (byte) (random.nextInt(256) - 128);
        }
        assertEquals(0, Detector.detect(noisy, noisy.length));
    }
}
