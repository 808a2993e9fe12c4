package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public abstract class Futures extends GwtFuturesCatchingSpecialization {
    public static void addCallback(
            ListenableFuture future,
            FutureCallback callback,
            Executor executor
    ) {
        Preconditions.checkNotNull(callback);
        future.addListener(new Futures.CallbackListener(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Only for futures that are already done; isDone is checked before the value is read.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    /**
     * Runnable that hands a finished future's outcome to the callback.
     */
    private static final class CallbackListener implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackListener(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = Futures.getDone(this.future);
            } catch (ExecutionException e) {
                // Passes the cause rather than the wrapper, so the callback sees the original
                // failure.
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                this.callback.onFailure(e);
                return;
            }

            // Outside the try, so an exception thrown by the success handler is not reported to
            // onFailure as a failure.
            this.callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
