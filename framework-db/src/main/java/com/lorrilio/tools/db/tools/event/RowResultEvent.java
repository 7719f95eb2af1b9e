/*
 * Holds one result object of type T with an int count, plus a stop flag that starts false and is
 * raised by stop() or setStop(true).
 */
package com.lorrilio.tools.db.tools.event;

public class RowResultEvent<T> {
	private T resultObject;
	private boolean isStop;
	private int resultCount;
	/**
	 * Leaves the object null, the count zero and the flag false.
	 */
	public RowResultEvent() {
	}
	public RowResultEvent(T resultObject, int resultCount) {
		this.resultCount = resultCount;
		this.resultObject = resultObject;
	}
	public T getResultObject() {
		return resultObject;
	}
	public void setResultObject(T resultObject) {
		this.resultObject = resultObject;
	}
	public boolean isStop() {
		return isStop;
	}
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
	public int getResultCount() {
		return resultCount;
	}
	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
	public void stop(){
		this.isStop=true;
	}
	
}
