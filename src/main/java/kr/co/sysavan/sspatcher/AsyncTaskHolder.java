package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * AsyncTask enables proper and easy use of the UI thread. This class allows to
 * perform background operations and publish results on the UI thread without
 * having to manipulate threads and/or handlers.
 * </p>
 * 
 * <p>
 * An asynchronous task is defined by a computation that runs on a background
 * thread and whose result is published on the UI thread. An asynchronous task
 * is defined by 3 generic types, called <code>Params</code>,
 * <code>Progress</code> and <code>Result</code>, and 4 steps, called
 * <code>onPreExecute</code>, <code>doInBackground</code>,
 * <code>onProgressUpdate</code> and <code>onPostExecute</code>.
 * </p>
 * 
 * @see Handler
 */
public abstract class AsyncTaskHolder<Params, Progress, Result> {
private static final String LOG_TAG = "SSAsyncTask";

private static final int MESSAGE_POST_RESULT = 0x1;
private static final int MESSAGE_POST_PROGRESS = 0x2;
private static final int MESSAGE_POST_CANCEL = 0x3;

private static final InternalHandler sHandler = new InternalHandler();

private final WorkerCallable<Params, Result> mWorker;
private final FutureTask<Result> mFuture;

private volatile Status mStatus = Status.PENDING;

/**
 * Create a new asynchronous task.
 */
public AsyncTaskHolder() {
	mWorker = new WorkerCallable<Params, Result>() {
		@Override
		public Result call() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return doInBackground(params);
		}
	};

	mFuture = new FutureTask<Result>(mWorker) {
		@Override
		protected void done() {
			Message message;
			Result result = null;

			try {
				result = get();
			} catch (InterruptedException e) {
				Log.w(LOG_TAG, e);
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new TaskResult<Result>(AsyncTaskHolder.this, (Result[]) null));
				message.sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException("An error occured while executing doInBackground()", t);
			}

			message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskResult<Result>(AsyncTaskHolder.this, result));
			message.sendToTarget();
		}
	};
}

/**
 * Indicates the current status of the task. Each status will be set only once
 * during the lifetime of a task.
 */
public enum Status {
    /**
     * Indicates that the task has not been executed yet.
     */
    PENDING, /**
     * Indicates that the task is running.
     */
    RUNNING, /**
     * Indicates that {@link AsyncTaskHolder#onPostExecute} has finished.
     */
    FINISHED,;
}

private void finish(Result result) {
	onPostExecute(result);
	mStatus = Status.FINISHED;
}

public final boolean cancel(boolean mayInterruptIfRunning) {
	return mFuture.cancel(mayInterruptIfRunning);
}

/**
 * Override this method to perform a computation on a background thread. The
 * specified parameters are the parameters passed to
 * {@link #execute(Executor, Object...)} by the caller of this task.
 * <p>
 * This method can call {@link #publishProgress} to publish updates on the UI
 * thread.
 * 
 * @see #onPreExecute()
 * @see #onPostExecute
 * @see #publishProgress
 */
protected abstract Result doInBackground(Params... params);

/**
 * <p>
 * Executes the task with the specified parameters. The task returns itself (
 * <code>this</code>) so that the caller can keep a reference to it.
 * </p>
 * 
 * @param executor The executor to use. {@link java.util.concurrent.Executors}
 *            provides convenient pre-defined executors.
 * @param params The parameters of the task.
 * 
 * @return This instance of AsyncTask.
 */
public final AsyncTaskHolder<Params, Progress, Result> execute(Executor executor, Params... params) {
    if (mStatus != Status.PENDING) {
        switch (mStatus) {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task:"
                        + " the task has already been executed "
                        + "(a task can be executed only once)");
        }
    }

    mStatus = Status.RUNNING;

    onPreExecute();

    mWorker.params = params;

    executor.execute(mFuture);

    return this;
}

/**
 * Waits if necessary for the computation to complete, and then retrieves its
 * result.
 * 
 * @return The computed result.
 * 
 * @throws java.util.concurrent.CancellationException If the computation was
 *             cancelled.
 * @throws java.util.concurrent.ExecutionException If the computation threw an
 *             exception.
 * @throws InterruptedException If the current thread was interrupted while
 *             waiting.
 */
public final Result get() throws InterruptedException, ExecutionException {
	return mFuture.get();
}

/**
 * Waits if necessary for at most the given time for the computation to
 * complete, and then retrieves its result.
 * 
 * @param timeout Time to wait before cancelling the operation.
 * @param unit The time unit for the timeout.
 * 
 * @return The computed result.
 * 
 * @throws java.util.concurrent.CancellationException If the computation was
 *             cancelled.
 * @throws java.util.concurrent.ExecutionException If the computation threw an
 *             exception.
 * @throws InterruptedException If the current thread was interrupted while
 *             waiting.
 * @throws java.util.concurrent.TimeoutException If the wait timed out.
 */
public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
	return mFuture.get(timeout, unit);
}

/**
 * Returns the current status of this task.
 * 
 * @return The current status.
 */
public final Status getStatus() {
	return mStatus;
}

/**
 * Returns <tt>true</tt> if this task was cancelled before it completed
 * normally. If you are calling {@link #cancel(boolean)} on the task, the value
 * returned by this method should be checked periodically from
 * {@link #doInBackground(Object[])} to end the task as soon as possible.
 * 
 * @return <tt>true</tt> if task was cancelled before it completed
 * 
 * @see #cancel(boolean)
 */
public final boolean isCancelled() {
	return mFuture.isCancelled();
}

protected void onPreExecute() {}

protected void onPostExecute(Result result) {}

protected void onProgressUpdate(Progress... values) {}

protected void onCancelled() {}

protected final void publishProgress(Progress... values) {
	sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new TaskResult<Progress>(this, values)).sendToTarget();
}

private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
    Params[] params;
}

@SuppressWarnings("rawtypes")
private static class TaskResult<Data> {
    final AsyncTaskHolder task;
    final Data[] data;

    TaskResult(AsyncTaskHolder task, Data... data) {
        this.task = task;
        this.data = data;
    }
}

@SuppressWarnings("rawtypes")
private static class InternalHandler extends Handler {
    public InternalHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        TaskResult result = (TaskResult) msg.obj;
        switch (msg.what) {
            case MESSAGE_POST_RESULT:
                // There is only one result
                result.task.finish(result.data[0]);
                break;
            case MESSAGE_POST_PROGRESS:
                result.task.onProgressUpdate(result.data);
                break;
            case MESSAGE_POST_CANCEL:
                result.task.onCancelled();
                break;
        }
    }
}

public abstract static class SSBackgroundTask extends AsyncTaskHolder {

    @Override
    protected Object doInBackground(Object[] params) {
        return invokeBackground();
    }

    protected final Void invokeBackground(Void... params) {
        runBackground();
        return null;
    }

    /**
     * Override this method instead of AsyncTask#doInBackground, of which return
     * type is Void.
     */
    protected abstract void runBackground();
}
}
