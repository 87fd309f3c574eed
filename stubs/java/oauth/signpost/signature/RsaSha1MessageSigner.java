/*
 * Stand-in for signpost's RSA-SHA1 signer, which the served signpost-core lacks: signs the OAuth
 * signature base string with SHA1withRSA under the given private key.
 */
package oauth.signpost.signature;

import java.security.PrivateKey;
import java.security.Signature;

import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;

public class RsaSha1MessageSigner extends OAuthMessageSigner {

	private final PrivateKey privateKey;

	public RsaSha1MessageSigner(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String getSignatureMethod() {
		return "RSA-SHA1";
	}

	@Override
	public String sign(HttpRequest request, HttpParameters requestParameters) throws OAuthMessageSignerException {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(new SignatureBaseString(request, requestParameters).generate().getBytes("UTF-8"));
			return base64Encode(signature.sign());
		} catch (Exception e) {
			throw new OAuthMessageSignerException(e);
		}
	}
}
