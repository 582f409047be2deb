/*
 * Checks that LdpEncoder passes names through unreported before init(), and that afterwards it
 * reports each name as a word from its prior and swap dictionaries, keeping the true one most of
 * the time.
 */
package ldp.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LdpEncoderTest {
    @Test
    public void namesAreReportedAsDictionaryWordsMostlyTheTrueOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The first argument is epsilon 5.0.
        LdpEncoder encoder = new LdpEncoder(context, 5.0, 0.002);
        // Before init(), the name comes back unchanged and marked as not reported.
        assertEquals(Pair.create("com.tencent.mm", false), encoder.encode("com.tencent.mm"));

        encoder.init();
        // The dictionary is the union of the prior words and the swap dataset built from them;
        // every report must fall inside it.
        Set<String> dictionary = new HashSet<>(encoder.loadPriorWords());
        dictionary.addAll(encoder.loadSwapDataset(encoder.loadPriorWords()));
        assertTrue(dictionary.size() > 20);
        int truthful = 0;
        for (int i = 0; i < 400; i++) {
            Pair<String, Boolean> report = encoder.encode("com.tencent.mm");
            assertTrue(report.second);
            assertTrue(report.first, dictionary.contains(report.first));
            if ("com.tencent.mm".equals(report.first)) {
                truthful++;
            }
        }
        // epsilon 5 over this dictionary keeps the true name about three times in four.
        assertTrue("truthful " + truthful, truthful > 240 && truthful < 360);
        // A name absent from the dictionary is still reported, while an empty name is not.
        Pair<String, Boolean> unknown = encoder.encode("org.example.unlisted");
        assertTrue(unknown.second);
        assertFalse(encoder.encode("").second);
    }
}
