/*
 * Mutable holder read and written through its getters and setters. Nothing is computed or checked
 * here, so counts may be set to any int and callers do the adding.
 */
package com.calvodex.integrations;

/** One product's sync counters for a module. */
public class MetaDataBean {

	/**
	 * Names of the product and module these figures belong to.
	 */
	private String product;
	private String module;
	/**
	 * Counts of records added, updated and deleted, split by success and failure; each starts at
	 * 0.
	 */
	private int addSuccess;
	private int addFailure;
	private int updateSuccess;
	private int updateFailure;
	private int deleteSuccess;
	private int deleteFailure;
	/**
	 * When a sync started and ended, as longs set by the caller; both stay 0 until set, and
	 * nothing ties end to start.
	 */
	private long syncStartTime;
	private long syncEndTime;

	public String getProduct() { return product; }
	public void setProduct(String product) { this.product = product; }
	public String getModule() { return module; }
	public void setModule(String module) { this.module = module; }
	public int getAddSuccess() { return addSuccess; }
	public void setAddSuccess(int addSuccess) { this.addSuccess = addSuccess; }
	public int getAddFailure() { return addFailure; }
	public void setAddFailure(int addFailure) { this.addFailure = addFailure; }
	public int getUpdateSuccess() { return updateSuccess; }
	public void setUpdateSuccess(int updateSuccess) { this.updateSuccess = updateSuccess; }
	public int getUpdateFailure() { return updateFailure; }
	public void setUpdateFailure(int updateFailure) { this.updateFailure = updateFailure; }
	public int getDeleteSuccess() { return deleteSuccess; }
	public void setDeleteSuccess(int deleteSuccess) { this.deleteSuccess = deleteSuccess; }
	public int getDeleteFailure() { return deleteFailure; }
	public void setDeleteFailure(int deleteFailure) { this.deleteFailure = deleteFailure; }
	public long getSyncStartTime() { return syncStartTime; }
	public void setSyncStartTime(long syncStartTime) { this.syncStartTime = syncStartTime; }
	public long getSyncEndTime() { return syncEndTime; }
	public void setSyncEndTime(long syncEndTime) { this.syncEndTime = syncEndTime; }
}
