package ldpcore;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * Local differential privacy for one categorical value (an app name) by k-ary randomized response
 * over a fixed dictionary: the distinct entries of the prior words and the prototype list.
 * <ul>
 * <li>A value in the dictionary is reported as itself with probability
 * e^epsilon / (e^epsilon + k - 1), otherwise as one of the other k - 1 entries, chosen uniformly.
 * Any two inputs thus differ in report probability by at most a factor e^epsilon.</li>
 * <li>A value outside the dictionary has no slot of its own: it is reported as a uniformly chosen
 * dictionary entry, except with probability delta, where it is reported as itself (the delta of an
 * (epsilon, delta) guarantee).</li>
 * </ul>
 * An empty dictionary or an empty input gives an invalid result.
 */
public class LdpProcessor {
    private final double epsilon;
    private final double delta;
    private final List<String> dictionary;
    private final Random random;

    public LdpProcessor(double epsilon, double delta, ArrayList<String> prior, ArrayList<String> proto) {
        this.epsilon = epsilon;
        this.delta = delta;
        // LinkedHashSet drops duplicates but keeps first-seen order, so prior words come first and
        // each entry's index stays fixed.
        LinkedHashSet<String> words = new LinkedHashSet<>();
        addAll(words, prior);
        addAll(words, proto);
        this.dictionary = new ArrayList<>(words);
        // SecureRandom, so reports cannot be predicted from earlier draws.
        this.random = new SecureRandom();
    }

    private static void addAll(LinkedHashSet<String> words, List<String> list) {
        if (list == null) {
            return;
        }
        for (String w : list) {
            // Null and empty words are skipped; process rejects empty input, so they could never
            // match.
            if (!TextUtils.isEmpty(w)) {
                words.add(w);
            }
        }
    }

    /** Probability of reporting a dictionary value as itself. */
    private double keepProbability() {
        int k = dictionary.size();
        // With zero or one entry there is nothing else to report, so a value always stays itself.
        if (k <= 1) {
            return 1.0;
        }
        double e = Math.exp(epsilon);
        // Example: epsilon = ln 3 and k = 5 give 3 / (3 + 4) = 0.43.
        return e / (e + k - 1);
    }

    public LdpResult process(String value) {
        if (TextUtils.isEmpty(value) || dictionary.isEmpty()) {
            return new LdpResult(false, value);
        }
        int k = dictionary.size();
        int index = dictionary.indexOf(value);
        // Outside the dictionary the report does not depend on the value, except in the delta
        // case.
        if (index < 0) {
            if (random.nextDouble() < delta) {
                return new LdpResult(true, value);
            }
            return new LdpResult(true, dictionary.get(random.nextInt(k)));
        }
        if (k == 1 || random.nextDouble() < keepProbability()) {
            return new LdpResult(true, value);
        }
        // One of the other k - 1 entries, uniformly.
        int other = random.nextInt(k - 1);
        // Drawing from k - 1 slots and shifting past index skips the value itself: index 2 and
        // draw 2 give entry 3.
        if (other >= index) {
            other++;
        }
        return new LdpResult(true, dictionary.get(other));
    }
}
