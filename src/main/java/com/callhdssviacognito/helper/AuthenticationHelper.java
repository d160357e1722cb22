package com.callhdssviacognito.helper;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProvider;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.InitiateAuthRequest;
import com.amazonaws.services.cognitoidp.model.InitiateAuthResult;
import com.amazonaws.services.cognitoidp.model.RespondToAuthChallengeRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Signs a user in to a Cognito user pool by SRP (USER_SRP_AUTH) and returns the ID token.
 */
public class AuthenticationHelper {

	// The 3072-bit group of RFC 5054 (its prime in Base64)
	public static final BigInteger N = new BigInteger(1, Base64.getDecoder().decode(
			"///////////JD9qiIWjCNMTGYouA3BzRKQJOCIpnzHQCC76mOxObIlFKCHmONATd75UZs806QxswKwpt8l8UN0/hNW1tUcJF5IW1dmJefsb0TELppjftawv/XLb0Brft"
			+ "7jhr+1qJn6WunyQRfEsf5kkoZlHs5Fs9wgB8uKFjvwWY2kg2HFXTmmkWP6j9JM9fg2VdI9yjrZYcYvNWIIVSu57VKQdwlpZtZww1Tkq8mATxdGwIyhghfDKQXkYuNs47"
			+ "4553LBgOhgObJ4Oi7Aeij7XFXfBvTFLJ3ivL9pVYFxg5lUl86pVq5RXSJhiY+gUQFXKOWoqqxC2tMxcNBFB6M6hVIavfHLpk7PuFBFjb7wqK6nFXXQYMfbOXD4Wm4eTH"
			+ "q/WujNsJM9cejJTgSiVhnc7j0iYa0u5r8S/6BtmKCGTYdgJzPshqZFIfKxgXeyAMu+EXV3phXWx3CYjAutlG4gjiT6B05asxQ9tb/OD9EI5LgtEgqTrSyv//////////"));
	public static final BigInteger g = BigInteger.valueOf(2);

	private static final SecureRandom RANDOM = new SecureRandom();

	private String userPoolId;
	private String clientId;
	private String secretKey;
	private String region;

	public AuthenticationHelper(String userPoolId, String clientId, String secretKey, String region) {
		this.userPoolId = userPoolId;
		this.clientId = clientId;
		this.secretKey = secretKey;
		this.region = region;
	}

	/**
	 * Returns the ID token; a wrong password throws NotAuthorizedException.
	 */
	public String PerformSRPAuthentication(String userName, String password) {
		BigInteger a = new BigInteger(1024, RANDOM);
		BigInteger A = g.modPow(a, N);

		AWSCognitoIdentityProvider provider = createProvider();
		InitiateAuthRequest initiateAuthRequest = new InitiateAuthRequest()
				.withAuthFlow("USER_SRP_AUTH")
				.withClientId(clientId)
				.addAuthParametersEntry("USERNAME", userName)
				.addAuthParametersEntry("SRP_A", A.toString(16));
		putSecretHash(initiateAuthRequest.getAuthParameters(), userName);
		InitiateAuthResult initiateAuthResult = provider.initiateAuth(initiateAuthRequest);

		Map<String, String> challenge = initiateAuthResult.getChallengeParameters();
		String userId = challenge.get("USER_ID_FOR_SRP");
		String secretBlock = challenge.get("SECRET_BLOCK");
		BigInteger B = new BigInteger(challenge.get("SRP_B"), 16);
		BigInteger salt = new BigInteger(challenge.get("SALT"), 16);
		String poolName = userPoolId.split("_", 2)[1];

		BigInteger k = new BigInteger(1, hash(N.toByteArray(), g.toByteArray()));
		BigInteger u = new BigInteger(1, hash(A.toByteArray(), B.toByteArray()));
		BigInteger x = new BigInteger(1, hash(salt.toByteArray(), DigestUtils.sha256(poolName + userId + ":" + password)));
		BigInteger S = B.subtract(k.multiply(g.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);

		// HKDF-SHA256, first 16 bytes
		byte[] prk = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, u.toByteArray()).hmac(S.toByteArray());
		byte[] key = Arrays.copyOf(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, prk).hmac("Caldera Derived Key\u0001"), 16);

		SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = format.format(new Date());
		Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_256, key);
		mac.update((poolName + userId).getBytes(StandardCharsets.UTF_8));
		mac.update(Base64.getDecoder().decode(secretBlock));
		byte[] signature = mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8));

		RespondToAuthChallengeRequest challengeRequest = new RespondToAuthChallengeRequest()
				.withChallengeName("PASSWORD_VERIFIER")
				.withClientId(clientId)
				.withSession(initiateAuthResult.getSession())
				.addChallengeResponsesEntry("USERNAME", userId)
				.addChallengeResponsesEntry("PASSWORD_CLAIM_SECRET_BLOCK", secretBlock)
				.addChallengeResponsesEntry("TIMESTAMP", timestamp)
				.addChallengeResponsesEntry("PASSWORD_CLAIM_SIGNATURE", Base64.getEncoder().encodeToString(signature));
		putSecretHash(challengeRequest.getChallengeResponses(), userId);
		return provider.respondToAuthChallenge(challengeRequest).getAuthenticationResult().getIdToken();
	}

	private AWSCognitoIdentityProvider createProvider() {
		return withRegionOrEndpoint(AWSCognitoIdentityProviderClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials())), region).build();
	}

	/**
	 * Sets the region of a Cognito client, or the endpoint of cognito.endpoint (a stand-in) when set.
	 */
	public static <B extends AwsClientBuilder<B, ?>> B withRegionOrEndpoint(B builder, String region) {
		String endpoint = System.getProperty("cognito.endpoint");
		if (endpoint == null) {
			return builder.withRegion(Regions.fromName(region));
		}
		return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
	}

	private void putSecretHash(Map<String, String> parameters, String userName) {
		if (secretKey != null) {
			parameters.put("SECRET_HASH", Base64.getEncoder().encodeToString(
					new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmac(userName + clientId)));
		}
	}

	private static byte[] hash(byte[] first, byte[] second) {
		return DigestUtils.updateDigest(DigestUtils.getSha256Digest(), first).digest(second);
	}
}
