// Stand-in for a signing key that the Microsoft sign-in services publish: an RSA key pair with a self-signed X.509 certificate, shown as a JSON Web Key.
package com.calvodex.outsideservers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fresh RSA 2048 key pair made at start, with a self-signed certificate (SHA256withRSA) for
 * the x5c member of its JSON Web Key. Its key id is the certificate's SHA-1 thumbprint (as x5t),
 * so a new key after a restart never reuses an old key id.
 */
public class SigningKey
{
	private final KeyPair keyPair;
	private final byte[] certificate;
	private final String keyId;

	public SigningKey(String commonName) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		this.keyPair = generator.generateKeyPair();
		this.certificate = selfSignedCertificate(commonName);
		this.keyId = base64url(MessageDigest.getInstance("SHA-1").digest(certificate));
	}

	public String getKeyId()
	{
		return keyId;
	}

	public PrivateKey getPrivateKey()
	{
		return keyPair.getPrivate();
	}

	public RSAPublicKey getPublicKey()
	{
		return (RSAPublicKey) keyPair.getPublic();
	}

	/** The key as a JSON Web Key: kty, use, kid, x5t, n, e, x5c. */
	public JSONObject toJWK()
	{
		JSONObject jwk = new JSONObject();
		jwk.put("kty", "RSA");
		jwk.put("use", "sig");
		jwk.put("kid", keyId);
		jwk.put("x5t", keyId);
		jwk.put("n", base64url(unsigned(getPublicKey().getModulus())));
		jwk.put("e", base64url(unsigned(getPublicKey().getPublicExponent())));
		jwk.put("x5c", new JSONArray().put(Base64.getEncoder().encodeToString(certificate)));
		return jwk;
	}

	private byte[] selfSignedCertificate(String commonName) throws Exception
	{
		byte[] algorithm = sequence(oid(new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}), new byte[]{0x05, 0x00});
		byte[] name = sequence(tlv(0x31, sequence(oid(new byte[]{0x55, 0x04, 0x03}), tlv(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
		long now = System.currentTimeMillis();
		byte[] validity = sequence(utcTime(new Date(now - 86400000L)), utcTime(new Date(now + 2L * 365 * 86400000L)));
		byte[] version = tlv(0xA0, tlv(0x02, new byte[]{0x02}));
		byte[] serial = tlv(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
		byte[] tbs = sequence(version, serial, algorithm, name, validity, name, keyPair.getPublic().getEncoded());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();
		byte[] bitString = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bitString, 1, signature.length);
		return sequence(tbs, algorithm, tlv(0x03, bitString));
	}

	private static byte[] utcTime(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] oid(byte[] encoded)
	{
		return tlv(0x06, encoded);
	}

	private static byte[] sequence(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(byte[] part : parts)
		{
			out.writeBytes(part);
		}
		return tlv(0x30, out.toByteArray());
	}

	/** One DER element: tag, length (short or long form), content. */
	private static byte[] tlv(int tag, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if(length < 0x80)
		{
			out.write(length);
		}
		else
		{
			byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
			int start = lengthBytes[0] == 0 ? 1 : 0;
			out.write(0x80 | (lengthBytes.length - start));
			out.write(lengthBytes, start, lengthBytes.length - start);
		}
		out.writeBytes(content);
		return out.toByteArray();
	}

	private static byte[] unsigned(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		if(bytes.length > 1 && bytes[0] == 0)
		{
			byte[] trimmed = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
			return trimmed;
		}
		return bytes;
	}

	static String base64url(byte[] bytes)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
