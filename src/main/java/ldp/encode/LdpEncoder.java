/*
 * Applies local differential privacy encoding to strings through an LdpProcessor built from
 * epsilon, delta and two word lists. init loads the prior words and a sampled prototype list from
 * raw resources and builds the processor. encode then returns either the processed text flagged
 * true or the input unchanged flagged false.
 */
package ldp.encode;

import android.content.Context;
import android.util.Pair;

import com.oplus.athena.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import app.util2.Logger;
import ldpcore.LdpProcessor;
import ldpcore.LdpResult;

public class LdpEncoder {
    private final Context context;
    private final double epsilon;
    private final double delta;
    /**
     * Stays null until init or initProcessor runs, and until then encode passes input through.
     */
    private LdpProcessor processor;

    public LdpEncoder(Context context, double epsilon, double delta) {
        this.context = context;
        this.epsilon = epsilon;
        this.delta = delta;
    }

    /**
     * For example, before init encode("abc") returns ("abc", false); the same happens when the
     * processor returns null or an invalid result.
     */
    public Pair<String, Boolean> encode(String s) {
        Pair<String, Boolean> ss = Pair.create(s, false);
        if (processor != null) {
            LdpResult res = processor.process(s);
            if (res != null && res.valid) {
                ss = Pair.create(res.encoded, true);
            }
        }
        return ss;
    }

    public void init() {
        initProcessor(null, null);
    }

    public void initProcessor(ArrayList<String> prior, ArrayList<String> proto) {
        // If either list is null, both are reloaded from resources and any non-null list passed in
        // is discarded.
        if (prior == null || proto == null) {
            prior = loadPriorWords();
            proto = loadSwapDataset(prior);
        }
        processor = new LdpProcessor(epsilon, delta, prior, proto);
    }

    /**
     * Each line is trimmed, and a blank line becomes an empty entry; an IOException keeps the
     * lines read so far, so the list may be partial or empty.
     */
    public ArrayList<String> loadPriorWords() {
        ArrayList<String> prior = new ArrayList<>();
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.hans_ldp_prior);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                prior.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {inputStream.close();} catch (IOException e) {Logger.error("LDPEncoder", "can not close the input stream");}
            }
        }
        return prior;
    }

    public ArrayList<String> loadSwapDataset(ArrayList<String> prior) {
        ArrayList<String> proto = new ArrayList<>();
        ArrayList<String> swap = new ArrayList<>();
        InputStream inputStream = null;
        try {
            // The whole swap file is read into memory before sampling, because the shuffle needs
            // every line.
            inputStream = context.getResources().openRawResource(R.raw.hans_ldp_swap_dataset);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                swap.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {inputStream.close();} catch (IOException e) {Logger.error("LDPEncoder", "can not close the input stream");}
            }
        }
        // a random sample of the swap dataset followed by the leading prior words
        Collections.shuffle(swap);
        final int NUM_SWAP = 1000;
        // The prototype holds at most 1000 swap lines plus 50 prior words, e.g. 300 swap lines and
        // 20 prior words give 320 entries.
        for (int i = 0, size = Math.min(NUM_SWAP, swap.size()); i < size; i++) {
            proto.add(swap.get(i));
        }
        final int NUM_PRIOR = 50;
        for (int i = 0, size = Math.min(NUM_PRIOR, prior.size()); i < size; i++) {
            proto.add(prior.get(i));
        }
        return proto;
    }
}
