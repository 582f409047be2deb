/*
 * Callback that handles one XML node from a pull parser and may advance the parser.
 */
package app.config.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@FunctionalInterface
public interface TagHandler {
    void handleNode(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException;
}
