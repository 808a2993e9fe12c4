package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import s3.h_2;

public abstract class b_2 extends c_2 {
    public static void a(
            d_2 future,
            com.google.common.util.concurrent.a_2 callback,
            Executor executor
    ) {
        h_2.h(callback);
        future.e(new b_2.a_2(future, callback), executor);
    }

    public static Object b(Future future) throws ExecutionException {
        // Only for futures that are already done; isDone is checked before the value is read.
        h_2.o(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }

    /**
     * Runnable that hands a finished future's outcome to the callback.
     */
    private static final class a_2 implements Runnable {
        final Future a;
        final com.google.common.util.concurrent.a_2 b;

        a_2(Future future, com.google.common.util.concurrent.a_2 callback) {
            this.a = future;
            this.b = callback;
        }

        @Override
        public void run() {
            Future localFuture = this.a;
            Object value;
            try {
                value = b_2.b(localFuture);
            } catch (ExecutionException e) {
                // Passes the cause rather than the wrapper, so the callback sees the original
                // failure.
                this.b.c(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                this.b.c(e);
                return;
            }

            // Outside the try, so an exception thrown by the success handler is not reported to c
            // as a failure.
            this.b.b(value);
        }

        @Override
        public String toString() {
            return s3.d_2.a(this).c(this.b).toString();
        }
    }
}
