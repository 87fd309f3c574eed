/*
 * Covers the settings kept in the plugin folder: encrypted secrets and key changes, registration
 * and display names, and data source params. It also covers last sync times, file helpers,
 * schedules, Salesforce query building and sync history. Tests read and write the per-test copy
 * directly through IntegrationUtil and the handler. Several check the stored form as well as the
 * value read back.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends PluginFolderTest {

	/**
	 * The shared instance from getInstance; instance methods are called on it, static ones on the
	 * class.
	 */
	private final IntegrationUtil util = IntegrationUtil.getInstance();

	@Test
	public void secretParamsAreStoredEncryptedAndReadBackInClear() throws Exception {
		IntegrationUtil.saveParam("Xero", "consumer_secret", "s3cret");
		HashMap<String, String> params = new HashMap<>();
		params.put("consumer_key", "client-1");
		params.put("redirect_uri", "https://localhost/cb");
		IntegrationUtil.updateProductParams("Xero", params);

		// This five-argument read returns the stored text. The secret is neither empty nor in
		// clear, while consumer_key, outside SCONSTANTS, is stored as given.
		String stored = IntegrationUtil.getParam("Xero", "consumer_secret", false, null, true);
		assertFalse(stored.isEmpty() || stored.contains("s3cret"));
		assertEquals("client-1", IntegrationUtil.getParam("Xero", "consumer_key", false, null, true));
		// The plain reads, single and batched, decode secrets back to clear text.
		assertEquals("s3cret", IntegrationUtil.getParam("Xero", "consumer_secret"));
		HashMap<String, String> read = IntegrationUtil.getProductParams("Xero", Arrays.asList("consumer_secret", "consumer_key"));
		assertEquals("s3cret", read.get("consumer_secret"));
		assertEquals("client-1", read.get("consumer_key"));

		// After retyping, Product groups redirect_uri under oauth with consumer_secret, decoded on
		// load.
		IntegrationUtil.updateProductParamType("Xero", "redirect_uri", "oauth");
		assertEquals("https://localhost/cb", IntegrationHandler.getInstance().loadProduct("Xero").getParams().get("oauth").get("redirect_uri"));
		assertEquals("s3cret", IntegrationHandler.getInstance().loadProduct("Xero").getParams().get("oauth").get("consumer_secret"));
	}

	@Test
	public void decryptingUnderAnotherKeyFails() throws Exception {
		// secure encrypts only names listed in SCONSTANTS: access_token decodes only under key-a,
		// while consumer_key comes back unchanged.
		String secret = IntegrationUtil.secure("access_token", "tok", false, "key-a");
		assertEquals("tok", IntegrationUtil.decodeIfNeeded("access_token", secret, false, "key-a"));
		assertEquals("plain", IntegrationUtil.secure("consumer_key", "plain"));
		try {
			// Decoding with a different key throws InvalidKeyException instead of returning wrong
			// text.
			IntegrationUtil.decode(secret, "key-b");
			fail("decrypted under another key");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void secretsAreReEncryptedUnderANewKey() throws Exception {
		HashMap<String, String> legacy = new HashMap<>();
		// Secrets are seeded in the old encoding so the key change below has something to convert.
		legacy.put("consumer_secret", IntegrationUtil.encodeOld("legacy-secret", null));
		legacy.put("refresh_token", IntegrationUtil.encodeOld("pool1", null));
		IntegrationUtil.updateProductParams("Xero", legacy, false, null, true, null);

		// Moving to key-1 re-encrypts them; reading under key-1 must give the clear values back.
		util.updateMEIntegrationConfiguration(true, null, "key-1");
		assertEquals("legacy-secret", IntegrationUtil.getParam("Xero", "consumer_secret", false, "key-1", false));
		assertEquals("pool1", IntegrationUtil.getParam("Xero", "refresh_token", false, "key-1", false));

		File other = copyOf(pluginDir);
		// The key-1 to key-2 change targets another copy, so the property is pointed at it before
		// reading.
		util.updateMEIntegrationConfiguration(false, "key-1", "key-2", false, false, other.getPath());
		System.setProperty("integration.plugin.dir", other.getPath());
		assertEquals("legacy-secret", IntegrationUtil.getParam("Xero", "consumer_secret", false, "key-2", false));
		assertEquals("", IntegrationUtil.getParam("SalesForceCRM", "passwordSF", false, "key-2", false));
	}

	@Test
	public void registeredProductsAndModules() throws Exception {
		// Exactly the five registered products, and Xero's modules in their registered order.
		assertEquals(new HashSet<>(Arrays.asList("Xero", "QuickBooksOnline", "SalesForceCRM", "ZohoBooks", "ZohoInvoice")), util.getProductList().keySet());
		assertArrayEquals(new String[] {"WorkLog", "WorkLogType"}, util.getRegisteredModules("Xero"));
	}

	@Test
	public void productDisplayName() throws Exception {
		assertEquals("QuickBooks Online", util.getProductDisplayName("QuickBooksOnline"));
	}

	@Test
	public void fieldDisplayNamesAndReversedMap() throws Exception {
		File conf = new File(pluginDir, "SalesForceCRM/Account/conf");
		conf.mkdirs();
		try (FileWriter writer = new FileWriter(new File(conf, "availablefields.properties"))) {
			writer.write("BillingCity=Billing City\nFax=\n");
		}
		// A listed field gives its display name; a field listed with no value, or not listed at
		// all, gives its own name.
		assertEquals("Billing City", util.getDisplayName("SalesForceCRM", "Account", "BillingCity"));
		assertEquals("Fax", util.getDisplayName("SalesForceCRM", "Account", "Fax"));
		assertEquals("Phone", util.getDisplayName("SalesForceCRM", "Account", "Phone"));

		Properties fields = new Properties();
		fields.put("phone", "Phone,MobilePhone");
		fields.put("name", "Name");
		// Each comma-separated value becomes a key mapping back to its original key. For example,
		// Phone,MobilePhone under phone gives both Phone and MobilePhone mapping to phone.
		Properties reverse = util.getReverse(fields);
		assertEquals("phone", reverse.get("MobilePhone"));
		assertEquals("phone", reverse.get("Phone"));
		assertEquals("name", reverse.get("Name"));
	}

	@Test
	public void lastSyncTimeOfAModule() throws Exception {
		try (FileWriter writer = new FileWriter(new File(pluginDir, "Xero/LastSyncTime.properties"))) {
			// Last sync times are kept per module as <module>_starttime in
			// LastSyncTime.properties.
			writer.write("WorkLog_starttime=1765700000000\n");
		}
		Product xero = IntegrationHandler.getInstance().loadProduct("Xero");
		assertEquals(Long.valueOf(1765700000000L), util.getLastSyncTime(xero, new Module("WorkLog")));
		// A module with no entry gives -1.
		assertEquals(Long.valueOf(-1L), util.getLastSyncTime(xero, new Module("WorkLogType")));
	}

	@Test
	public void fileHelpers() throws Exception {
		File file = new File(pluginDir, "state.ser");
		HashMap<String, Long> state = new HashMap<>();
		state.put("WorkLog", 42L);
		util.serialize(state, file.getPath());
		// serialize and deserialize round-trip the map. A missing file deserializes to null and
		// reads as an empty string.
		assertEquals(state, util.deserialize(file.getPath()));
		assertNull(util.deserialize(new File(pluginDir, "none.ser")));
		assertTrue(IntegrationUtil.readFileAsString(new File(pluginDir, "IntegrationFrameWork/register.properties")).contains("ZohoBooks=WorkLog"));
		assertEquals("", IntegrationUtil.readFileAsString(new File(pluginDir, "none.txt").getPath()));
	}

	@Test
	public void dataSourceParams() throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("q", "Select Name , Id FROM Contact");
		IntegrationUtil.updateDataSourceParam("SalesForceCRM", "Contact", params);
		assertEquals("Select Name , Id FROM Contact", IntegrationUtil.getDataSourceParam("SalesForceCRM", "Contact", "q"));
		// Only Contact was updated, and Account's q reads as empty.
		assertEquals("", IntegrationUtil.getDataSourceParam("SalesForceCRM", "Account", "q"));

		params.put("URL", "https://instance/query");
		// A null data source with the DataSource type applies the URL to Account as well, not only
		// to one named source.
		IntegrationUtil.updateDataSourceorReceiverParam("SalesForceCRM", null, params, "DataSource");
		assertEquals("https://instance/query", IntegrationUtil.getDataSourceParam("SalesForceCRM", "Account", "URL"));
		// A name the data source lacks gives null.
		assertNull(IntegrationUtil.getDataSourceParam("SalesForceCRM", "Account", "none"));
	}

	@Test
	public void savedScheduleRunsTheModuleSyncUntilDisabled() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch twice = new CountDownLatch(2);
		// Registers the task without rescheduling; no run happens before a schedule is saved.
		IntegrationHandler.getInstance().scheduleProduct("Xero", "WorkLog", false, () -> {
			runs.incrementAndGet();
			twice.countDown();
		});
		assertEquals(0, runs.get());

		// Saving one second, enabled: two runs are awaited within five seconds, the first due
		// after one interval.
		util.saveSchedule("Xero", "WorkLog", "1", "SECONDS", "true");
		assertEquals("1", moduleParam("WorkLog", "TimeInterval"));
		// The saved TimeUnit reaches WorkLogType's params as well.
		assertEquals("SECONDS", moduleParam("WorkLogType", "TimeUnit"));
		assertTrue("the sync did not run every second", twice.await(5, TimeUnit.SECONDS));

		// Disabling stores Mins as the enum name MINUTES and stops the runs. After 1.5 s, more
		// than one period, the count must not have moved.
		util.saveSchedule("Xero", "WorkLog", "15", "Mins", "false");
		assertEquals("MINUTES", moduleParam("WorkLog", "TimeUnit"));
		int stopped = runs.get();
		Thread.sleep(1500);
		assertEquals(stopped, runs.get());
	}

	/**
	 * Returns the Value of the named param in the named module of Xero's integration.json, or null
	 * if absent; the loop condition skips other modules.
	 */
	private static String moduleParam(String module, String name) throws Exception {
		JSONArray modules = IntegrationUtil.getIntegJSON("Xero").getJSONObject("product").getJSONArray("modules");
		for (int i = 0; i < modules.length(); i++) {
			JSONObject moduleJSON = modules.getJSONObject(i).getJSONObject("module");
			for (int j = 0; module.equals(moduleJSON.getString("Name")) && j < moduleJSON.getJSONArray("params").length(); j++) {
				if (moduleJSON.getJSONArray("params").getJSONObject(j).getString("Name").equals(name)) {
					return moduleJSON.getJSONArray("params").getJSONObject(j).getString("Value");
				}
			}
		}
		return null;
	}

	@Test
	public void salesForceQueryFromAFieldMap() throws Exception {
		Properties fields = new Properties();
		fields.put("a", "Name");
		fields.put("b", "Name");
		fields.put("c", "PhoneExt__c");
		fields.put("d", "Phone");
		// A field listed twice must be selected once. The field order follows the Properties
		// iteration, so the test sorts before comparing.
		SalesForceIntegrationUtil.constructQuery(fields, "Account");
		String query = IntegrationUtil.getDataSourceParam("SalesForceCRM", "Account", "q");
		assertTrue(query, query.startsWith("Select ") && query.contains(" , Id FROM Account WHERE Parent.Name = null"));
		// Index 7 skips Select and its space; the selected names end where , Id begins.
		String[] selected = query.substring(7, query.indexOf(" , Id")).split(",");
		Arrays.sort(selected);
		assertArrayEquals(new String[] {"Name", "Phone", "PhoneExt__c"}, selected);

		SalesForceIntegrationUtil.constructQuery(fields, "Contact");
		// Contact gets its own WHERE clause too.
		assertTrue(IntegrationUtil.getDataSourceParam("SalesForceCRM", "Contact", "q").contains(" , Id FROM Contact WHERE"));
	}

	@Test
	public void syncHistoryKeepsTheLatestFifty() throws Exception {
		File counters = new File(pluginDir, "counters.json");
		try (FileWriter writer = new FileWriter(counters)) {
			// Counter keys carry a per-product prefix, Xero for the integrated product and SD for
			// ServiceDesk. They map to the bean fields without that prefix.
			writer.write("{\"IntegratedProduct\":\"Xero\",\"DefaultProduct\":\"ServiceDesk\",\"Module\":\"WorkLog\","
					+ "\"Xero\":{\"XeroAddSuccess\":\"3\",\"XeroUpdateFailure\":\"1\",\"XeroSyncStartTime\":\"0\"},"
					+ "\"ServiceDesk\":{\"SDDeleteSuccess\":\"2\",\"SDSyncEndTime\":\"99\"}}");
		}
		MetaDataInfo info = new MetaDataInfo(counters.getPath());
		JSONObject json = info.toJSON();
		assertEquals("WorkLog", json.getString("module"));
		assertEquals(3, json.getJSONObject("Xero").getInt("addSuccess"));
		assertEquals(1, json.getJSONObject("Xero").getInt("updateFailure"));
		assertEquals(2, json.getJSONObject("ServiceDesk").getInt("deleteSuccess"));
		assertEquals(99L, json.getJSONObject("ServiceDesk").getLong("syncEndTime"));

		for (int i = 1; i <= 51; i++) {
			info.getIntegratedProductMeta().setSyncStartTime(i);
			// 51 writes: the latest file holds the 51st, and the history keeps the last 50,
			// dropping the first, so it runs from 2 to 51.
			info.writeToFile();
		}
		File history = new File(pluginDir, "Xero/WorkLog/syncHistory");
		assertEquals(51L, new JSONObject(IntegrationUtil.readFileAsString(new File(history, "Xero_WorkLog.json"))).getJSONObject("Xero").getLong("syncStartTime"));
		JSONArray snapshots = new JSONObject(IntegrationUtil.readFileAsString(new File(history, "Xero_WorkLog_syncHistory.json"))).getJSONArray("syncHistory");
		assertEquals(50, snapshots.length());
		assertEquals(2L, snapshots.getJSONObject(0).getJSONObject("Xero").getLong("syncStartTime"));
		assertEquals(51L, snapshots.getJSONObject(49).getJSONObject("Xero").getLong("syncStartTime"));
	}
}
