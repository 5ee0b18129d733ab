/*
 * Runs a Callable on a shared cached thread pool and blocks the caller until it finishes,
 * returning its result.
 */
package app.sandbox;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class CallableRunner {
  public static final ExecutorService executor = Executors.newCachedThreadPool();

  public static Object runAndGet(Callable callable) {
    Future future = executor.submit(callable);

    try {
      // Interruption and an exception from the callable both yield null, so the caller cannot tell
      // them apart from a null result.
      return future.get();
    } catch (InterruptedException | ExecutionException e) {
      return null;
    }
  }
}
