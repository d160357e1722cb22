/*
 * Runs main, authenticate, CallHDSS.post and uploadFileToPreSignedUrl against an AwsStandIn server
 * started once for the class. Both endpoint properties point at that server, so Cognito and API
 * calls reach it, and uploads land in a temp folder where the tests compare bytes.
 */
import static org.junit.Assert.*;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.*;

public class RetrieveUrlAndUploadDocTest {

	private static final String PASSWORD = "Tester-Passw0rd";
	private static final RetrieveUrlAndUploadDoc.PoolDetails BETA = new RetrieveUrlAndUploadDoc.PoolDetails(
			"us-west-2_BETAPOOLID", "us-west-2:00000000-0000-0000-0000-000000000000", "BETA_CLIENT_ID", "us-west-2");

	private static AwsStandIn standIn;
	private static Path uploads;
	private static Path file;
	private static String endpoint;

	@BeforeClass
	public static void startStandIn() throws Exception {
		uploads = Files.createTempDirectory("uploads");
		file = Files.write(Files.createTempFile("doc", ".pdf"), new byte[] {1, 2});
		// Port 0 lets the system pick a free port, read back through port().
		standIn = new AwsStandIn(0, uploads);
		endpoint = "http://127.0.0.1:" + standIn.port();
		// Set before any client is built, since AuthenticationHelper and CallHDSS read these
		// properties on each call.
		System.setProperty("cognito.endpoint", endpoint);
		System.setProperty("api.endpoint", endpoint);
	}

	@Test
	public void mainUploadsTheFileAtTheChosenStage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout because the server prints its upload log in this same JVM.
		System.setOut(new PrintStream(printed, true));
		try {
			for (String stage : Arrays.asList("Beta", "Prod")) {
				RetrieveUrlAndUploadDoc.main(new String[] {"-s", stage, "-u", "tester", "-p", PASSWORD,
						"-m", "{\"filename\": \"" + stage + ".pdf\"}", "-f", file.toString()});
				// Naming each file after its stage keeps the Prod run from overwriting the Beta
				// upload.
				assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(uploads.resolve(stage + ".pdf")));
			}
		} finally {
			System.setOut(out);
		}
		// the stand-in prints the stage of the API path that gave the upload URL
		assertTrue(printed.toString().contains("uploaded Beta Beta.pdf"));
		assertTrue(printed.toString().contains("uploaded Prod Prod.pdf"));
	}

	@Test
	public void mainEndsAsItSaysOnEachFailure() throws Exception {
		// Expected exits: 1 without -m and -f, 2 for a missing file, 4 because the API rejects a
		// body without filename, and 5 because no/ has no folder under uploads.
		assertChild(1, "usage: RetrieveUrlAndUploadDoc", PASSWORD);
		assertChild(2, "Invalid file: /no/such/file", PASSWORD, "-m", "{\"filename\": \"a.pdf\"}", "-f", "/no/such/file");
		assertChild(4, "Failed to get preSigned URL", PASSWORD, "-m", "{}", "-f", file.toString());
		// no folder to store it in
		assertChild(5, "Upload failed: HTTP 400", PASSWORD, "-m", "{\"filename\": \"no/dir.pdf\"}", "-f", file.toString());
		// A wrong password still ends with status 0, after printing the exception.
		assertChild(0, "Exception =", "wrong", "-m", "{\"filename\": \"a.pdf\"}", "-f", file.toString());
	}

	// main -s beta -u tester -p <args> in a child java, since it calls System.exit
	private static void assertChild(int status, String expected, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dcognito.endpoint=" + endpoint, "-Dapi.endpoint=" + endpoint,
				"RetrieveUrlAndUploadDoc", "-s", "beta", "-u", "tester", "-p"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read collect all output, and reading it fully before
		// waitFor keeps the child from blocking on a full pipe.
		Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(child.getInputStream());
		// The output is the failure message, so a wrong status shows what the child printed.
		assertEquals(output, status, child.waitFor());
		assertTrue(output, output.contains(expected));
	}

	@Test
	public void authenticateReturnsIssuedCredentialsAndCachesThem() {
		RetrieveUrlAndUploadDoc doc = new RetrieveUrlAndUploadDoc();
		AWSSessionCredentials credentials = doc.authenticate(BETA, "tester", PASSWORD);
		// The session token must match what the server recorded for that access key.
		assertEquals(credentials.getSessionToken(), standIn.credentials.get(credentials.getAWSAccessKeyId())[1]);
		// a second sign-in would throw on the wrong password
		assertSame(credentials, doc.authenticate(BETA, "tester", "wrong"));
	}

	@Test
	public void uploadReturnsTheStatusOfThePut() throws Exception {
		AWSSessionCredentials credentials = new RetrieveUrlAndUploadDoc().authenticate(BETA, "tester", PASSWORD);
		String response = new CallHDSS().post(RetrieveUrlAndUploadDoc.HRPSL_BETA_PREFIX, RetrieveUrlAndUploadDoc.METHOD_NAME,
				"{\"filename\": \"a.pdf\"}", credentials.getAWSAccessKeyId(), credentials.getAWSSecretKey(), credentials.getSessionToken());
		String url = new ObjectMapper().readTree(response).get("url").textValue();
		// The server accepts only a path and query it issued, so 200 means the URL from post
		// worked and the bytes were written.
		assertEquals(200, RetrieveUrlAndUploadDoc.uploadFileToPreSignedUrl(url, new byte[] {1}));
	}
}
