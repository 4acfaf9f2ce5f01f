/*
 * Receives a task's final result and, optionally, its progress values.
 */
package net.dorrilin.common;

public abstract class PLCallback<R, P> {

    public abstract void onPostExecute(R result);

    public void onProgressUpdate(P... values) {}
}
