/*
 * Verifies ECDSA signatures over license data with the vendor public key for a given strength. It
 * registers the Certicom provider on first use and caches the provider's name. The printBytes
 * helpers dump byte arrays in hex.
 */
package velmelio;

import com.certicom.ecc.jcae.Certicom;
import com.certicom.ecc.system.SystemConfig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class l_prikey
{
	static final String revisionId = "$Id";

	protected static String certicomName;
	/**
	 * Returns the cached name if there is one; otherwise it installs a new Certicom provider.
	 * Security.addProvider returns -1 when a provider of that name is already installed, and this
	 * method then returns null.
	 */
	protected static String initCerticom()
	{
		if (certicomName != null)
			return certicomName;
		Provider p = new Certicom();
		if (Security.addProvider(p) < 0)
			return null;
		certicomName = p.getName();
		return certicomName;
	}

	protected static final String signatureAlgorithmName = "ECDSA";

	/**
	 * Verifies an ECDSA signature with the vendor's public key.
	 * @param data signed data
	 * @param signature signature to check
	 * @param vi vendor info holding the public keys
	 * @param strength signature strength, 2 to 4
	 * @return 0 if the signature verifies, else -1
	*/
	public static int l_pubkey_verify(byte[] data, byte[] signature, VendorInfo vi, int strength) {
		
		String provider = initCerticom();
		if (provider == null) {
			System.out.println("No Certicom module available");
			return -1;
		}

		String curveName;
		// The strength selects the named curve; any value outside 2 to 4 returns -1.
		switch (strength) {
		case 2:
			curveName = "sect113r1";
			break;
		case 3:
			curveName = "ec163a02";
			break;
		case 4:
			curveName = "ec239a03";
			break;
		default:
			System.out.println("No curve available for strength "+strength);
			return -1;
	}

		// Curve and encoding settings are applied to the SystemConfig from getConfig before the
		// key is rebuilt and the signature is checked.
		SystemConfig config = SystemConfig.getConfig();
		config.setCurve(curveName);
		config.setConformance((short) 16);
		config.setPtCompression((byte) 2);
		config.setFormat((byte) 10);
		
		Key vendor_key = vi.getPublicKey(strength);
		if (vendor_key == null) {
			System.out.println("No public key availble for strength "+strength);
			return -1;
		}

		// The key is re-encoded and rebuilt through KeyFactory; this lookup names no provider,
		// unlike the Signature lookup below.
		byte[] encoded = vendor_key.getEncoded();
		java.security.spec.X509EncodedKeySpec publicKeySpec = new java.security.spec.X509EncodedKeySpec(encoded);
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance(signatureAlgorithmName);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("KeyFactory NoSuchAlgorithmException");
			return -1;
		}

		PublicKey publicKey;
		try {
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			System.out.println("KeyFactory InvalidKeySpecException");
			return -1;
		}

		try {
			Signature sig = Signature.getInstance(signatureAlgorithmName, provider);
			sig.initVerify(publicKey);
			sig.update(data);
			// Only a verified signature returns 0; a mismatch or any exception returns -1.
			return (sig.verify(signature)) ? 0 : -1;
		}
		catch (NoSuchProviderException e3) {
			System.out.println("NoSuchProviderException");
			return -1;
		} catch (NoSuchAlgorithmException e4) {
			System.out.println("NoSuchAlgorithmException");
			return -1;
		} catch (InvalidKeyException e5) {
			System.out.println("InvalidKeyException");
			return -1;
		} catch (SignatureException e6) {
			System.out.println("SignatureException");
			return -1;
		}
	}
	
	public static void printBytes(String name, byte[] buf) {
		System.out.print(name+" = { ");
		printBytes(buf);
		System.out.println(" }");
	}
	
	public static void printBytes(byte[] buffer) {
		// Each byte is printed unsigned in lowercase hex without padding, so 10 prints a and -1
		// prints ff.
		for (int i=0; i < buffer.length; i++)
			System.out.print(Integer.toString(buffer[i]&0xff, 16) + " ");
	}
	
}
