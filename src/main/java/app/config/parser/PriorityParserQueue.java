/*
 * Priority queue that yields config parsers in descending getPriority order, so a parser with
 * priority 10 is polled before one with the default 8.
 */
package app.config.parser;

import java.util.PriorityQueue;

public class PriorityParserQueue<T extends ConfigParser> extends PriorityQueue<ConfigParser> {
    public PriorityParserQueue() {
        super((x, y) -> comparePriority(x, y));
    }

    // Higher priority parsers come first
    private static int comparePriority(ConfigParser x, ConfigParser y) {
        return y.getPriority() - x.getPriority();
    }
}
