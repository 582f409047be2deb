/*
 * Wraps a string in Unicode bidi marks and embeddings so it displays correctly inside text of a
 * given base direction. Each formatter holds a context direction, a flag word whose bit 2 turns on
 * the leading mark, and a direction heuristic. Builder and getInstance always return one of two
 * shared instances, chosen by the default locale. unicodeWrap uses the heuristic for the string's
 * overall direction and adds an embedding when that differs from the context.
 * DirectionalityEstimator finds the direction of the first and last strong characters, which
 * decide whether an LRM or RLM goes before and after.
 */
package text.bidi;

import android.text.SpannableStringBuilder;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;

import java.util.Locale;

public final class BidiFormatter {
    /**
     * Unicode left-to-right and right-to-left marks, held as one-character strings.
     */
    private static final String lrm;
    private static final String rlm;
    /**
     * Shared formatters for left-to-right and right-to-left contexts, with stereo reset on and the
     * default heuristic; Builder.build returns these instead of new objects.
     */
    static final BidiFormatter ltr;
    static final BidiFormatter rtl;
    /**
     * First-strong heuristic that falls back to left-to-right when no strong character is found.
     */
    static final TextDirectionHeuristic defaultHeuristic;
    private final int flags;
    private final boolean isRtl;
    private final TextDirectionHeuristic heuristic;

    static {
        defaultHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        lrm = Character.toString('\u200e');
        rlm = Character.toString('\u200f');
        // Built after defaultHeuristic is assigned, since the constructor stores whatever value is
        // current; in the other order both shared instances would hold a null heuristic.
        ltr = new BidiFormatter(false, 2, BidiFormatter.defaultHeuristic);
        rtl = new BidiFormatter(true, 2, BidiFormatter.defaultHeuristic);
    }

    BidiFormatter(final boolean isRtl, final int flags, final TextDirectionHeuristic heuristic) {
        this.isRtl = isRtl;
        this.flags = flags;
        this.heuristic = heuristic;
    }

    private static int getEntryDirection(final CharSequence str) {
        // Both helpers run the estimator in plain-text mode. The result is -1 for left-to-right, 1
        // for right-to-left and 0 when no strong character decides.
        return new DirectionalityEstimator(str, false).getEntryDirection();
    }

    private static int getExitDirection(final CharSequence str) {
        return new DirectionalityEstimator(str, false).getExitDirection();
    }

    /**
     * Each call makes a new Builder, so the default locale is read again; the result is one of the
     * shared instances, not a new formatter.
     */
    public static BidiFormatter getInstance() {
        return new Builder().build();
    }

