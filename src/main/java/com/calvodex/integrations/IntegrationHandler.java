/*
 * A single shared handler loads products from their integration.json and runs module syncs on a
 * timer. Sync tasks and their scheduled runs are kept per product_module key. That lets
 * scheduleProduct be called again to swap the task, re-read the module's interval, or stop the
 * runs once the module is disabled.
 */
package com.calvodex.integrations;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationHandler {

	private static IntegrationHandler handler = new IntegrationHandler();

	private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());

	/**
	 * One thread serves every module, so a long sync delays the others' runs; fixed-rate runs of
	 * one task never overlap.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private HashMap<String, Runnable> syncTasks = new HashMap<>();
	private HashMap<String, ScheduledFuture<?>> scheduledRuns = new HashMap<>();

	public static IntegrationHandler getInstance() {
		return handler;
	}

	/** The folder holding each product's folder and IntegrationFrameWork/register.properties. */
	public static String getPluginDir() {
		return System.getProperty("integration.plugin.dir", "plugins");
	}

	public Product loadProduct(File integrationJson) throws Exception {
		return new Product(new JSONObject(IntegrationUtil.readFileAsString(integrationJson)).getJSONObject("product"));
	}

	public Product loadProduct(String productName) throws Exception {
		return loadProduct(new File(IntegrationUtil.getIntegrationFileName(productName)));
	}

	/**
	 * Runs the module's sync task every TimeInterval TimeUnit of its params while the module is
	 * enabled. A null syncTask keeps the task set before; without reschedule a run already set is kept.
	 */
	public synchronized void scheduleProduct(String product, String module, boolean reschedule, Runnable syncTask) throws Exception {
		// E.g. Xero and WorkLog give Xero_WorkLog.
		String key = product + "_" + module;
		if (syncTask != null) {
			syncTasks.put(key, syncTask);
		}
		if (scheduledRuns.containsKey(key)) {
			if (!reschedule) {
				return;
			}
			// cancel(false) lets a run in progress finish. The entry is removed, so a module that
			// is now disabled ends up with no run.
			scheduledRuns.remove(key).cancel(false);
		}
		JSONArray modules = IntegrationUtil.getIntegJSON(product).getJSONObject("product").getJSONArray("modules");
		for (int i = 0; i < modules.length(); i++) {
			JSONObject moduleJSON = modules.getJSONObject(i).getJSONObject("module");
			// enabled must be the string true, and a task must have been registered for the key,
			// else nothing is scheduled.
			if (module.equals(moduleJSON.getString("Name")) && "true".equals(moduleJSON.optString("enabled")) && syncTasks.containsKey(key)) {
				HashMap<String, String> params = new HashMap<>();
				JSONArray paramsJSONArray = moduleJSON.getJSONArray("params");
				for (int j = 0; j < paramsJSONArray.length(); j++) {
					params.put(paramsJSONArray.getJSONObject(j).getString("Name"), paramsJSONArray.getJSONObject(j).getString("Value"));
				}
				// TimeUnit.valueOf needs an enum name such as SECONDS or MINUTES, and a missing
				// TimeInterval or TimeUnit throws. The interval is also the first delay, so a
				// one-second schedule first runs after one second.
				long interval = Long.parseLong(params.get("TimeInterval"));
				TimeUnit unit = TimeUnit.valueOf(params.get("TimeUnit"));
				logger.log(Level.INFO, "Scheduling {0} every {1} {2}", new Object[] {key, interval, unit});
				scheduledRuns.put(key, scheduler.scheduleAtFixedRate(syncTasks.get(key), interval, interval, unit));
			}
		}
	}
}
