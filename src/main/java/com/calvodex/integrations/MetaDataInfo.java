/*
 * Holds sync counters and start and end times for two products of one module, an integrated
 * product and a default product, in two MetaDataBean objects, and moves them to and from JSON. The
 * path constructor reads a JSON file whose top-level keys name both products and the module. It
 * then fills each bean from the object stored under that product's name. toJSON nests the
 * integrated bean and then the default bean under their product names. writeToFile saves that
 * snapshot and adds it to a capped history list on disk, while callers update the counters through
 * the two getters, which return the live beans.
 */
package com.calvodex.integrations;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataInfo{
	/**
	 * Both beans are created in each constructor and never reassigned, so the getters always
	 * return non-null objects that callers change in place.
	 */
	private MetaDataBean defaultDataBean=null;
	private MetaDataBean integratedDataBean=null;
	private static Logger logger = Logger.getLogger(MetaDataInfo.class.getName());

	public MetaDataInfo(){
		defaultDataBean=new MetaDataBean();
		integratedDataBean=new MetaDataBean();		
	}
	
	public MetaDataInfo(String filePath){
		defaultDataBean=new MetaDataBean();
		integratedDataBean=new MetaDataBean();	
		// Read and parse failures are caught inside loadFromJSONFile, so construction still
		// succeeds, with the beans left empty or partly filled.
		loadFromJSONFile(filePath);
	}
	
	public MetaDataBean getDefaultProductMeta(){
		return defaultDataBean;
	}
	
	public MetaDataBean getIntegratedProductMeta(){
		return integratedDataBean;
	}
	
	
	/**
	 * Paths come from the integrated bean's product and module. With product P and module M, the
	 * snapshot goes to <pluginDir>/P/M/syncHistory/P_M.json and the history goes to
	 * P_M_syncHistory.json in the same folder.
	 */
	public void writeToFile() throws FileNotFoundException, IOException, JSONException{
		JSONObject metaJSON=toJSON();
		
		// Creates a sync folder beside the product folders; both files below are written under the
		// product/module path, not here.
		new File(IntegrationHandler.getPluginDir()+ File.separator+"sync").mkdirs();
		String productName = integratedDataBean.getProduct();
		String moduleName = integratedDataBean.getModule();
		String syncHistoryDir=IntegrationHandler.getPluginDir()+ File.separator + productName + File.separator + moduleName + File.separator + "syncHistory";

		File syncFiledir = new File(syncHistoryDir);
		if (!syncFiledir.exists()) {
			syncFiledir.mkdirs();
		}
		String fileName=syncHistoryDir + File.separator + productName + "_" + moduleName + ".json";
		String syncHistory=syncHistoryDir + File.separator + productName + "_" + moduleName + "_syncHistory.json";
		File syncHistoryFile=new File(syncHistory);
		// FileOutputStream without an append flag truncates the file, so the snapshot file only
		// ever holds the latest run.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileName), "utf-8"))) {
			writer.write(metaJSON.toString());
		} 
	
			JSONArray syncJSONArray =new JSONArray();
			JSONObject metaJSONSyncHis=toJSON();
			logger.log(Level.FINE, "metaJSONSyncHis"+metaJSONSyncHis);
			StringBuffer integString=new StringBuffer();
			logger.log(Level.FINE, "syncFile.exists()"+syncHistoryFile.exists());
				// An existing history file supplies the earlier entries under its syncHistory key;
				// null or empty content leaves the array empty, so this run starts a new list.
				String integ = IntegrationUtil.getInstance().readFileAsString(syncHistoryFile);
				if(integ!=null && !integ.equals("")){
				JSONObject integJSON =new JSONObject(integ);
					syncJSONArray=integJSON.getJSONArray("syncHistory");
				}
					// keep only the latest entries, dropping the oldest when full
					int syncHistoryArraySize=50;
					// With 50 stored entries, indexes 1..49 shift down to 0..48, the oldest entry
					// at index 0 is overwritten, and the new snapshot lands at index 49, so the
					// length stays 50.
					if(syncJSONArray.length()>=syncHistoryArraySize){
						for(int i=0;i<syncHistoryArraySize-1;i++){
							JSONObject json=syncJSONArray.getJSONObject(i+1);
							syncJSONArray.put(i, json);
						}	
						syncJSONArray.put(syncHistoryArraySize-1, metaJSONSyncHis);
					}else{
						syncJSONArray.put(metaJSONSyncHis);
					}
					JSONObject historyJSON=new JSONObject();
					historyJSON.put("syncHistory", syncJSONArray);
					// The stream opens the file fresh, so append here writes the whole updated
					// array into an empty file rather than adding to its old content.
					try (Writer writerSyncHis = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(syncHistory), "utf-8"))) {
						writerSyncHis.append(historyJSON.toString());
			} 
		
	}
	
	
	
	public void loadFromJSONFile(String filePath){
		
		try {
			// Expects the top-level string keys IntegratedProduct, DefaultProduct and Module, plus
			// one object per product name. Any missing key or bad number is caught below and
			// printed, which leaves whatever bean fields were already set.
			String jsonString= IntegrationUtil.getInstance().readFileAsString(filePath);
			JSONObject json = new JSONObject(jsonString);
			
			String integratedProduct = json.getString("IntegratedProduct");
			String defaultProduct = json.getString("DefaultProduct");
			String module = json.getString("Module");
			integratedDataBean.setProduct(integratedProduct);
			integratedDataBean.setModule(module);
			defaultDataBean.setProduct(defaultProduct);
			// Both beans take the single Module value.
			defaultDataBean.setModule(module);
			
			loadMetaBean(json.getJSONObject(defaultProduct),defaultDataBean);
			loadMetaBean(json.getJSONObject(integratedProduct),integratedDataBean);
					
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Keys match by substring and the first matching branch wins, so a key such as totalAddSuccess
	 * also sets addSuccess; keys that match nothing are ignored. Values are read as strings and
	 * then parsed, so a non-numeric value throws NumberFormatException out of this method.
	 */
	public void loadMetaBean(JSONObject json, MetaDataBean bean) throws JSONException{
		
		Iterator itr = json.keys();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			String value = json.getString(key);
			if(key.contains("AddSuccess"))
				bean.setAddSuccess(Integer.parseInt(value));
			else if(key.contains("AddFailure"))
				bean.setAddFailure(Integer.parseInt(value));
			else if(key.contains("UpdateSuccess"))
				bean.setUpdateSuccess(Integer.parseInt(value));
			else if(key.contains("UpdateFailure"))
				bean.setUpdateFailure(Integer.parseInt(value));
			else if(key.contains("DeleteSuccess"))
				bean.setDeleteSuccess(Integer.parseInt(value));
			else if(key.contains("DeleteFailure"))
				bean.setDeleteFailure(Integer.parseInt(value));
			else if(key.contains("SyncStartTime"))
				bean.setSyncStartTime(Long.parseLong(value));
			else if(key.contains("SyncEndTime"))
				bean.setSyncEndTime(Long.parseLong(value));
		}
	}
	
	/**
	 * If both beans carry the same product name, the default bean's object is put last and
	 * replaces the integrated one under that key.
	 */
	public JSONObject toJSON() throws JSONException{
		
		JSONObject module = new JSONObject();
		logger.info(integratedDataBean.getModule());
		
		module.put("product", integratedDataBean.getProduct());
		module.put("module", integratedDataBean.getModule());
		JSONObject product = new JSONObject();
		product.put("addSuccess", integratedDataBean.getAddSuccess());
		product.put("addFailure", integratedDataBean.getAddFailure());
		product.put("updateSuccess", integratedDataBean.getUpdateSuccess());
		product.put("updateFailure", integratedDataBean.getUpdateFailure());
		product.put("deleteSuccess", integratedDataBean.getDeleteSuccess());
		product.put("deleteFailure", integratedDataBean.getDeleteFailure());
		product.put("syncStartTime", integratedDataBean.getSyncStartTime());
		product.put("syncEndTime", integratedDataBean.getSyncEndTime());	
		
		module.put(integratedDataBean.getProduct(),product);

		product = new JSONObject();
		product.put("addSuccess", defaultDataBean.getAddSuccess());
		product.put("addFailure", defaultDataBean.getAddFailure());
		product.put("updateSuccess", defaultDataBean.getUpdateSuccess());
		product.put("updateFailure", defaultDataBean.getUpdateFailure());
		product.put("deleteSuccess", defaultDataBean.getDeleteSuccess());
		product.put("deleteFailure", defaultDataBean.getDeleteFailure());
		product.put("syncStartTime", defaultDataBean.getSyncStartTime());
		product.put("syncEndTime", defaultDataBean.getSyncEndTime());
		module.put(defaultDataBean.getProduct(),product);
		
		logger.info("module:::::"+module.toString());
		
		return module;
	}
}
