/*
 * Builds the target URI from a prefix and method name, signs a JSON POST with AWS Signature
 * Version 4 for the execute-api service using session credentials, and sends it with Apache
 * HttpClient carrying over the signed headers. The response body comes back as a string whatever
 * the HTTP status, so callers see error bodies too.
 */
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Makes a SigV4-signed POST to the API and returns the response body, or the error body.
 */
public class CallHDSS {

	public String post(String urlPrefix, String methodName, String payload,
			String accessKeyId, String secretKey, String sessionToken) throws IOException {
		URI uri = URI.create(urlPrefix + methodName);
		// api.endpoint replaces scheme, host and port and keeps the stage path
		String endpoint = System.getProperty("api.endpoint");
		if (endpoint != null) {
			uri = URI.create(endpoint + uri.getRawPath());
		}
		byte[] body = payload.getBytes(StandardCharsets.UTF_8);

		DefaultRequest<Void> request = new DefaultRequest<>("execute-api");
		request.setHttpMethod(HttpMethodName.POST);
		// The signer takes only scheme and authority here, with the path set separately, so the
		// signature covers the same raw path that HttpPost later sends.
		request.setEndpoint(URI.create(uri.getScheme() + "://" + uri.getRawAuthority()));
		request.setResourcePath(uri.getRawPath());
		request.addHeader("Content-Type", "application/json");
		request.setContent(new ByteArrayInputStream(body));
		AWS4Signer signer = new AWS4Signer();
		signer.setServiceName("execute-api");
		signer.sign(request, new BasicSessionCredentials(accessKeyId, secretKey, sessionToken));

		HttpPost post = new HttpPost(uri);
		// Copies every header the signer set, including the signature and session token, onto the
		// real request.
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			post.setHeader(header.getKey(), header.getValue());
		}
		// The entity must be these same bytes, or the payload hash inside the signature would no
		// longer match.
		post.setEntity(new ByteArrayEntity(body));
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			return EntityUtils.toString(client.execute(post).getEntity());
		}
	}
}
