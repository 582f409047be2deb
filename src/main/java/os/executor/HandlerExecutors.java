/*
 * Adapts an Android Handler into an Executor: each command is posted to the handler's queue and
 * runs on the handler's thread.
 */
package os.executor;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutors {

  public static Executor fromHandler(Handler handler) {
    return new HandlerExecutors.PostingExecutor(handler);
  }

  private static class PostingExecutor implements Executor {

    private final Handler handler;

    PostingExecutor(Handler handler) {
      this.handler = Objects.requireNonNull(handler);
    }

    @Override
    public void execute(Runnable command) {
      // post returns false when the handler's looper is quitting; this is reported as
      // RejectedExecutionException, as the Executor contract expects.
      if (!handler.post(Objects.requireNonNull(command))) {
        throw new RejectedExecutionException(handler + " is shutting down");
      }
    }
  }
}
