/*
 * Reads one PSI threshold element from the pull parser and registers it with ClearConfigHelper. It
 * then moves the parser past the element so the caller resumes after it.
 */
package app.clear;

import com.oplus.athena.client.psi.PsiThreshold;

import app.util2.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PsiThresholdParser {

    public static void parsePsiThreshold(XmlPullParser parser) throws IOException, XmlPullParserException {
        int attrCount = parser.getAttributeCount();
        // Only an element with exactly three attributes is used; one with two or four attributes
        // is neither registered nor logged, but it is still skipped below. Example: type="1"
        // threshold="200" level="2" registers PsiThreshold.create(1, 200, 2).
        if (attrCount == 3) {
            String type = parser.getAttributeValue(null, "type");
            String thresholdMs = parser.getAttributeValue(null, "threshold");
            String level = parser.getAttributeValue(null, "level");
            if (type != null && thresholdMs != null && level != null) {
                Logger.debugAssert("SAC_Parser", "parse psi thresholdMs, type:" + type + ",thresholdMs:" + thresholdMs + ",level:" + level);
                // A non-numeric attribute makes parseInt throw; the error is logged and nothing is
                // added.
                try {
                    ClearConfigHelper.getInstance().addPsiThreshold(
                            PsiThreshold.create(
                                    Integer.parseInt(type),
                                    Integer.parseInt(thresholdMs),
                                    Integer.parseInt(level)));
                } catch (Exception e) {
                    Logger.errorThrowable("SAC_Parser", "parse psi get error:", e);
                }
            } else {
                Logger.error("SAC_Parser", "parse abnormal memory error, type:" + type + ",thresholdMs:" + thresholdMs + ",level:" + level);
            }
        }
        // skip forward to the end of this tag (or of the document)
        int eventType;
        // Stops at the first end tag reached, which is this element's own end tag only when it has
        // no child elements.
        while ((eventType = parser.next()) != XmlPullParser.END_TAG
                && eventType != XmlPullParser.END_DOCUMENT) {
        }
    }

}
