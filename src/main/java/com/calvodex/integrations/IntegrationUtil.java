/*
 * Keeps per-product integration settings in files under the plugin directory and makes the HTTP
 * calls that fetch invoice PDFs and organisation details from the connected accounting products.
 * Most settings live in each product's integration.json: readers parse it through getIntegJSON,
 * and writers change the parsed tree and rewrite the whole file through updateProduct or a
 * FileWriter, so each write replaces the file with the tree as it was read at the start of that
 * call. Parameters whose names are in IntegrationConstants.SCONSTANTS pass through secure or
 * decodeIfNeeded, which choose the CryptoUtil AES path or the legacy Blowfish path. Requests are
 * built in getConnectionFromAPICall; makeAPICall returns the body as text, and
 * getInputStreamAsAPIResponse returns a stream that the PDF downloads copy into the caller's
 * OutputStream.
 */
package com.calvodex.integrations;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.RsaSha1MessageSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * Singleton reached through getInstance, although most helpers are static. The two instance
 * caches, productDisplayName and registeredModules, belong to that single shared instance.
 */
public class IntegrationUtil {

    /**
     * Static initializers run in text order, so this instance is built before logger,
     * productUrlMap and defaultParamsMapForDownLoad are assigned. Instance construction must
     * therefore not touch any of them.
     */
    private static IntegrationUtil integUtil = new IntegrationUtil();

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());


    public static IntegrationUtil getInstance() {
        return integUtil;
    }

    /**
     * Reads LastSyncTime.properties in the product's plugin folder and looks up the key "<module
     * name>_starttime". It returns -1 when the file or the key is missing, and throws
     * NumberFormatException when the stored text is not a long.
     */
    public Long getLastSyncTime(Product product, Module module) throws FileNotFoundException, IOException {
    	String lastSyncFilePath = IntegrationHandler.getPluginDir() + File.separator + product.getName() + File.separator;

        File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");
        Long lastSyncTime = -1L;
        FileInputStream fis = null;
        try {
            if(lsFile.exists()) {
                Properties lsProps = new Properties();
                fis = new FileInputStream(lsFile);
                lsProps.load(fis);

                String syncTime = lsProps.getProperty( module.getName() + "_starttime");
                if(syncTime != null){
                    lastSyncTime = Long.parseLong(syncTime);
                }
            }
        } finally {
            if(fis != null) {
                fis.close();
            }
        }

        return lastSyncTime;
    }

    public Object deserialize(String fileName) throws IOException, ClassNotFoundException {
        return deserialize(new File(fileName));
    }
    /**
     * Returns null when the file does not exist instead of throwing. Otherwise it reads exactly
     * one object, and the caller must cast it to the type that serialize wrote.
     */
    public Object deserialize(File file) throws IOException, ClassNotFoundException {
        if(file.exists()){
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);

                return ois.readObject();

            } finally {
                if(fis != null) {
                    fis.close();
                }
                if(ois != null) {
                    ois.close();
                }
            }
        }
        return null;
    }

    public void serialize(Object obj, String fileName) throws IOException {
        serialize(obj, new File(fileName));
    }
    /**
     * Creates or truncates the file and writes one object to it. The result is meant to be read
     * back by deserialize.
     */
    public void serialize(Object obj, File file) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try{
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
        } finally {
            if(fos != null) {
                fos.close();
            }
            if(oos != null) {
                oos.close();
            }
        }

    }

    public static String readFileAsString(String filePath) throws IOException {
        File file = new File(filePath);
        return readFileAsString(file);
    }

    /**
     * Appends the file in chunks of 1024 chars, using only the numRead chars that each read
     * filled. A file that does not exist gives an empty string, not an exception.
     */
    public static String readFileAsString(File file) throws IOException {
        if(file.exists()) {
            StringBuffer fileData = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            char[] buf = new char[1024];
            int numRead = 0;
            try {
                while ((numRead = reader.read(buf)) != -1) {
                    String readData = String.valueOf(buf, 0, numRead);
                    fileData.append(readData);
                }
            } finally {
                reader.close();
            }
            return fileData.toString();

        } else {
        	return "";
        }

    }

    /**
     * Looks up a field's label in the module's conf/availablefields.properties. When the file is
     * missing, the key is absent or the stored value is empty, the unique key itself is returned.
     */
    public String getDisplayName(String productName,String moduleName,String uniqueKey) throws Exception {
		String fileName = IntegrationHandler.getPluginDir() + File.separator + productName + File.separator + moduleName + File.separator + "conf" + File.separator + "availablefields.properties";
		File file = new File(fileName);
		Properties availableFieldsProps = new Properties();
		FileInputStream fis = null;
		try {
			if(file.exists()) {
				fis = new FileInputStream(file);
				availableFieldsProps.load(fis);
			}
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
		String displayName = availableFieldsProps.getProperty(uniqueKey,uniqueKey);
		if("".equals(displayName)) {
			displayName = uniqueKey;
		}
		return displayName;

	}
    /**
     * Inverts a Properties map, splitting comma-separated values so that each part maps back to
     * its key. For example, a=x,y and b=z give x→a, y→a and z→b. When two keys share a value, the
     * key enumerated last wins.
     */
    public Properties getReverse(Properties prop){
		Properties revprops = new Properties();
		Enumeration<String> propertyNames = (Enumeration<String>)prop.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement();
			String value = prop.getProperty(key);
            // The check is greater than 0, not greater than or equal to 0. A value that begins
            // with a comma is therefore stored whole as one key, not split.
            if(value.indexOf(",")>0) {
                String valueArr[] = value.split(",");
                for(int i=0;i<valueArr.length;i++) {
                    revprops.put(valueArr[i],key);
                }
            } else {
                revprops.put(value,key);
            }
		}
		return revprops;
	}

    /**
     * Reads the product's modules from IntegrationFrameWork/register.properties, where the value
     * is split on underscores: "A_B" gives ["A","B"]. The result is cached per product on first
     * use, so later edits to the file are not seen.
     */
    public String[] getRegisteredModules(String product) throws FileNotFoundException, IOException {
        if(registeredModules == null || !registeredModules.containsKey(product)) {
            if(registeredModules == null) {
                registeredModules = new HashMap();
            }

            String fileName = IntegrationHandler.getPluginDir() + File.separator + "IntegrationFrameWork" + File.separator + "register.properties";
            File file = new File(fileName);

            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                if(file.exists()) {
                    fis = new FileInputStream(file);
                    props.load(fis);
                    fis.close();
                }
            } finally {
                if(fis != null) {
                    fis.close();
                }
            }
            String value = props.getProperty(product);

            // A product with no entry in the file gets an empty array, and that empty array is
            // cached too.
            String modules[] = value == null ? new String[0] : value.split("_");
            registeredModules.put(product, modules);
        }

        return registeredModules.get(product);
    }

    /**
     * Returns the display name from the per-instance cache when it holds one. Otherwise it loads
     * the product's integration.json through IntegrationHandler and caches the name it finds.
     */
    public String getProductDisplayName(String prodName) throws Exception{
        String displayName = (String)productDisplayName.get(prodName);
        if(displayName != null && displayName != "null" && !displayName.isEmpty()) {
        	return displayName;
        }
        String filePath = IntegrationHandler.getPluginDir() + File.separator + prodName ;
        String fileName = filePath + File.separator +"integration.json";
        File jsonFile = new File(fileName);

        IntegrationHandler handler = IntegrationHandler.getInstance();

        Product product = handler.loadProduct(jsonFile);

        displayName = product.getDisplayName();
        productDisplayName.put(prodName,displayName);
        return displayName;
    }

    /**
     * Cache for getProductDisplayName, keyed by product folder name. It is never cleared, so a
     * renamed product keeps its old label until restart.
     */
    private HashMap productDisplayName = new HashMap();
    /**
     * Created lazily by getRegisteredModules. Each value is that product's module list, possibly
     * empty.
     */
    private HashMap<String, String[]> registeredModules = null;


    /**
     * Invoice URL templates keyed by product name. The placeholders $DOMAIN and $INVOICEID are
     * replaced in getInvoiceasPDF.
     */
    private static HashMap<String,String> productUrlMap = null;

    /**
     * Extra query parameters per product for PDF downloads. Both entries point to the same zbMap,
     * so a change to one also changes the other.
     */
    private static HashMap<String,HashMap> defaultParamsMapForDownLoad = null;


    static{
        productUrlMap = new HashMap<String,String>();

        productUrlMap.put("ZohoBooks","https://books.zoho.$DOMAIN/api/v3/invoices/$INVOICEID");
        productUrlMap.put("ZohoInvoice","https://invoice.zoho.$DOMAIN/api/v3/invoices/$INVOICEID");

        HashMap zbMap = new HashMap();
        zbMap.put("accept","pdf");

        defaultParamsMapForDownLoad = new HashMap();

        defaultParamsMapForDownLoad.put("ZohoBooks", zbMap);
        defaultParamsMapForDownLoad.put("ZohoInvoice", zbMap);

    }


    

    /**
     * Convenience overload that uses the new encryption scheme with a null crypt tag, encrypts
     * sensitive names, and writes to the default location.
     */
    public static void updateProductParams(String product, HashMap<String,String> updatedParams) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        updateProductParams(product, updatedParams, false, null, false, null);
    }

    /**
     * Rewrites the "Value" of each existing product param whose "Name" is a key in updatedParams,
     * then saves the whole JSON with an indent of 2. Keys that match no existing param are
     * ignored, not added. When skipencryption is false, values whose names are in SCONSTANTS are
     * encrypted first. The file is always read from the default location, but it is written under
     * plugin when plugin is non-null.
     */
    public static void updateProductParams(String product, HashMap<String,String> updatedParams, boolean oldEncryption, String cryptTag, boolean skipencryption, String plugin) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();

        if (productJSON.has("params")) {
            productparamsJSONArray = productJSON.getJSONArray("params");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {
                JSONObject param = productparamsJSONArray.getJSONObject(i);
                String key = param.getString("Name");
                if(updatedParams.containsKey(key)) {
                    String value = updatedParams.get(key);
                    if(!skipencryption) {
                        value = secure(key, value, oldEncryption, cryptTag);
                    }
                    param.put("Value", value);
                }
            }
        }
        updateProduct(product, integJSON.toString(2), plugin);
    }

    /**
     * Sets the "Type" field of every product param named param, then saves to the default
     * location. A product with no "params" array is rewritten unchanged.
     */
    public static void updateProductParamType(String product, String param, Object type) throws JSONException, IOException {
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = new JSONArray();
        if (productJSON.has("params")) { // No I18N
            productparamsJSONArray = productJSON.getJSONArray("params");
            for (int i = 0; i < productparamsJSONArray.length(); i++) {
                JSONObject paramJSON = productparamsJSONArray.getJSONObject(i);
                String key = paramJSON.getString("Name");
                if(key.equals(param)) {
                    paramJSON.put("Type",type);
                }
            }
        }
        updateProduct(product, integJSON.toString(2));
    }

    public static String getParam(String product, String param_name) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        return getParam(product, param_name, false, null, false);
    }

    /**
     * Returns the first product param named param_name, decrypted unless skipdecryption is set, or
     * null when no param has that name. Unlike the update methods, it requires a "params" array:
     * getJSONArray throws JSONException when it is absent, and getString throws when the matched
     * param has no "Value".
     */
    public static String getParam(String product, String param_name, boolean oldEncryption, String cryptTag, boolean skipdecryption) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
        for (int i = 0; i < productparamsJSONArray.length(); i++) {
            JSONObject param = productparamsJSONArray.getJSONObject(i);
            String key = param.getString("Name");
            if(key.equals(param_name)) {
                String value = param.getString("Value"); 
                if(!skipdecryption) {
                    value = decodeIfNeeded(key, value, oldEncryption, cryptTag);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Collects the requested params into a map, always decrypting with the new scheme and a null
     * tag. Names in the list that are absent from the file are simply missing from the result.
     */
    public static HashMap<String, String> getProductParams(String product, List<String> params) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        HashMap<String,String> paramMap = new HashMap<>();
        JSONObject integJSON = getIntegJSON(product);
        JSONObject productJSON = integJSON.getJSONObject("product");
        JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
        for (int i = 0; i < productparamsJSONArray.length(); i++) {
            JSONObject param = productparamsJSONArray.getJSONObject(i);
            String key = param.getString("Name");
            if(params.contains(key)) {
                String value = param.getString("Value"); 
                value = decodeIfNeeded(key, value);
                paramMap.put(key, value);
            }
        }
        return paramMap;
    }

    /**
     * Default location of a product's integration.json. Every read and the default write path both
     * go through this method.
     */
    public static String getIntegrationFileName(String product) {
        return IntegrationHandler.getPluginDir() + File.separator + product + File.separator +"integration.json";
    }


    

    /**
     * Streams an invoice PDF for a product registered in productUrlMap into outputStream,
     * authenticating with the stored "Authorization" param. Any other product name leaves url
     * null, and the following replace call then throws NullPointerException.
     */
    public void getInvoiceasPDF(OutputStream outputStream, String productName, String module, String invoiceId) throws Exception{
    Properties paramsProperties = new Properties();
    if(module == null) {
    	module = "WorkLog";
    }
	
	String url = productUrlMap.get(productName);
	url = url.replace("$INVOICEID",invoiceId);
    // The domain comes from the product's "domainCRM" param, decrypted if its name is in
    // SCONSTANTS.
    url = url.replace("$DOMAIN",getParam(productName,"domainCRM"));

	HashMap paramsMap = new HashMap();
	Product product = IntegrationHandler.getInstance().loadProduct(productName);

	paramsMap.putAll(product.getParams().get("parameters"));
	// The defaults are added after the product's own "parameters", so for a key present in both
	// (such as accept) the download default wins.
	paramsMap.putAll(defaultParamsMapForDownLoad.get(productName));


	HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);

	url = url + "?" + handler.getQueryStringForGet(paramsMap, true);

    // getInputStreamAsAPIResponse throws IOException for any non-2xx status, so the copy loop only
    // ever sees a successful body.
    InputStream in = getInputStreamAsAPIResponse(url,IntegrationConstants.HttpRequestMethods.GET.toString(),null,null,getParam(productName,"Authorization"),null);
    byte[] buffer = new byte[1024]; 
    int len;
    try {
        while ((len = in.read(buffer)) != -1) {
        	outputStream.write(buffer, 0, len);
        }
    } finally {
        in.close();
    }

    }
	   
	   /**
	    * Downloads a QuickBooksOnline invoice PDF by one of two routes. If the oauth params
	    * contain an "Authorization" entry, the request is signed with OAuth 1 via signpost.
	    * Otherwise the bearer token is refreshed when it is near expiry and sent as a header. The
	    * URL is built from the stored base_url and realm_id.
	    */
	   public void getQBInvoiceasPDF(OutputStream outputStream, String invoiceId) throws Exception{
	       logger.log(Level.INFO, "Downloading QuickBooks Online Invoice {0} as pdf", new String[] {invoiceId});
			Product product = IntegrationHandler.getInstance().loadProduct("QuickBooksOnline");
			Map qbMap = product.getParams().get("QBOnline");
			String base_url = qbMap.get("base_url").toString();
			String realm_id = qbMap.get("realm_id").toString();
			String url = "https://"+base_url+"/v3/company/"+realm_id+"/invoice/"+invoiceId+"/pdf";
			
			Map oauthMap = product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());     
			String access_token = oauthMap.get(IntegrationConstants.OAUTHConstants.access_token.toString()).toString();
			String expires_at = oauthMap.get("expires_at").toString();
			String consumer_key = oauthMap.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
			String consumer_secret = oauthMap.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
			// Only whether this entry exists matters here; its value is not used on the signing
			// path.
			Object auth = oauthMap.get("Authorization");
			InputStream in = null;
			if(auth != null){
				String access_secret = oauthMap.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()).toString();
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		        urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);
		        urlConnection.setDoInput(true);  
		        urlConnection.setDoOutput(true);
		        urlConnection.setRequestProperty("Accept","application/pdf");
		        OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(consumer_key,consumer_secret);
				oauthconsumer.setTokenWithSecret(access_token,access_secret);
		        // Signing has to happen before connect, because it adds the Authorization header
		        // to the request, and headers cannot change once the connection is open.
		        oauthconsumer.sign(urlConnection);
				urlConnection.connect();
		        int status = urlConnection.getResponseCode();
		        logger.log(Level.INFO, "Status code {0}", new Object[] {status});
				in = urlConnection.getInputStream();
			}else{
				// refreshToken returns either a new "Bearer ..." header or null. On null, the
				// header stored under the product's "headers" params is used instead.
				String refresh_token = oauthMap.get("refresh_token").toString();
	        	String refreshedAuth = refreshToken(expires_at,consumer_key,consumer_secret,refresh_token);
	        	// null means the stored token is still valid
	        	auth = (refreshedAuth == null ? product.getParams().get("headers").get("Authorization") : refreshedAuth);
			    in = getInputStreamAsAPIResponse(url,IntegrationConstants.HttpRequestMethods.GET.toString(),null,null,auth.toString(),"application/pdf");
		    }
		    byte[] buffer = new byte[1024]; 
		    int len;
		    try {
		    	while ((len = in.read(buffer)) != -1) {
		    		outputStream.write(buffer, 0, len);
		    	}
		    } finally {
		    	in.close();
		    }
	   }
	   
		private static void updateProduct(String product, String content) throws IOException {
			updateProduct(product, content, null);
		}
		
		/**
		 * Overwrites integration.json (append is false) with content. It writes to
		 * plugin/<product>/integration.json when plugin is given, and to getIntegrationFileName
		 * otherwise.
		 */
		private static void updateProduct(String product, String content, String plugin) throws IOException {
			
			FileWriter outFile;
			if(plugin != null) {
				String filePath = plugin + File.separator + product + File.separator +"integration.json";
				outFile = new FileWriter(filePath,false);
			} else {
				outFile = new FileWriter(getIntegrationFileName(product),false);
	        }
	        
	        try {
	        	outFile.write(content);
	        	outFile.flush();
	        } finally {
	        	outFile.close();
	        }
		}
	   
	   /**
	    * Parses the product's integration.json fresh on every call, with no caching. That is why
	    * each updater sees changes written by earlier calls.
	    */
	   public static JSONObject getIntegJSON(String product) throws IOException, JSONException {
		   String fileName = getIntegrationFileName(product);
		   String integString = IntegrationUtil.readFileAsString(fileName);
		   return new JSONObject(integString);
	   }
	   /**
	    * Refreshes the QuickBooksOnline OAuth 2 bearer token when expires_at, in epoch millis, is
	    * less than a minute away. It returns null when no refresh is needed, otherwise the new
	    * "Bearer <token>" header. On success the new header and expiry times are saved into the
	    * product params; any failure is logged and rethrown unchanged.
	    */
	   public static String refreshToken(String expires_at,String client_id,String client_secret, String refresh_token) throws Exception{
			String authorization = "Bearer ";
	        try{
	        	// token still valid for more than a minute
	        	if(Long.valueOf(expires_at) >	(System.currentTimeMillis() + 60000L)){
	        		return null;
	        	}
				logger.info("Refreshing authtoken");
				String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
				// Client credentials are sent as HTTP Basic. The sun.misc encoder can insert line
				// breaks into long output, so all whitespace is stripped before the value is used
				// as a header.
				String auth = "Basic " + new BASE64Encoder().encode((client_id+":"+client_secret).getBytes()).replaceAll("\\s+", "");
				HashMap paramMap = new HashMap();
				paramMap.put("grant_type","refresh_token");
				paramMap.put("refresh_token",refresh_token);
				// The grant is posted as a form body, because getConnectionFromAPICall writes
				// paramMap into the body for POST.
				String res = (String)makeAPICall(url,IntegrationConstants.HttpRequestMethods.POST.toString(),paramMap,null,auth,null).get("Response");
		    	JSONObject keys = new JSONObject(res);
		    	String access_token = keys.getString("access_token");
		    	String refresh_token_new = keys.getString("refresh_token");
		    	Long x_refresh_token_expires_in = keys.getLong("x_refresh_token_expires_in");
				Long expires_in = keys.getLong("expires_in");
				HashMap<String, String> params = new HashMap();
			    authorization += access_token;
			    params.put("Authorization",authorization);
			    // The refresh token is stored only when the server issued a different one, so an
			    // unchanged token is not rewritten.
			    if(!refresh_token.equals(refresh_token_new))
			    	params.put("refresh_token",refresh_token_new);
			    // Expiries arrive as seconds from now and are stored as absolute epoch millis. For
			    // example, expires_in of 3600 gives now plus 3,600,000.
			    params.put("x_refresh_token_expires_at",String.valueOf(System.currentTimeMillis()+x_refresh_token_expires_in*1000L));
			    params.put("expires_at",String.valueOf(System.currentTimeMillis()+expires_in*1000L));
				// This goes through updateProductParams, so names listed in SCONSTANTS are
				// encrypted before they are written.
				updateProductParams("QuickBooksOnline",params);
	        }catch(Exception e){
	        	logger.info("Refresh failed");
	        	throw e;
	        }
			return authorization;
	   }

	   
	   /**
	    * Downloads a Xero invoice PDF. It first calls the handler's token refresh with the stored
	    * oauth params, then sends the stored Authorization and Xero-tenant-id params as headers
	    * with Accept set to application/pdf.
	    */
	   public void getXeroInvoiceasPDF(OutputStream outputStream, String invoiceId) throws Exception{
		    logger.log(Level.INFO, "Downloading Xero Invoice {0} as pdf", new String[] {invoiceId});
			Product product = IntegrationHandler.getInstance().loadProduct("Xero");

			String url = "https://api.xero.com/api.xro/2.0/Invoices/"+invoiceId;
			HashMap params = product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());     
			
			String accept = "application/pdf";
			
			String client_id = params.get("consumer_key").toString();
			String client_secret = params.get("consumer_secret").toString();
			String refresh_token = params.get("refresh_token").toString();
			String expires_at = params.get("expires_at").toString();
			String encode = params.get("encode").toString();
			String bearer = params.get("bearer").toString();
			String refreshURL = params.get("refreshURL").toString();
			
			HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
			handler.refreshToken(expires_at,client_id, client_secret,  refresh_token,  encode,  "Xero",  bearer,  refreshURL); 
			// These reads come after the refresh call, so they return whatever integration.json
			// holds once that call has finished.
			String Authorization = getParam("Xero","Authorization");
			String Xerotenantid = getParam("Xero","Xero-tenant-id");
			HashMap headerMap = new HashMap<>();
			headerMap.put("Authorization", Authorization);
			headerMap.put("Xero-tenant-id", Xerotenantid);
			headerMap.put("Accept", accept);
			// Both auth and accept are null, so constructMapForAPICall leaves the headers
			// assembled above untouched.
			InputStream in = getInputStreamAsAPIResponse(url,IntegrationConstants.HttpRequestMethods.GET.toString(),null,headerMap,null,null);
		    byte[] buffer = new byte[1024]; 
		    int len;
		    try {
		    	while ((len = in.read(buffer)) != -1) {
		    		outputStream.write(buffer, 0, len);
		    	}
		    } finally {
		    	in.close();
		    }

		   }


		
		/**
		 * Returns an unconnected GET-style connection with caching off, input and output enabled,
		 * and the given Accept header. The caller still connects and reads it.
		 */
		protected static HttpURLConnection getHttpURLConnection(String method, String url, String accept)throws MalformedURLException, IOException{ 
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod(method);
			urlConnection.setUseCaches(false);
		    urlConnection.setDoInput(true);  
		    urlConnection.setDoOutput(true);
		    urlConnection.setRequestProperty("Accept",accept);					
			return urlConnection;
		}
		
		/**
		 * Builds an OAuth 1 consumer from the stored keys and tokens. When the signer param is
		 * exactly "SHA1withRSA", it switches to RSA-SHA1 signing with a private key loaded from
		 * the Xero product folder; otherwise the signpost default signer stays.
		 */
		private static OAuthConsumer getOAuthConsumer(String product, HashMap productOAuthParams) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{

				String access_token = productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token.toString()).toString();
				String consumer_key = productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
				String consumer_secret = productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
				String access_secret = productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()).toString();
				String signer = productOAuthParams.get(IntegrationConstants.OAUTHConstants.signer.toString()).toString();
				OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(consumer_key,consumer_secret);
				oauthconsumer.setTokenWithSecret(access_token,access_secret);
				if("SHA1withRSA".equals(signer)){
					oauthconsumer.setMessageSigner(new RsaSha1MessageSigner(getPrivateKey("Xero", productOAuthParams)));
				}
				return oauthconsumer;
		}

		/**
		 * Opens public_privatekey.pfx in the product folder as a keystore of the stored type. The
		 * same stored password unlocks both the store and the key under the stored alias.
		 */
		private static PrivateKey getPrivateKey(String product, HashMap productOAuthParams) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
			KeyStore oauthKeyStore = KeyStore.getInstance(productOAuthParams.get(IntegrationConstants.OAUTHConstants.keystoretype.toString()).toString());
			InputStream oauthPKCS12Stream = new FileInputStream(IntegrationHandler.getInstance().getPluginDir() + File.separator+product + File.separator+"public_privatekey.pfx");
			oauthKeyStore.load(oauthPKCS12Stream, productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
			return (PrivateKey)oauthKeyStore.getKey(productOAuthParams.get(IntegrationConstants.OAUTHConstants.alias.toString()).toString(),productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
		}

		/**
		 * Connects and picks the success body for 2xx and the error body otherwise, so callers can
		 * read server error text without catching an exception. The error stream can be null when
		 * the server sent no body.
		 */
		private static InputStream getResponseBodyAsStream(HttpURLConnection urlConnection) throws Exception{
			InputStream responseStream = null;
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			logger.log(Level.INFO, "Reponse Status : {0}", statusCode);
			if (statusCode >= 200 && statusCode <= 299) {
				responseStream = urlConnection.getInputStream();
			} 
			else {
				responseStream = urlConnection.getErrorStream();
			}
			return responseStream;			
		}

		protected static String getResponseBodyAsString(HttpURLConnection urlConnection)throws Exception{ 
			InputStream in = getResponseBodyAsStream(urlConnection);
		    return readStream(in);
		}
		
		/**
		 * Joins lines with their line terminators removed, which is enough for the JSON bodies
		 * parsed by callers. The reader is closed even if reading fails, and closing it also
		 * closes in.
		 */
		private static String readStream(InputStream in) throws IOException{
			StringBuilder resp = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			try {
				while((line = br.readLine()) != null){
					resp.append(line);
				}
			} finally {
				br.close();
			}
			return resp.toString();
		}

		

		public static String getXeroOrgName(){
			logger.info("Retreiving Xero orgname");

			return getXeroOrgDetail("Name");
		}

		/**
		 * Turns the organisation's DefaultSalesTax label into the short form used here. For
		 * example, "Tax Inclusive" becomes "Inclusive". Any other value, including null when the
		 * lookup failed, becomes an empty string.
		 */
		public static String getXeroSalesTax(){
			String defaultSalesTax = null;
			logger.info("Retreiving Xero defaultSalesTax");

			defaultSalesTax = getXeroOrgDetail("DefaultSalesTax");
			if("Tax Inclusive".equals(defaultSalesTax)) {
				defaultSalesTax = "Inclusive";
			}
			else if("Tax Exclusive".equals(defaultSalesTax)) {
				defaultSalesTax = "Exclusive";
			}
			else if("No Tax".equals(defaultSalesTax)) {
				defaultSalesTax = "NoTax";
			}
			else {
				defaultSalesTax = "";
			}
	        return defaultSalesTax;
		}
		
		/**
		 * Refreshes the Xero token, then reads one string field from the first organisation in the
		 * Organisations response. Every exception is caught and printed, so callers get null on
		 * failure rather than an exception.
		 */
		public static String getXeroOrgDetail(String key){
			String value = null,response;
			try{
				String url = "https://api.xero.com/api.xro/2.0/Organisations";
				Product product = IntegrationHandler.getInstance().loadProduct("Xero");
				HashMap params = product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());     
				String client_id = params.get("consumer_key").toString();
				String client_secret = params.get("consumer_secret").toString();
				String refresh_token = params.get("refresh_token").toString();
				String expires_at = params.get("expires_at").toString();
				String encode = params.get("encode").toString();
				String bearer = params.get("bearer").toString();
				String refreshURL = params.get("refreshURL").toString();
				
				HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
				handler.refreshToken(expires_at,client_id, client_secret,  refresh_token,  encode,  "Xero",  bearer,  refreshURL);
				
				String Authorization = getParam("Xero","Authorization");
				String Xerotenantid = getParam("Xero","Xero-tenant-id");
		        // An empty tenant id skips the request and leaves value null. A null tenant id
		        // throws here and also ends in null through the catch below.
		        if(!Xerotenantid.equals("")){
		        	
		        	HashMap headerMap = new HashMap<>();
		        	headerMap.put("Xero-tenant-id", Xerotenantid);
		        	headerMap.put("Authorization", Authorization);
		        	headerMap.put("Accept", "application/json");
					response = (String)makeAPICall(url,IntegrationConstants.HttpRequestMethods.GET.toString(),null,headerMap,null,null).get("Response");
					JSONObject respJSON = new JSONObject(response);
					JSONArray orgInfo = (JSONArray)respJSON.get("Organisations");
					JSONObject org = (JSONObject)orgInfo.get(0);
					value = org.getString(key);
		        }
			}
			catch(Exception e){
		        e.printStackTrace();
	        }
	        return value;
		}


		/**
		 * Saves one product param through updateProductParams. A name listed in SCONSTANTS is
		 * therefore encrypted before it is stored.
		 */
		public static void saveParam(String product,String name,String value) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
			HashMap<String, String> param = new HashMap();
			param.put(name, value);
	        
	        IntegrationUtil.getInstance().updateProductParams(product, param);
	    }

	    public static void saveXeroOrgName(String orgName) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
	       saveParam("Xero" , "CompanyName" , orgName);
	    }
	    
	    
	    public static void updateDataSourceParam(String product, String moduleName, HashMap<String,String> updatedParams) throws Exception{
	    	updateDataSourceorReceiverParam( product,  moduleName, updatedParams, "DataSource");
		 }
	    	
	    	    /**
	    	     * Sets the "Value" of matching params under each selected module's type sub-object
	    	     * (for example "DataSource") and saves. A null moduleName applies the update to
	    	     * every module. Values are stored as given, with no encryption, and keys that
	    	     * match no existing param are not added. A selected module without a type object
	    	     * makes getJSONObject throw.
	    	     */
	    	    public static void updateDataSourceorReceiverParam(String product, String moduleName, HashMap<String,String> updatedParams,String type) throws Exception{
	    		    logger.log(Level.INFO, "inside updateDataSourceorReceiverParam product {0} module-Name {1}", new String[] {product,moduleName});
	    	        
	    			JSONObject integJSON = IntegrationUtil.getIntegJSON(product);
	    	        JSONObject productJSON = integJSON.getJSONObject("product");
	    	        JSONArray moduleJSONArray = new JSONArray();
	    			JSONArray paramsJSONArray = new JSONArray();

	    	        if (productJSON.has("modules")) {
	    	            moduleJSONArray = productJSON.getJSONArray("modules");
	    	            for (int i = 0; i < moduleJSONArray.length(); i++) {
	    	                JSONObject modules = moduleJSONArray.getJSONObject(i);
	    	                JSONObject module = modules.getJSONObject("module");
	    	                if(moduleName == null ||moduleName.equals(module.getString("Name"))) {
	    	                	JSONObject dataSource = module.getJSONObject(type);
	    	                	if(dataSource.has("params")) {
	    	    	                paramsJSONArray = dataSource.getJSONArray("params");
	    	    	                for (int j = 0; j < paramsJSONArray.length(); j++) {
	    	    	                    JSONObject paramtemp = paramsJSONArray.getJSONObject(j);
	    	    	                    String key = paramtemp.getString("Name");
	    	    	                    if(updatedParams.containsKey(key)) {
	    	    	                        paramtemp.put("Value", updatedParams.get(key));
	    	    	                    }
	    	    	                }
	    	    	            }
	    	                }
	    	                
	    	            }
	    	        }
	    	        updateProduct(product, integJSON.toString(2));
	             }
	    	    
	  /**
	   * Returns the first DataSource param named paramName, searching modules in file order, or
	   * only the named module when moduleName is not null. The value is returned raw, without
	   * decryption; null means no match.
	   */
	  public static String getDataSourceParam(String product, String moduleName, String paramName) throws Exception{
		  logger.log(Level.INFO, "inside getDataSourceParam product {0} module-Name {1}", new String[] {product,moduleName});
      
			JSONObject integJSON = IntegrationUtil.getIntegJSON(product);
	        JSONObject productJSON = integJSON.getJSONObject("product");
	        JSONArray moduleJSONArray = new JSONArray();
			JSONArray paramsJSONArray = new JSONArray();

	        if (productJSON.has("modules")) {
	            moduleJSONArray = productJSON.getJSONArray("modules");
	            for (int i = 0; i < moduleJSONArray.length(); i++) {
	                JSONObject modules = moduleJSONArray.getJSONObject(i);
	                JSONObject module = modules.getJSONObject("module");
	                if(moduleName == null ||moduleName.equals(module.getString("Name"))) {
	                	JSONObject dataSource = module.getJSONObject("DataSource");
	                	if(dataSource.has("params")) {
	    	                paramsJSONArray = dataSource.getJSONArray("params");
	    	                for (int j = 0; j < paramsJSONArray.length(); j++) {
	    	                    JSONObject paramtemp = paramsJSONArray.getJSONObject(j);
	    	                    String key = paramtemp.getString("Name");
	    	                    if(key.equals(paramName)){
	    	                        return paramtemp.getString("Value");
	    	                    }
	    	                }
	    	            }
	                }
	                
	            }
	        }
	       
	        return null;

        }

		public static String secure(String name, String value) throws  InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException{
			return secure(name,value,false,null);
		}
        /**
         * Only names listed in SCONSTANTS are encrypted. oldEncryption picks the legacy Blowfish
         * form, and any other value passes through unchanged.
         */
        public static String secure(String name, String value, boolean oldEncryption, String cryptTag) throws  InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException{
        	if(IntegrationConstants.SCONSTANTS.contains(name)) {
                if(oldEncryption) {
                    value = encodeOld(value, cryptTag);
                } else {
                    value = encode(value, cryptTag);
                }
            }
            return value;
        }
 
        public static String decodeIfNeeded(String name, String value) throws  InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException{
			return decodeIfNeeded(name,value,false,null);
		}
        /**
         * Mirror of secure: only names listed in SCONSTANTS are decrypted, with the same old/new
         * choice, so a value must be read with the same oldEncryption flag it was written with.
         */
        public static String decodeIfNeeded(String name, String value, boolean oldEncryption, String cryptTag) throws  InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException{
        	if(IntegrationConstants.SCONSTANTS.contains(name)) {
                if(oldEncryption) {
                    value = decodeOld(value, cryptTag);
                } else {
                    value = decode(value, cryptTag);
                }  
        	}
        	return value;
        }

        public static String encode(String secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			return encode(secret, null);
		}
        /**
         * Installs an EnDecryptAES256Impl in CryptoUtil before every call, then encrypts with
         * cryptTag, which is null in the short overloads. Any failure is rethrown as
         * InvalidKeyException with the original as cause.
         */
        public static String encode(String secret, String cryptTag) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            logger.log(Level.INFO, "Encoding Secrect...");
            try {
                CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                return CryptoUtil.encrypt(secret, cryptTag);
            }
            catch (Exception e) {
                throw new InvalidKeyException("Exception while encrypting : {0}", e);
            }
        }
        public static String decode(String secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            return decode(secret, null);
        }
        /**
         * A null or empty secret is returned unchanged without touching CryptoUtil. Any other
         * value goes through the same CryptoUtil setup as encode, with failures wrapped the same
         * way.
         */
        public static String decode(String secret, String cryptTag) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            logger.log(Level.INFO, "Decoding Secrect...");
            if(secret != null && !secret.equals("") ){
                try {
                    CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                    return CryptoUtil.decrypt(secret, cryptTag);
                }
                catch (Exception e) {
                    throw new InvalidKeyException("Exception while decrypting : {0}", e);
                }
            }
            return secret;
        }
 
        // Legacy Blowfish encoding; the result is hex encoded
        public static String encodeOld(String secret, String cryptTag) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            logger.log(Level.INFO, "Encoding Secrect...");
            byte[] kbytes = "<blowfish-key>".getBytes();
            SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");

            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encoding = cipher.doFinal(secret.getBytes());
            // BigInteger reads the ciphertext as a signed two's complement number. The hex text
            // can therefore start with '-', and leading 0x00 or 0xFF bytes are lost; decodeOld has
            // to restore them.
            BigInteger n = new BigInteger(encoding);
            return n.toString(16);
        }
        /**
         * Reverses encodeOld. A null or empty secret is returned as is, and any other text must be
         * the hex that encodeOld produced.
         */
        public static String decodeOld(String secret, String cryptTag) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            logger.log(Level.INFO, "Decoding Secrect...");
            if(secret != null && !secret.equals("") ){
                byte[] kbytes = "<blowfish-key>".getBytes();
                SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");

                BigInteger n = new BigInteger(secret, 16);
                byte[] digits = n.toByteArray();
                // toByteArray drops leading sign bytes: sign-extend back to whole 8 byte Blowfish blocks
                byte[] encoding = new byte[(digits.length + 7) / 8 * 8];
                // The padding bytes take the number's sign, so 0xFF for negative and 0x00
                // otherwise, because those are exactly the leading bytes toByteArray removed.
                Arrays.fill(encoding, (byte) (n.signum() < 0 ? -1 : 0));
                // Digits are right-aligned, with the fill occupying the leftmost bytes.
                System.arraycopy(digits, 0, encoding, encoding.length - digits.length, digits.length);

                Cipher cipher = Cipher.getInstance("Blowfish");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decode = cipher.doFinal(encoding);
                return new String(decode);
            }
            return secret;
        }
		
		 /**
		  * Writes a module's schedule interval, unit and enabled flag into integration.json. For
		  * QuickBooksOnline or Xero with module WorkLog, the WorkLogType module gets the same
		  * settings, and the product is rescheduled after the file is written.
		  */
		 public void saveSchedule(String product, String module, String timeInterval, String timeUnit, String isEnabled) throws Exception {
			boolean checkWorkLogType = (product.equals("QuickBooksOnline") || product.equals("Xero"))&& module.equals("WorkLog");
			// Only "Mins" is renamed, to "MINUTES"; every other unit is stored exactly as given.
			if("Mins".equals(timeUnit)) {
				timeUnit = "MINUTES";
			}
			boolean enabled = true;
			try {
				// parseBoolean never throws: null or any text other than "true" (ignoring case)
				// gives false, so the catch below never runs.
				enabled = Boolean.parseBoolean(isEnabled);
			} catch(Exception e) {
				enabled = true;
			}
			logger.log(Level.INFO, "enabled#####################################" + enabled);
			
			String filePath = IntegrationHandler.getInstance().getPluginDir() + File.separator + product; 
			String fileName = filePath + File.separator +"integration.json";
			logger.log(Level.INFO, "FilePath#####################################" + filePath);
			File file = new File(fileName);
			if(file.exists()){
				logger.log(Level.INFO, "File with this path exists and reading from it" + fileName);
			}
			String integString = IntegrationUtil.getInstance().readFileAsString(fileName);
			JSONObject integJSON = new JSONObject(integString);
			JSONObject productJSON = integJSON.getJSONObject("product");
			
			JSONArray moduleJSONArray = productJSON.getJSONArray("modules");
			JSONObject moduleIndexJSONObject = null;
			JSONObject moduleJSONObject = null;
			JSONArray moduleparamsJSONArray = new JSONArray();
			for(int moduleIndex=0;moduleIndex<moduleJSONArray.length();moduleIndex++){
				moduleIndexJSONObject = moduleJSONArray.getJSONObject(moduleIndex);
				moduleJSONObject = moduleIndexJSONObject.getJSONObject("module");
				String name = moduleJSONObject.getString("Name");
				
				if(checkWorkLogType && name.equals("WorkLogType")){
					moduleJSONObject.put("enabled",enabled+"");
					// Unlike the branch below, this one does not check has("params"), so a
					// WorkLogType module without params throws JSONException before anything is
					// written.
					moduleparamsJSONArray = moduleJSONObject.getJSONArray("params");
					 generateScheduleTime(moduleparamsJSONArray, timeInterval, timeUnit);
				}
				if(name.equals(module)){
					if(moduleJSONObject.has("params")) {
						moduleparamsJSONArray = moduleJSONObject.getJSONArray("params");
						generateScheduleTime(moduleparamsJSONArray, timeInterval, timeUnit);
					}
					// The flag is stored as the string "true" or "false", not as a JSON boolean.
					moduleJSONObject.put("enabled",enabled+"");
				}
			}
			
			// The file is written directly here, not through updateProduct, so it always goes to
			// the default plugin location.
			FileWriter outFile = new FileWriter(fileName,false);
			try {
				outFile.write(integJSON.toString(2));
				outFile.flush();
			} finally {
				outFile.close();
			}
			if(checkWorkLogType){
				IntegrationHandler.getInstance().scheduleProduct(product, module, true,null);
			}
		}

		/**
		 * Updates the TimeInterval and TimeUnit params in place and appends any that are missing.
		 * For example, params holding only TimeInterval get a new TimeUnit entry at the end, while
		 * duplicate entries with the same name are all updated.
		 */
		private void generateScheduleTime(JSONArray moduleparamsJSONArray, String timeInterval, String timeUnit) throws JSONException {
			boolean intervalSet = false;
			boolean unitSet = false;
			for(int j=0; j<moduleparamsJSONArray.length();j++){
				JSONObject param = moduleparamsJSONArray.getJSONObject(j);
				String key = param.getString("Name");
				if("TimeInterval".equals(key)){
					param.put("Value",timeInterval);
					// param is the same object already stored at j, so this put re-stores it
					// without changing the array.
					moduleparamsJSONArray.put(j,param);
					intervalSet = true;
				}
				else if("TimeUnit".equals(key)){
					param.put("Value",timeUnit);
					moduleparamsJSONArray.put(j,param);
					unitSet = true;
				}
			}

			// add the schedule params when the module does not define them yet
			if(!intervalSet) {
				JSONObject intervalJSON = new JSONObject();
				intervalJSON.put("Name","TimeInterval");
				intervalJSON.put("Value",timeInterval);
				moduleparamsJSONArray.put(intervalJSON);
			}
			if(!unitSet) {
				JSONObject unitJSON = new JSONObject();
				unitJSON.put("Name","TimeUnit");
				unitJSON.put("Value",timeUnit);
				moduleparamsJSONArray.put(unitJSON);
			} 

		}
	

	

	    /**
	     * Loads IntegrationFrameWork/register.properties, whose keys are product names as read by
	     * getRegisteredModules. A missing file gives an empty Properties.
	     */
	    public Properties getProductList() throws Exception {
	    	String filePath = IntegrationHandler.getPluginDir() + File.separator + "IntegrationFrameWork" + File.separator +"register.properties";
	    	File file = new File(filePath);
	    	Properties props = new Properties();
	    	FileInputStream fis = null;
	    	try {
	    		if(file.exists()) {
	    			fis = new FileInputStream(file);
	    			props.load(fis);
	    		}
	    	} finally {
	    		if(fis != null) {
	    			fis.close();
	    		}
	    	}
	    	
	    	return props;
	    }


	public void updateMEIntegrationConfiguration(boolean isAlgoChanged, String oldCryptTag, String newCryptTag) throws Exception {
        updateMEIntegrationConfiguration(isAlgoChanged, oldCryptTag, newCryptTag, false, false, null);
    }

    /**
     * Re-encrypts every sensitive param of every registered product. Each SCONSTANTS value is
     * decrypted with oldCryptTag, using the Blowfish path when isAlgoChanged is set, and saved
     * with newCryptTag under the new scheme. The skip flags pass values through without decryption
     * or encryption. Params are always read from the default location but written under plugin
     * when one is given. A product whose JSON has no product "params" array makes getParam throw,
     * which stops the loop after the earlier products have been rewritten.
     */
    public void updateMEIntegrationConfiguration(boolean isAlgoChanged, String oldCryptTag, String newCryptTag, boolean skipencryption, boolean skipdecryption, String plugin) throws Exception {
        logger.log(Level.INFO, "Encryption of meintegration using instance specific keys Started ***");
        Properties productList = getProductList();
        Iterator products = productList.keySet().iterator();
        while(products.hasNext()) {
            String product = (String)products.next();
            HashMap<String,String> updatedParams = new HashMap<>();
            
            logger.log(Level.INFO, "skip decryption while getting param is {0}",skipdecryption);
            for(String field:IntegrationConstants.SCONSTANTS) {
                String paramVal = getParam(product, field, isAlgoChanged, oldCryptTag, skipdecryption);
                // Missing params are left out, so updateProductParams never sets a value for a
                // field the product does not have.
                if(paramVal != null) {
                    updatedParams.put(field,paramVal);
                }
            }
            
            logger.log(Level.INFO, "skip encryption while saving param is {0}",skipencryption);
            updateProductParams(product, updatedParams, false, newCryptTag, skipencryption, plugin);
        }
            logger.log(Level.INFO, "Encryption of meintegration using instance specific keys Ended ***");
    }

	/**
	 * Opens a connection with the request headers applied. For GET, params go in the URL query,
	 * and an empty query leaves the URL bare. For POST and PUT they are written as the request
	 * body. Params are ignored for any other method. The connection is returned without reading
	 * the response.
	 */
	public static HttpURLConnection getConnectionFromAPICall(String url, String method, HashMap paramMap, HashMap<String, String> headerMap) throws Exception {
		HttpURLConnection urlConnection = null;
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
		try {			
			String fullURL = url;
			if(method.equals(IntegrationConstants.HttpRequestMethods.GET.toString())) {
				if(paramMap != null && !paramMap.isEmpty()) {
					String query = handler.getQueryStringForGet(paramMap, true);
					fullURL = query.equals("") ? url : url +"?"+ query;
				}
			}

			URL urlLink = new URL(fullURL);
			urlConnection = (HttpURLConnection) urlLink.openConnection();
			urlConnection.setRequestMethod(method);

			// Headers must be set before getOutputStream below, because opening the output stream
			// connects the request, and later setRequestProperty calls would then fail.
			if(headerMap != null && !headerMap.isEmpty()) {
				for (Map.Entry<String, String> header : headerMap.entrySet()) {
 					urlConnection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			if(method.equals(IntegrationConstants.HttpRequestMethods.POST.toString()) || method.equals(IntegrationConstants.HttpRequestMethods.PUT.toString())) {
				urlConnection.setDoOutput(true);
				if(paramMap != null && !paramMap.isEmpty()) {
					String query = handler.getQueryStringForGet(paramMap, false);
					OutputStream out = urlConnection.getOutputStream();
					out.write(query.getBytes());
					out.flush();
				}
			}
			return urlConnection;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while making API call {0}", e);
			throw e;
		}
	}

	/**
	 * Returns a map holding "Response" (the body text, or the error body for non-2xx) and
	 * "StatusCode" as a string. A failed request is reported in these values rather than thrown,
	 * so callers must check the status themselves.
	 */
	public static HashMap makeAPICall(String url, String method, HashMap paramMap, HashMap headerMap, String auth, String accept) throws Exception {
		headerMap = constructMapForAPICall(headerMap, auth, accept);
		HttpURLConnection urlConnection = getConnectionFromAPICall(url, method, paramMap, headerMap);
		HashMap resp = new HashMap();
		resp.put("Response",getResponseBodyAsString(urlConnection)); 
		resp.put("StatusCode",urlConnection.getResponseCode()+""); 
		if(urlConnection != null)
			urlConnection.disconnect();
		return resp;
	}

	/**
	 * Returns the response body for a 2xx status, and the caller must close it. Any other status
	 * throws IOException that carries the status and any error body text.
	 */
	public static InputStream getInputStreamAsAPIResponse(String url, String method, HashMap paramMap, HashMap headerMap, String auth, String accept) throws Exception {
		headerMap = constructMapForAPICall(headerMap, auth, accept);
		HttpURLConnection urlConnection = getConnectionFromAPICall(url, method, paramMap, headerMap);
		InputStream in = getResponseBodyAsStream(urlConnection);
		if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() > 299) {
			throw new IOException("API call failed with status " + urlConnection.getResponseCode() + ": " + (in == null ? "" : readStream(in)));
		}
		return in;
	}
	
	/**
	 * Adds Authorization and Accept to the given header map, or to a new map when it is null.
	 * These override any values already in the map for the same keys, and the caller's map itself
	 * is modified.
	 */
	private static HashMap constructMapForAPICall(HashMap headerMap, String auth, String accept) {
		if(headerMap == null) {
			headerMap = new HashMap();
		}
		if(auth != null) {
			headerMap.put("Authorization",auth);
		}
		if(accept != null) {
			headerMap.put("Accept",accept);
		}
		return headerMap;
	}
}
