/*
 * Runs Xero's authorization-code flow from the command line, then uses the connection. The client
 * params are saved before the token call, which takes only the code. The consent page's redirect
 * supplies that code, and getTenants fixes the tenant. The organisation name, default sales tax
 * and one invoice PDF are then read in turn.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.XeroIntegrationUtil;

/**
 * The host's part for Xero: store the app's client, let the user consent (here the example follows
 * the authorization page itself and takes the code from its redirect), connect, read the
 * organisation and write one invoice as PDF.
 * Arguments: client id, client secret, redirect URI, invoice id, PDF file.
 */
public class XeroExample {

	public static void main(String[] args) throws Exception {
		IntegrationUtil.saveParam("Xero", "consumer_key", args[0]);
		IntegrationUtil.saveParam("Xero", "consumer_secret", args[1]);
		IntegrationUtil.saveParam("Xero", "redirect_uri", args[2]);

		HttpURLConnection consent = (HttpURLConnection) new URL("https://login.xero.com/identity/connect/authorize?response_type=code&scope=accounting.transactions&state=1&client_id="
				+ URLEncoder.encode(args[0], StandardCharsets.UTF_8) + "&redirect_uri=" + URLEncoder.encode(args[2], StandardCharsets.UTF_8)).openConnection();
		// Keeps the 3xx reply instead of following it to the redirect URI, so its Location header
		// holds the code.
		consent.setInstanceFollowRedirects(false);
		String redirect = consent.getHeaderField("Location");
		// Replaces the whole URL with the code value: a Location ending in ?code=abc&state=1 gives
		// abc.
		String code = redirect.replaceAll(".*[?&]code=([^&]*).*", "$1");

		XeroIntegrationUtil.accessTokenGeneratorXero(code);
		XeroIntegrationUtil.getTenants();
		String orgName = XeroIntegrationUtil.getXeroOrgName();
		XeroIntegrationUtil.saveXeroOrgName(orgName);
		System.out.println("Organisation: " + orgName);
		System.out.println("Default sales tax: " + XeroIntegrationUtil.getXeroSalesTax());

		try (OutputStream pdf = new FileOutputStream(args[4])) {
			new XeroIntegrationUtil().getXeroInvoiceasPDF(pdf, args[3]);
		}
		System.out.println("Invoice " + args[3] + " written to " + args[4]);
	}
}
