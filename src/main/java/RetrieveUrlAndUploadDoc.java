/*
 * Command-line tool that signs a user in to an Amazon Cognito user pool, trades the resulting
 * token for temporary AWS credentials, uses them to ask a remote service for a presigned upload
 * URL, and then PUTs a local file to that URL. main parses the options and reads the file. It then
 * calls authenticate, posts the metadata through CallHDSS, takes the url field from the JSON reply
 * and passes it with the bytes to uploadFileToPreSignedUrl. authenticate and cacheJWTAndIdentityId
 * share the instance cache fields, and the latter runs first so the token and identity id exist
 * when credentials are requested.
 */
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClientBuilder;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetIdResult;
import com.amazonaws.services.cognitoidp.model.NotAuthorizedException;
import com.amazonaws.util.ImmutableMapParameter;
import com.amazonaws.util.StringUtils;
import com.callhdssviacognito.helper.AuthenticationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RetrieveUrlAndUploadDoc {

	protected static final String HDSS_BETA_PREFIX = "https://hdss-beta.example/Beta/";
	protected static final String HDSS_METHOD_NAME = "requestDocumentUrl";
	protected static final String HDSS_PAYLOAD = "{\n" + 
			"   \"name\": \"POD-987654321-US-202109291123856.pdf\",\n" + 
			"   \"type\": \"POD\",\n" + 
			"   \"keys\": [\n" + 
			"      {\n" + 
			"         \"key\": \"PRO\",\n" + 
			"         \"value\": \"987654321\"\t\t\n" + 
			"      }\n" + 
			"   ],\n" + 
			"   \"description\": \"POD document\",\n" + 
			"   \"mimeType\": \"application/pdf\",\n" + 
			"   \"requestSource\": \"ACME\",\n" + 
			"   \"locationId\": \"US\",\n" + 
			"   \"userId\": \"ACME\"\n" + 
			"}";
	protected static final String HDSS_DEVO_PREFIX = "https://hdss-devo.example/Development/";
	protected static final String HRPSL_BETA_PREFIX = "https://hrpsl-beta.example/Beta/";
	protected static final String HRPSL_BETA_CF_PREFIX = "https://hrpsl-beta-cf.example/";
	protected static final String HRPSL_DEVO_PREFIX = "https://hrpsl-devo.example/Development/";
	protected static final String HRPSL_PROD_PREFIX = "https://hrpsl-prod.example/Prod/";
	protected static final String HRPSL_METHOD_NAME = "requestShipmentAttachmentUrl";
	protected static final String HRPSL_PAYLOAD = "{\n" + 
			"\t\"proNumber\": \"pro-number\",\n" + 
			"\t\"key2Name\": \"PRO\",\n" + 
			"\t\"key2Value\": \"key2Value\",\n" + 
			"\t\"filename\": \"POD_9175592178_US_2021090114267.pdf\",\n" + 
			"\t\"type\": \"POD\",\n" + 
			"\t\"description\": \"POD document\",\n" + 
			"\t\"mimeType\": \"application/pdf\",\n" + 
			"\t\"requestSource\": \"ACME\",\n" + 
			"\t\"locationId\": \"US\",\n" + 
			"\t\"userId\": \"ACME\"\n" + 
			"}";

	protected static final String BETA_STAGE = "beta";
	protected static final String PROD_STAGE = "prod";

	protected static final String URL_PREFIX = HRPSL_BETA_PREFIX;
	protected static final String PAYLOAD = HRPSL_PAYLOAD;
	/**
	 * main uses this method name for every stage.
	 */
	protected static final String METHOD_NAME = HRPSL_METHOD_NAME;

	/**
	 * Maps a stage name to its pool settings. It holds only the two literal stages, and main
	 * normalises any input to one of them, so the lookup in main is never null.
	 */
	private static Map<String,PoolDetails> stageToPoolMap = new HashMap<>();
	private static Map<String,String> stageToUrlPrefixMap;

	static{
		//beta
		stageToPoolMap.put(BETA_STAGE, new PoolDetails("us-west-2_BETAPOOLID",
				"us-west-2:00000000-0000-0000-0000-000000000000",
				"BETA_CLIENT_ID", 
				"us-west-2")
				);

		//prod
		stageToPoolMap.put(PROD_STAGE, new PoolDetails("us-east-1_PRODPOOLID",
				"us-east-1:00000000-0000-0000-0000-000000000000",
				"PROD_CLIENT_ID", 
				"us-east-1")
				);

		// This map must carry the same keys as stageToPoolMap, because main indexes both with the
		// one normalised stage.
		stageToUrlPrefixMap = ImmutableMapParameter.of(BETA_STAGE, HRPSL_BETA_PREFIX,PROD_STAGE, HRPSL_PROD_PREFIX);
	}

	/**
	 * Wall-clock milliseconds of the last refresh attempt in authenticate; zero until the first
	 * one.
	 */
	private long lastCachedTimestamp;
	/**
	 * Set together with cachedIdentityId by cacheJWTAndIdentityId and read by authenticate
	 * straight afterwards.
	 */
	private String cachedJWT;
	private String cachedIdentityId;
	/**
	 * Null until the first successful refresh; a non-null value is what lets authenticate skip the
	 * network calls.
	 */
	private AWSSessionCredentials cachedSessionCredentials;

	public static void main(String[] args) {
		Options options = createOptions();

		CommandLineParser parser = new DefaultParser();
		CommandLine commandLine = null;

		String stage = null;
		String username= null;
		String passwd= null;
		String payload= null;
		String filepath= null;

		try {
			commandLine = parser.parse(options, args);
			stage = commandLine.getOptionValue("s");
			// Any non-empty value other than prod, in any letter case, selects beta, and an empty
			// or prod value selects prod. Example: -s Prod gives prod and -s test gives beta.
			if (!StringUtils.isNullOrEmpty(stage) && !stage.equalsIgnoreCase(PROD_STAGE)){
				stage = BETA_STAGE;
			} else{
				stage = PROD_STAGE;
			}
			username = commandLine.getOptionValue("u");
			passwd = commandLine.getOptionValue("p");
			payload = commandLine.getOptionValue("m");
			filepath = commandLine.getOptionValue("f");
		} catch (ParseException e) {
			// Missing required options or unknown flags end up here: usage is printed and the
			// process exits with status 1.
			printoutUsage(options);
			System.exit(1);
		}

		byte[] allBytes = null;
		try {
			// The whole file is loaded into memory before any network call, so a bad path fails
			// with status 2 before authentication is tried.
			allBytes = Files.readAllBytes(Paths.get(filepath));
		}catch (Exception e) {
			System.out.println("Invalid file: " + filepath);
			System.exit(2);
		}

		//Process
		RetrieveUrlAndUploadDoc uploader = new RetrieveUrlAndUploadDoc();
		// Exceptions from here on are printed and main returns normally, so the exit status is 0
		// rather than 1, 2, 4 or 5.
		try {
			// A freshly created uploader has an empty cache, so this call always performs the full
			// sign-in.
			AWSSessionCredentials credentials = uploader.authenticate(stageToPoolMap.get(stage),username,passwd);

			CallHDSS api = new CallHDSS(); 

			// The -m metadata string is sent unchanged as the request body, together with the
			// credential triple obtained above.
			String response = api.post(stageToUrlPrefixMap.get(stage), METHOD_NAME, payload, 
					credentials.getAWSAccessKeyId(), credentials.getAWSSecretKey(), credentials.getSessionToken());

			//get preSigned url
			ObjectMapper mapper = new ObjectMapper();
			JsonNode responseNode = mapper.readTree(response);
			JsonNode urlNode = responseNode.get("url");
			// textValue is null for a missing or non-text url node, so both cases exit with status
			// 4.
			if (urlNode == null || StringUtils.isNullOrEmpty(urlNode.textValue())) {
				System.out.println("Failed to get preSigned URL");
				System.exit(4);
			}

			int status = uploadFileToPreSignedUrl(urlNode.textValue(), allBytes);
			// Only 200 counts as success; any other code, including 201 or 204, exits with status
			// 5.
			if (status != HttpURLConnection.HTTP_OK) {
				System.out.println("Upload failed: HTTP " + status);
				System.exit(5);
			}

		} 
		catch (NotAuthorizedException nae){
			System.out.println("Exception =" + nae.getMessage());
			nae.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Options createOptions() {
		Options options = new Options();

		// Each option takes one argument and is required, so parse throws ParseException when any
		// of them is absent.
		options.addRequiredOption("s", "stage", true, "stage: beta or prod");	
		options.addRequiredOption("u", "user", true, "user name");	
		options.addRequiredOption("p", "pass", true, "password");	
		options.addRequiredOption("m", "metadata", true, "metadata in Json");	
		options.addRequiredOption("f", "file", true, "file path");	

		return options;
	}

	private static void printoutUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( "RetrieveUrlAndUploadDoc", options );
	}

	/**
	 * Sends the bytes as the body of a single PUT and returns the HTTP status without reading the
	 * response body. getResponseCode is called after the body stream is closed, so the whole file
	 * has been handed over before the status is awaited. An IOException from connecting or writing
	 * propagates to main.
	 */
	public static int uploadFileToPreSignedUrl(String preSignedUrl, byte[] allBytes) throws IOException {
		// put file to URL
		URL url = new URL(preSignedUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		// Asks the storage service to encrypt the stored object at rest with AES-256.
		connection.setRequestProperty("x-amz-server-side-encryption", "AES256");
		connection.setRequestMethod("PUT");

		OutputStream out = connection.getOutputStream();
		out.write(allBytes);
		out.close();

		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}


	/**
	 * Returns temporary credentials and refreshes them when none are cached or the cached ones are
	 * more than an hour old. Example: credentials cached at minute 0 are returned unchanged by a
	 * call at minute 59, while a call at minute 61 runs the full sign-in again. The cache is not
	 * keyed by pool or user, so within the hour a call with other arguments still gets the earlier
	 * credentials.
	 */
	public AWSSessionCredentials authenticate(PoolDetails poolDetails, String userName, String password) {
		if (cachedSessionCredentials == null || System.currentTimeMillis()-lastCachedTimestamp > TimeUnit.HOURS.toMillis(1)) {
			// The timestamp is taken before the network calls, so it records the refresh attempt.
			// If a call below throws, cachedSessionCredentials keeps its earlier value.
			lastCachedTimestamp = System.currentTimeMillis();
	
			// This must run before the request is built, because it sets the cachedIdentityId and
			// cachedJWT used just below.
			cacheJWTAndIdentityId(poolDetails, userName, password);
	
			// Create the login map using the ID token returned by authentication.
			String idpUrl = getIdpUrl(poolDetails);
	
			GetCredentialsForIdentityRequest getCredentialsForIdentityRequest = 
					new GetCredentialsForIdentityRequest();
	
			getCredentialsForIdentityRequest.setIdentityId(cachedIdentityId);
			// Uses the same provider key and token as the getId call in cacheJWTAndIdentityId.
			getCredentialsForIdentityRequest.addLoginsEntry(idpUrl, cachedJWT);
	
			AmazonCognitoIdentity provider = createCognitoIdentity(poolDetails);
	
			// Use the getCredentialsForIdentity method to get the temporary IAM credentials.
			GetCredentialsForIdentityResult getCredentialsForIdentityResult = provider.getCredentialsForIdentity(getCredentialsForIdentityRequest);
	
			// The three parts of the result are copied into one BasicSessionCredentials, which
			// main then reads for the signed post.
			cachedSessionCredentials = new BasicSessionCredentials(
					getCredentialsForIdentityResult.getCredentials().getAccessKeyId(), 
					getCredentialsForIdentityResult.getCredentials().getSecretKey(), 
					getCredentialsForIdentityResult.getCredentials().getSessionToken());
		}
		return cachedSessionCredentials;
	}

	/*
	 * Authenticates the user via SRP and caches the resulting JsonWebToken (JWT)
	 * together with the Cognito identity id obtained for it.
	 */ 
	private void cacheJWTAndIdentityId(PoolDetails poolDetails, String userName, String password){
		AuthenticationHelper helper = new AuthenticationHelper(poolDetails.userPoolId, 
				poolDetails.clientId, 
				null,//client secret
				poolDetails.region);

		// The returned token is the value paired with idpUrl in both identity-pool calls.
		String jwt = helper.PerformSRPAuthentication(userName, password);    

		AmazonCognitoIdentity provider = createCognitoIdentity(poolDetails);

		// Create the login map using the ID token returned by authentication.
		String idpUrl = getIdpUrl(poolDetails);

		GetIdRequest getIdRequest = new GetIdRequest();
		getIdRequest.setIdentityPoolId(poolDetails.identityPoolId);
		getIdRequest.addLoginsEntry(idpUrl, jwt);

		// Use the getId method to get an identity id.
		GetIdResult getIdResult = provider.getId(getIdRequest);

		// Both fields are assigned only after getId returns, so a failure leaves the previous
		// token and id in place.
		cachedJWT = jwt;
		cachedIdentityId = getIdResult.getIdentityId();
	}

	/**
	 * Builds the provider name used as the key in the logins maps. Example: region us-west-2 and
	 * pool us-west-2_BETAPOOLID give cognito-idp.us-west-2.amazonaws.com/us-west-2_BETAPOOLID.
	 */
	private String getIdpUrl(PoolDetails poolDetails) {
		return String.format("cognito-idp.%s.amazonaws.com/%s", 
				poolDetails.region,
				poolDetails.userPoolId);
	}

	/**
	 * Creates a new client on each call, so twice per refresh. Anonymous credentials are supplied
	 * because getId and getCredentialsForIdentity are authorised by the logins token rather than
	 * by a signed caller.
	 */
	private AmazonCognitoIdentity createCognitoIdentity(PoolDetails poolDetails) {
		// Create an instance of AmazonCognitoIdentity, which acts
		// as your client connection to the Cognito Federated Identities API

		AmazonCognitoIdentityClientBuilder builder = AmazonCognitoIdentityClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
		return AuthenticationHelper.withRegionOrEndpoint(builder, poolDetails.region).build();
	}

	/**
	 * Holds one stage's Cognito settings; the enclosing class reads its private fields directly.
	 */
	static class PoolDetails{
		private String userPoolId;
		private String clientId;
		private String identityPoolId;
		private String region;

		/**
		 * The second parameter is the identity pool id and the third the client id, which differs
		 * from the field order. The static block passes its values in this parameter order.
		 */
		public PoolDetails(String userPoolId, String idPoolId, String clientId, String region) {
			this.userPoolId = userPoolId;
			this.identityPoolId = idPoolId;
			this.clientId = clientId;
			this.region = region;
		}
	}
}
