/*
 * Drives the remote flows end to end: the Salesforce password grant and queries, and Zoho Books
 * and QuickBooks Online invoice PDFs under OAuth 2 refresh and OAuth 1 signing. It also covers
 * Xero's consent, tenant, organisation, tax and invoice calls. Each test first stores the params a
 * flow reads, then checks both the replies and what the flow wrote back into the product params.
 * PDFs are checked by their extracted text.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServiceStandIn;

/** The remote calls against the stand-in of stubs/, with the clients and invoices of stubs/standin-data.json. */
public class RemoteServicesTest extends PluginFolderTest {

	/**
	 * Saved as redirect_uri and sent on the consent request, so both carry the same value.
	 */
	private static final String XERO_REDIRECT = "https://localhost/integrations/xero/callback";

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Started once for the class, before any test's plugin folder is copied.
		ServiceStandIn.start("stubs/standin-data.json");
	}

	@Test
	public void plainApiCalls() throws Exception {
		HashMap<String, String> form = new HashMap<>();
		form.put("grant_type", "password");
		form.put("client_id", "3MVG9SF-CONNECTED-APP");
		form.put("client_secret", "sfs-2e8c4d1b77");
		form.put("username", "integration@northwind.example");
		// The password-grant password field is the user's password followed by the security token.
		form.put("password", "Tide4Pool" + "k9XbQ2rT");
		// As these calls use it, the arguments are URL, method, params, headers, authorization
		// value and content type. The reply map carries StatusCode as a string and Response as the
		// body.
		HashMap token = IntegrationUtil.makeAPICall("https://login.salesforce.com/services/oauth2/token", "POST", form, null, null, null);
		assertEquals("200", token.get("StatusCode"));
		String accessToken = new JSONObject((String) token.get("Response")).getString("access_token");

		HashMap<String, String> query = new HashMap<>();
		query.put("q", "SELECT Name, Phone FROM Account");
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", "OAuth " + accessToken);
		HashMap records = IntegrationUtil.makeAPICall("https://standin.my.salesforce.com/services/data/v42.0/query", "GET", query, headers, null, "application/json");
		JSONArray accounts = new JSONObject((String) records.get("Response")).getJSONArray("records");
		assertEquals(2, accounts.length());
		assertEquals("+44 20 7946 0011", accounts.getJSONObject(0).getString("Phone"));

		// Here the authorization comes through the fifth argument with no headers. A bad value
		// must surface as a 401 reply with invalid_token in the body, not as an exception.
		HashMap denied = IntegrationUtil.makeAPICall("https://standin.my.salesforce.com/services/data/v42.0/query", "GET", query, null, "OAuth wrong", null);
		assertEquals("401", denied.get("StatusCode"));
		assertTrue(((String) denied.get("Response")).contains("invalid_token"));
	}

	@Test
	public void zohoBooksInvoiceAsPdf() throws Exception {
		// The Authorization value is stored with its Zoho-oauthtoken scheme already in front, and
		// organization_id goes with it.
		IntegrationUtil.saveParam("ZohoBooks", "Authorization", "Zoho-oauthtoken 1000.zb7c2e9f41.a8d3");
		IntegrationUtil.saveParam("ZohoBooks", "organization_id", "60012345678");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		IntegrationUtil.getInstance().getInvoiceasPDF(pdf, "ZohoBooks", null, "982000000567240");
		assertTrue(text(pdf).contains("Invoice INV-000311"));
	}

	@Test
	public void quickBooksInvoiceAsPdfRefreshesAnExpiredToken() throws Exception {
		// Seeds only the client and a refresh token, so the first fetch is expected to refresh
		// before calling.
		HashMap<String, String> params = new HashMap<>();
		params.put("consumer_key", "QBO-APP-4471");
		params.put("consumer_secret", "qs-0c9e7a12f8");
		params.put("refresh_token", "AB11-qbo-seeded-refresh");
		params.put("realm_id", "9130351274502846");
		IntegrationUtil.updateProductParams("QuickBooksOnline", params);

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		IntegrationUtil.getInstance().getQBInvoiceasPDF(pdf, "146");
		assertTrue(text(pdf).contains("Invoice 1046"));
		// The refresh stored a new refresh_token, a Bearer Authorization and an expires_at over 25
		// minutes ahead.
		String refreshed = IntegrationUtil.getParam("QuickBooksOnline", "refresh_token");
		assertNotEquals("AB11-qbo-seeded-refresh", refreshed);
		assertTrue(IntegrationUtil.getParam("QuickBooksOnline", "Authorization").startsWith("Bearer "));
		assertTrue(Long.parseLong(IntegrationUtil.getParam("QuickBooksOnline", "expires_at")) > System.currentTimeMillis() + 25 * 60000L);

		pdf.reset();
		// The stored token is now valid, so this fetch must reuse it and leave refresh_token as it
		// was.
		IntegrationUtil.getInstance().getQBInvoiceasPDF(pdf, "146");
		assertTrue(text(pdf).contains("Invoice 1046"));
		assertEquals("a valid token was refreshed", refreshed, IntegrationUtil.getParam("QuickBooksOnline", "refresh_token"));

		try {
			// expires_at 0 is already past; with a revoked refresh token the call must throw.
			IntegrationUtil.refreshToken("0", "QBO-APP-4471", "qs-0c9e7a12f8", "revoked");
			fail("a failed refresh gave an authorization");
		} catch (Exception expected) {
		}
	}

	@Test
	public void quickBooksInvoiceAsPdfWithAnOAuth1Signature() throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("consumer_key", "qbo-consumer-2210");
		params.put("consumer_secret", "qcs-6b3e0f9a");
		params.put("access_token", "qbo-oauth1-token-88");
		params.put("access_token_secret", "qbo-oauth1-secret-31");
		params.put("realm_id", "9130351274502846");
		IntegrationUtil.updateProductParams("QuickBooksOnline", params);
		// Retyping Authorization as oauth switches the fetch to OAuth 1 signing with the consumer
		// and token pairs seeded above.
		IntegrationUtil.updateProductParamType("QuickBooksOnline", "Authorization", "oauth");

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		IntegrationUtil.getInstance().getQBInvoiceasPDF(pdf, "146");
		assertTrue(text(pdf).contains("Total: 612.00 USD"));
	}

	@Test
	public void xeroConnectsToItsTenant() throws Exception {
		connectXero("XERO-APP-7F3K", "xs-8d2b61c0a4");
		long expiresIn = Long.parseLong(IntegrationUtil.getParam("Xero", "expires_at")) - System.currentTimeMillis();
		// The stored expiry must fall in (29, 30] minutes from now, leaving room for the time
		// passed since the token call.
		assertTrue("expires in " + expiresIn + " ms", expiresIn > 29 * 60000L && expiresIn <= 30 * 60000L);
		XeroIntegrationUtil.getTenants();
		// With one tenant, getTenants stores its id as Xero-tenant-id.
		assertEquals("c3a1e5f2-harbour", IntegrationUtil.getParam("Xero", "Xero-tenant-id"));
	}

	@Test
	public void xeroConnectionErrors() throws Exception {
		// Client params are saved first because accessTokenGeneratorXero takes only the code.
		IntegrationUtil.saveParam("Xero", "consumer_key", "XERO-APP-7F3K");
		IntegrationUtil.saveParam("Xero", "consumer_secret", "xs-8d2b61c0a4");
		IntegrationUtil.saveParam("Xero", "redirect_uri", XERO_REDIRECT);
		try {
			XeroIntegrationUtil.accessTokenGeneratorXero("not-a-code");
			fail("a wrong code was accepted");
		} catch (Exception e) {
			// invalid_grant is the OAuth 2 error for a bad or used authorization code; the message
			// carries it through.
			assertTrue(e.getMessage(), e.getMessage().contains("invalid_grant"));
		}
		connectXero("XERO-APP-MULTI", "xs-51f0e9d7b3");
		try {
			// This client sees several tenants, and getTenants refuses to pick one.
			XeroIntegrationUtil.getTenants();
			fail("more than one tenant was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("more than one organization"));
		}
	}

	@Test
	public void xeroOrganisationWithAnExpiredToken() throws Exception {
		connectXero("XERO-APP-7F3K", "xs-8d2b61c0a4");
		XeroIntegrationUtil.getTenants();
		String authorization = IntegrationUtil.getParam("Xero", "Authorization");
		// expires_at 0 makes the next call refresh the token first.
		IntegrationUtil.saveParam("Xero", "expires_at", "0");

		String name = XeroIntegrationUtil.getXeroOrgName();
		assertEquals("Harbour Street Bakery Ltd", name);
		// The refresh replaced Authorization and pushed expires_at past 25 minutes.
		assertNotEquals(authorization, IntegrationUtil.getParam("Xero", "Authorization"));
		assertTrue(Long.parseLong(IntegrationUtil.getParam("Xero", "expires_at")) > System.currentTimeMillis() + 25 * 60000L);
		XeroIntegrationUtil.saveXeroOrgName(name);
		assertEquals(name, IntegrationUtil.getParam("Xero", "CompanyName"));
		assertEquals("Exclusive", XeroIntegrationUtil.getXeroSalesTax());

		IntegrationUtil.saveParam("Xero", "expires_at", "0");
		IntegrationUtil.saveParam("Xero", "refresh_token", "revoked");
		// An expired token with a revoked refresh token yields null from getXeroOrgName rather
		// than an exception.
		assertNull(XeroIntegrationUtil.getXeroOrgName());
	}

	@Test
	public void xeroSalesTaxNames() throws Exception {
		connectXero("XERO-APP-MULTI", "xs-51f0e9d7b3");
		String[][] taxes = {{"7d20b6aa-ridge", "Inclusive"}, {"e91f04c8-lantern", "NoTax"}, {"2b7c9d13-quay", ""}};
		for (String[] tenantTax : taxes) {
			// Only Xero-tenant-id changes between rounds, so the tax answer follows the stored
			// tenant id.
			IntegrationUtil.saveParam("Xero", "Xero-tenant-id", tenantTax[0]);
			assertEquals(tenantTax[1], XeroIntegrationUtil.getXeroSalesTax());
		}
	}

	@Test
	public void xeroInvoiceAsPdf() throws Exception {
		connectXero("XERO-APP-7F3K", "xs-8d2b61c0a4");
		XeroIntegrationUtil.getTenants();
		String authorization = IntegrationUtil.getParam("Xero", "Authorization");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		new XeroIntegrationUtil().getXeroInvoiceasPDF(pdf, "f4b2c8e0-0001");
		assertTrue(text(pdf).contains("Invoice INV-0042"));
		// A token still valid is reused, so Authorization is unchanged after the fetch.
		assertEquals("a valid token was refreshed", authorization, IntegrationUtil.getParam("Xero", "Authorization"));

		try {
			new XeroIntegrationUtil().getXeroInvoiceasPDF(new ByteArrayOutputStream(), "no-such-invoice");
			fail("an error reply was taken as the PDF");
		} catch (IOException e) {
			// An error reply raises IOException naming the status instead of being returned as the
			// PDF.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void salesForceConnectsAndReadsTheOrganisation() throws Exception {
		IntegrationUtil.saveParam("SalesForceCRM", "usernameSF", "integration@northwind.example");
		IntegrationUtil.saveParam("SalesForceCRM", "passwordSF", "Tide4Pool");
		IntegrationUtil.saveParam("SalesForceCRM", "consumer_key", "3MVG9SF-CONNECTED-APP");
		IntegrationUtil.saveParam("SalesForceCRM", "consumer_secret", "sfs-2e8c4d1b77");
		IntegrationUtil.saveParam("SalesForceCRM", "accesstokenSF", "k9XbQ2rT");
		SalesForceIntegrationUtil.accessTokenGeneratorSalesForce();
		// A successful token call stores the instance's query URL as the Contact data source's URL
		// param.
		assertEquals("https://standin.my.salesforce.com/services/data/v42.0/query", IntegrationUtil.getDataSourceParam("SalesForceCRM", "Contact", "URL"));
		assertEquals("Northwind Traders", SalesForceIntegrationUtil.getSalesForceOrgName());

		IntegrationUtil.saveParam("SalesForceCRM", "Authorization", "OAuth expired");
		// A rejected Authorization makes getSalesForceOrgName return null, not throw.
		assertNull(SalesForceIntegrationUtil.getSalesForceOrgName());
		IntegrationUtil.saveParam("SalesForceCRM", "passwordSF", "wrong");
		try {
			SalesForceIntegrationUtil.accessTokenGeneratorSalesForce();
			fail("a wrong password was accepted");
		} catch (Exception e) {
			// A failed token call throws with a message pointing at the SalesForce config.
			assertTrue(e.getMessage().contains("Do check the SalesForce Integeration config"));
		}
	}

	/** The host's part: the user consents on Xero's page, whose redirect carries the code. */
	private static void connectXero(String clientId, String clientSecret) throws Exception {
		IntegrationUtil.saveParam("Xero", "consumer_key", clientId);
		IntegrationUtil.saveParam("Xero", "consumer_secret", clientSecret);
		IntegrationUtil.saveParam("Xero", "redirect_uri", XERO_REDIRECT);
		HttpURLConnection consent = (HttpURLConnection) new URL("https://login.xero.com/identity/connect/authorize?response_type=code&client_id=" + clientId
				+ "&redirect_uri=" + XERO_REDIRECT).openConnection();
		// Keeps the redirect reply so its Location carries the code; the regex keeps only the code
		// value.
		consent.setInstanceFollowRedirects(false);
		XeroIntegrationUtil.accessTokenGeneratorXero(consent.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1"));
	}

	private static String text(ByteArrayOutputStream pdf) throws Exception {
		// PDFBox parses the bytes and the stripper returns the text of all pages;
		// try-with-resources closes the document.
		try (PDDocument document = Loader.loadPDF(pdf.toByteArray())) {
			return new PDFTextStripper().getText(document);
		}
	}
}
