/*
 * A single-method callback receiving a descriptor, writer, prefix, arguments and indent level.
 */
package util.callbacks;

import java.io.FileDescriptor;
import java.io.PrintWriter;

@FunctionalInterface
public interface CommandAction {
    void execute(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int indent);
}
