/*
 * Callback receiving RowResultEvent results, then complete with a total and stop flag.
 */
package com.lorrilio.tools.db.tools.event;

public interface RowResultHandler<T> {
	public void handleResult(RowResultEvent<? extends T> event);
	public void complete(int total,boolean isStop);
}
