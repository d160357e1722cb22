/*
 * Stand-in for AWS on 127.0.0.1: Cognito user pools (SRP) and identity pools, the HRPSL API (SigV4)
 * and the upload target. Pools and users: stubs/pools.properties. Usage: AwsStandIn <port> <uploads>
 */
import static com.callhdssviacognito.helper.AuthenticationHelper.N;
import static com.callhdssviacognito.helper.AuthenticationHelper.g;

import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.*;

public class AwsStandIn {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern AUTHORIZATION = Pattern.compile(
			"AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

	private final Properties pools = new Properties();
	private final Path uploads;
	private final HttpServer server;
	private final Map<String, BigInteger> salts = new HashMap<>();
	// secret block -> {pool, user, key}
	private final Map<String, Object[]> challenges = new HashMap<>();
	// id token -> {pool, user}
	private final Map<String, String[]> tokens = new HashMap<>();
	// access key -> {secret key, session token}
	final Map<String, String[]> credentials = new HashMap<>();
	// upload path and query -> stage
	private final Map<String, String> urls = new HashMap<>();

	public static void main(String[] args) throws IOException {
		AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("AWS stand-in on http://127.0.0.1:" + standIn.port());
	}

	public AwsStandIn(int port, Path uploads) throws IOException {
		pools.load(Files.newBufferedReader(Paths.get("stubs", "pools.properties")));
		this.uploads = Files.createDirectories(uploads);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		int status = 200;
		JsonNode answer;
		try {
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			if (target != null) {
				answer = cognito(target.substring(target.indexOf('.') + 1), MAPPER.readTree(body));
			} else if (method.equals("POST") && path.matches("/(Beta|Prod)/requestShipmentAttachmentUrl")) {
				answer = api(exchange.getRequestHeaders(), path, body);
			} else if (method.equals("PUT") && path.startsWith("/upload/")) {
				answer = upload(path + "?" + exchange.getRequestURI().getRawQuery(), body);
			} else {
				throw new SecurityException("Access Denied");
			}
		} catch (Exception e) {
			status = e instanceof SecurityException ? 403 : 400;
			ObjectNode error = MAPPER.createObjectNode().put("message", e.getMessage());
			answer = target == null ? error : error.put("__type", "NotAuthorizedException");
		}
		byte[] out = MAPPER.writeValueAsBytes(answer);
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private JsonNode cognito(String operation, JsonNode request) {
		ObjectNode answer = MAPPER.createObjectNode();
		if (operation.equals("InitiateAuth")) {
			String pool = pools.getProperty("client." + request.path("ClientId").asText());
			String user = request.path("AuthParameters").path("USERNAME").asText();
			String password = pools.getProperty("user." + user);
			BigInteger A = new BigInteger(request.path("AuthParameters").path("SRP_A").asText("0"), 16);
			if (pool == null || password == null) {
				throw notAuthorized();
			}
			BigInteger salt = salts.computeIfAbsent(pool + "/" + user, key -> new BigInteger(128, RANDOM));
			BigInteger x = new BigInteger(1, hash(salt.toByteArray(), DigestUtils.sha256(poolName(pool) + user + ":" + password)));
			BigInteger v = g.modPow(x, N);
			BigInteger b = new BigInteger(1024, RANDOM);
			BigInteger k = new BigInteger(1, hash(N.toByteArray(), g.toByteArray()));
			BigInteger B = k.multiply(v).add(g.modPow(b, N)).mod(N);
			BigInteger u = new BigInteger(1, hash(A.toByteArray(), B.toByteArray()));
			BigInteger S = A.multiply(v.modPow(u, N)).modPow(b, N);
			byte[] key = Arrays.copyOf(hmac(hmac(u.toByteArray()).doFinal(S.toByteArray())).doFinal(bytes("Caldera Derived Key\u0001")), 16);
			String secretBlock = Base64.getEncoder().encodeToString(random(64));
			challenges.put(secretBlock, new Object[] {pool, user, key});
			answer.put("ChallengeName", "PASSWORD_VERIFIER").putObject("ChallengeParameters")
					.put("SALT", salt.toString(16)).put("SRP_B", B.toString(16))
					.put("SECRET_BLOCK", secretBlock).put("USER_ID_FOR_SRP", user);
		} else if (operation.equals("RespondToAuthChallenge")) {
			JsonNode responses = request.path("ChallengeResponses");
			String secretBlock = responses.path("PASSWORD_CLAIM_SECRET_BLOCK").asText();
			Object[] challenge = challenges.remove(secretBlock);
			if (challenge == null) {
				throw notAuthorized();
			}
			Mac mac = hmac((byte[]) challenge[2]);
			mac.update(bytes(poolName((String) challenge[0]) + challenge[1]));
			mac.update(Base64.getDecoder().decode(secretBlock));
			byte[] signature = mac.doFinal(bytes(responses.path("TIMESTAMP").asText()));
			if (!Base64.getEncoder().encodeToString(signature).equals(responses.path("PASSWORD_CLAIM_SIGNATURE").asText())) {
				throw notAuthorized();
			}
			String idToken = randomHex(32);
			tokens.put(idToken, new String[] {(String) challenge[0], (String) challenge[1]});
			answer.putObject("AuthenticationResult").put("IdToken", idToken);
		} else {
			// GetId or GetCredentialsForIdentity
			String owner = loginOwner(request.path("Logins"));
			String identityId = owner.split("_")[0] + ":" + UUID.nameUUIDFromBytes(bytes(owner));
			answer.put("IdentityId", identityId);
			if (operation.equals("GetCredentialsForIdentity")) {
				String accessKey = "ASIA" + Hex.encodeHexString(random(8), false);
				String[] credential = {randomHex(20), randomHex(32)};
				credentials.put(accessKey, credential);
				answer.putObject("Credentials").put("AccessKeyId", accessKey).put("SecretKey", credential[0])
						.put("SessionToken", credential[1]);
			}
		}
		return answer;
	}

	// "pool/user" of the token in the login, which must be keyed by the user pool that issued it
	private String loginOwner(JsonNode logins) {
		String provider = logins.fieldNames().next();
		String[] owner = tokens.get(logins.path(provider).asText());
		if (owner == null || !provider.equals("cognito-idp." + owner[0].split("_")[0] + ".amazonaws.com/" + owner[0])) {
			throw notAuthorized();
		}
		return owner[0] + "/" + owner[1];
	}

	private JsonNode api(Headers headers, String path, byte[] body) throws IOException {
		Matcher m = AUTHORIZATION.matcher(String.valueOf(headers.getFirst("Authorization")));
		String[] credential = m.matches() ? credentials.get(m.group(1)) : null;
		if (credential == null || !credential[1].equals(headers.getFirst("X-Amz-Security-Token"))) {
			throw new SecurityException("Invalid security token");
		}
		StringBuilder canonical = new StringBuilder("POST\n" + path + "\n\n");
		for (String name : m.group(3).split(";")) {
			canonical.append(name).append(':').append(String.valueOf(headers.getFirst(name)).trim()).append('\n');
		}
		canonical.append('\n').append(m.group(3)).append('\n').append(DigestUtils.sha256Hex(body));
		// date/region/service/aws4_request, the steps of the signing key
		String scope = m.group(2);
		String toSign = "AWS4-HMAC-SHA256\n" + headers.getFirst("X-Amz-Date") + "\n" + scope + "\n"
				+ DigestUtils.sha256Hex(canonical.toString());
		byte[] signingKey = bytes("AWS4" + credential[0]);
		for (String part : scope.split("/")) {
			signingKey = hmac(signingKey).doFinal(bytes(part));
		}
		if (!Hex.encodeHexString(hmac(signingKey).doFinal(bytes(toSign))).equals(m.group(4))) {
			throw new SecurityException("Signature does not match");
		}
		String filename = MAPPER.readTree(body).path("filename").asText("");
		if (filename.isEmpty()) {
			throw new IllegalArgumentException("filename is required");
		}
		String url = "/upload/" + filename + "?X-Amz-Signature=" + randomHex(32);
		urls.put(url, path.split("/")[1]);
		return MAPPER.createObjectNode().put("url", "http://127.0.0.1:" + port() + url);
	}

	private JsonNode upload(String url, byte[] body) throws IOException {
		String stage = urls.get(url);
		if (stage == null) {
			throw new SecurityException("Access Denied");
		}
		String filename = url.substring("/upload/".length(), url.indexOf('?'));
		Files.write(uploads.resolve(filename), body);
		System.out.println("uploaded " + stage + " " + filename + " " + body.length + " bytes");
		return MAPPER.createObjectNode();
	}

	private static RuntimeException notAuthorized() {
		return new IllegalArgumentException("Incorrect username or password.");
	}

	private static String poolName(String pool) {
		return pool.split("_", 2)[1];
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static String randomHex(int length) {
		return Hex.encodeHexString(random(length));
	}

	private static byte[] hash(byte[] first, byte[] second) {
		return DigestUtils.updateDigest(DigestUtils.getSha256Digest(), first).digest(second);
	}

	private static Mac hmac(byte[] key) {
		return HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_256, key);
	}
}