    static boolean isRtlLocale(final Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale) == 1;
    }

    // Mark to append after the text so that following text keeps the context direction
    private String markAfter(final CharSequence str, final TextDirectionHeuristic heuristic) {
        // Example: in a left-to-right context, "abc" followed by an Arabic word ends
        // right-to-left, so exit direction 1 yields an LRM even though the heuristic calls the
        // whole text left-to-right.
        final boolean textIsRtl = heuristic.isRtl(str, 0, str.length());
        if (!this.isRtl && (textIsRtl || getExitDirection(str) == 1)) {
            return lrm;
        }
        if (this.isRtl && (!textIsRtl || getExitDirection(str) == -1)) {
            return rlm;
        }
        return "";
    }

    // Mark to prepend before the text so that preceding text keeps the context direction
    private String markBefore(final CharSequence str, final TextDirectionHeuristic heuristic) {
        // Mirror of markAfter that uses the first strong character instead of the last.
        final boolean textIsRtl = heuristic.isRtl(str, 0, str.length());
        if (!this.isRtl && (textIsRtl || getEntryDirection(str) == 1)) {
            return lrm;
        }
        if (this.isRtl && (!textIsRtl || getEntryDirection(str) == -1)) {
            return rlm;
        }
        return "";
    }

    public boolean getStereoReset() {
        // Bit 2 of flags. Builder always sets flags to 2, so this is true for the shared
        // instances.
        return (this.flags & 2) != 0;
    }

    public CharSequence unicodeWrap(final CharSequence str) {
        return unicodeWrap(str, this.heuristic, true);
    }

    public CharSequence unicodeWrap(final CharSequence str, final TextDirectionHeuristic heuristic, final boolean isolate) {
        if (str == null) {
            return null;
        }
        // The overall direction comes from the heuristic; the estimator is used only to choose the
        // edge marks.
        final boolean textIsRtl = heuristic.isRtl(str, 0, str.length());
        final SpannableStringBuilder result = new SpannableStringBuilder();
        // The leading mark needs both stereo reset and isolate, while the trailing mark below
        // needs only isolate.
        if (getStereoReset() && isolate) {
            // Passing the always-RTL or always-LTR heuristic makes markBefore see the same
            // textIsRtl without running the caller's heuristic again.
            result.append(markBefore(str, textIsRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }
        // Example: a right-to-left string in a left-to-right context becomes LRM, RLE, the string,
        // PDF, LRM.
        if (textIsRtl != this.isRtl) {
            // wrap in an RLE or LRE embedding closed by PDF
            result.append(textIsRtl ? '\u202b' : '\u202a');
            result.append(str);
            result.append('\u202c');
        } else {
            // When the direction matches the context, the text goes in unwrapped and only the
            // marks are added.
            result.append(str);
        }
        if (isolate) {
            result.append(markAfter(str, textIsRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }
        return result;
    }

    public String unicodeWrap(final String str) {
        return unicodeWrap(str, this.heuristic, true);
    }

    public String unicodeWrap(final String str, final TextDirectionHeuristic heuristic, final boolean isolate) {
        if (str == null) {
            return null;
        }
        // Delegates to the CharSequence form and flattens the builder to a plain String, so any
        // spans are lost.
        return unicodeWrap((CharSequence) str, heuristic, isolate).toString();
    }

    /**
     * Cursor-based scanner: pos and lastChar are shared by every step method, so getEntryDirection
     * and getExitDirection each reset pos before they scan.
     */
    private static class DirectionalityEstimator {
        private final CharSequence text;
        private final boolean isHtml;
        private final int length;
        private int pos;
        private char lastChar;
        /**
         * Directionality codes for chars below U+0700 (1792 entries), filled once at class load so
         * these characters avoid calling Character.getDirectionality.
         */
        private static final byte[] DIR_TYPE_CACHE;

        DirectionalityEstimator(final CharSequence text, final boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            this.length = text.length();
        }

        private static byte getDirectionality(final char c) {
            return (byte)((c < '\u0700') ? DirectionalityEstimator.DIR_TYPE_CACHE[c] : Character.getDirectionality(c));
        }

        /**
         * Called after pos has stepped back over a ';'. Finding '&' reports the whole entity as
         * code 12; reaching another ';' or the start restores pos and lastChar and reports the
         * lone ';' as code 13.
         */
        private byte skipEntityBackward() {
            final int init = this.pos;
            while (this.pos > 0) {
                this.lastChar = this.text.charAt(--this.pos);
                if (this.lastChar == '&') {
                    return 12;
                }
                if (this.lastChar == ';') {
                    break;
                }
            }
            this.pos = init;
            this.lastChar = ';';
            return 13;
        }

        private byte skipEntityForward() {
            // Consumes up to and including the next ';', or to the end if there is none, and
            // always reports code 12.
            while (this.pos < this.length && (this.lastChar = this.text.charAt(this.pos++)) != ';') {}
            return 12;
        }

        /**
         * Called after pos has stepped back over a '>'. Walks back to the matching '<', jumping
         * over quoted runs so brackets inside quotes don't end the tag; another '>' or the start
         * restores pos and reports code 13.
         */
        private byte skipTagBackward() {
            final int init = this.pos;
        Label_0007:
            while (this.pos > 0) {
                this.lastChar = this.text.charAt(--this.pos);
                if (this.lastChar == '<') {
                    return 12;
                }
                if (this.lastChar == '>') {
                    break;
                }
                if (this.lastChar != '\"') {
                    if (this.lastChar != '\'') {
                        continue;
                    }
                }
                final char quote = this.lastChar;
                // Scans back to the matching quote, then resumes the outer loop; if the start
                // comes first, the outer loop ends and the skip fails.
                while (this.pos > 0) {
                    if ((this.lastChar = this.text.charAt(--this.pos)) == quote) {
                        continue Label_0007;
                    }
                }
            }
            this.pos = init;
            this.lastChar = '>';
            return 13;
        }

        /**
         * Forward twin of skipTagBackward, from just after '<' to the next '>' outside quotes;
         * running off the end restores pos to just after '<' and reports code 13.
         */
        private byte skipTagForward() {
            final int init = this.pos;
        Label_0007:
            while (this.pos < this.length) {
                this.lastChar = this.text.charAt(this.pos++);
                if (this.lastChar == '>') {
                    return 12;
                }
                if (this.lastChar != '\"') {
                    if (this.lastChar != '\'') {
                        continue;
                    }
                }
                final char quote = this.lastChar;
                while (this.pos < this.length) {
                    if ((this.lastChar = this.text.charAt(this.pos++)) == quote) {
                        continue Label_0007;
                    }
                }
            }
            this.pos = init;
            this.lastChar = '<';
            return 13;
        }

        byte previousDirectionality() {
            // A low surrogate before pos means a pair: pos moves back over the whole code point,
            // and its directionality is returned without any tag or entity handling.
            this.lastChar = this.text.charAt(this.pos - 1);
            if (Character.isLowSurrogate(this.lastChar)) {
                final int codePoint = Character.codePointBefore(this.text, this.pos);
                this.pos -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            --this.pos;
            byte dir = getDirectionality(this.lastChar);
            // Only in HTML mode: a '>' or ';' starts a backward skip over the whole tag or entity,
            // which is then reported as one code.
            if (this.isHtml) {
                if (this.lastChar == '>') {
                    dir = this.skipTagBackward();
                }
                else if (this.lastChar == ';') {
                    dir = this.skipEntityBackward();
                }
            }
            return dir;
        }

        byte nextDirectionality() {
            // Forward mirror of previousDirectionality: a high surrogate moves pos forward over
            // its whole code point.
            this.lastChar = this.text.charAt(this.pos);
            if (Character.isHighSurrogate(this.lastChar)) {
                final int codePoint = Character.codePointAt(this.text, this.pos);
                this.pos += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            ++this.pos;
            byte dir = getDirectionality(this.lastChar);
            if (this.isHtml) {
                if (this.lastChar == '<') {
                    dir = this.skipTagForward();
                }
                else if (this.lastChar == '&') {
                    dir = this.skipEntityForward();
                }
            }
            return dir;
        }

        int getEntryDirection() {
            this.pos = 0;
            int embeddingLevel = 0;
            int embeddingLevelDir = 0;
            int firstNonEmptyEmbeddingLevel = 0;
            // Codes are Character.getDirectionality values: 0 left-to-right, 1 and 2
            // right-to-left, 9 boundary neutral, 14 and 15 left-to-right embedding and override,
            // 16 and 17 right-to-left embedding and override, 18 pop. A strong character at level
            // 0 decides at once.
            while (this.pos < this.length && firstNonEmptyEmbeddingLevel == 0) {
                final byte dir = this.nextDirectionality();
                switch (dir) {
                    case 0: {
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                    case 1:
                    case 2: {
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                    case 9: {
                        continue;
                    }
                    case 14:
                    case 15: {
                        ++embeddingLevel;
                        embeddingLevelDir = -1;
                        continue;
                    }
                    case 16:
                    case 17: {
                        ++embeddingLevel;
                        embeddingLevelDir = 1;
                        continue;
                    }
                    case 18: {
                        --embeddingLevel;
                        embeddingLevelDir = 0;
                        continue;
                    }
                    default: {
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                }
            }
            // No deciding content was found, e.g. for an empty string or " 123 ": digits and
            // spaces at level 0 leave firstNonEmptyEmbeddingLevel at 0.
            if (firstNonEmptyEmbeddingLevel == 0) {
                return 0;
            }
            // Example: RLE then "abc" gives level 1 with direction 1, so 1 is returned although
            // 'a' itself is left-to-right.
            if (embeddingLevelDir != 0) {
                return embeddingLevelDir;
            }
            // A pop cleared the direction, so the scan walks back to find which open embedding
            // holds the first content. Example: RLE, LRE, PDF, 'a': the PDF raises the level back
            // to 2, the LRE drops it to 1, and the RLE at level 1 returns 1.
            while (this.pos > 0) {
                switch (this.previousDirectionality()) {
                    case 14:
                    case 15: {
                        if (embeddingLevel == firstNonEmptyEmbeddingLevel) {
                            return -1;
                        }
                        --embeddingLevel;
                        break;
                    }
                    case 16:
                    case 17: {
                        if (embeddingLevel == firstNonEmptyEmbeddingLevel) {
                            return 1;
                        }
                        --embeddingLevel;
                        break;
                    }
                    case 18: {
                        ++embeddingLevel;
                        break;
                    }
                }
            }
            return 0;
        }

        /**
         * Scanning from the end meets controls in reverse, so a pop raises the level and an
         * embedding start lowers it.
         */
        int getExitDirection() {
            this.pos = this.length;
            int embeddingLevel = 0;
            int lastNonEmptyEmbeddingLevel = 0;
            while (this.pos > 0) {
                final byte dir = this.previousDirectionality();
                switch (dir) {
                    case 0: {
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        // The first content found going backward is the last content in the text;
                        // its level is kept and not overwritten by earlier characters.
                        if (lastNonEmptyEmbeddingLevel != 0) {
                            continue;
                        }
                        lastNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                    case 1:
                    case 2: {
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        if (lastNonEmptyEmbeddingLevel != 0) {
                            continue;
                        }
                        lastNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                    case 9: {
                        continue;
                    }
                    case 16:
                    case 17: {
                        // The embedding that holds the last content has opened, and its type
                        // decides. Example: "abc", RLE, "xyz", PDF: the PDF raises the level to 1,
                        // 'z' records level 1, and the RLE at level 1 returns 1.
                        if (embeddingLevel == lastNonEmptyEmbeddingLevel) {
                            return 1;
                        }
                        --embeddingLevel;
                        continue;
                    }
                    case 14:
                    case 15: {
                        if (embeddingLevel == lastNonEmptyEmbeddingLevel) {
                            return -1;
                        }
                        --embeddingLevel;
                        continue;
                    }
                    case 18: {
                        ++embeddingLevel;
                        continue;
                    }
                    default: {
                        if (lastNonEmptyEmbeddingLevel != 0) {
                            continue;
                        }
                        lastNonEmptyEmbeddingLevel = embeddingLevel;
                        continue;
                    }
                }
            }
            // The start was reached with no strong character at level 0 and no deciding embedding.
            return 0;
        }

        static {
            DIR_TYPE_CACHE = new byte[1792];
            for (int i = 0; i < 1792; ++i) {
                DirectionalityEstimator.DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
            }
        }
    }

    /**
     * Holds the settings for build. initialize fixes flags at 2 and the default heuristic, and
     * nothing else writes them, so build returns ltr or rtl.
     */
    public static final class Builder
    {
        private boolean isRtl;
        private int flags;
        private TextDirectionHeuristic heuristic;

        public Builder() {
            // The context direction comes from the default locale at construction time; a later
            // locale change needs a new Builder.
            this.initialize(BidiFormatter.isRtlLocale(Locale.getDefault()));
        }

        private static BidiFormatter forRtl(final boolean isRtl) {
            return isRtl ? BidiFormatter.rtl : BidiFormatter.ltr;
        }

        private void initialize(final boolean isRtlContext) {
            this.isRtl = isRtlContext;
            this.heuristic = BidiFormatter.defaultHeuristic;
            this.flags = 2;
        }

        public BidiFormatter build() {
            if (this.flags == 2 && this.heuristic == BidiFormatter.defaultHeuristic) {
                return forRtl(this.isRtl);
            }
            return new BidiFormatter(this.isRtl, this.flags, this.heuristic);
        }
    }
}
