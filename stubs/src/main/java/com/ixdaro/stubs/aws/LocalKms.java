/*
 * Stand-in for AWS KMS, which cannot be reached here: a server on 127.0.0.1 answering the two calls the
 * S3 encryption client makes (GenerateDataKey, Decrypt), with an AES master key derived from each key id.
 */
package com.ixdaro.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A KMS server on loopback: data keys are encrypted with AES-GCM under the master key of their key id. */
public final class LocalKms {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;

	private LocalKms(final HttpServer server) {
		this.server = server;
	}

	/** @return a server started on a free port of 127.0.0.1 */
	public static LocalKms start() throws IOException {
		final LocalKms kms = new LocalKms(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		kms.server.createContext("/", kms::handle);
		kms.server.start();
		return kms;
	}

	/** @return the endpoint to give the clients, such as in the system property {@code aws.endpointUrlKms} */
	public URI endpoint() {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final String operation = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		final JsonNode request = JSON.readTree(exchange.getRequestBody());
		final ObjectNode response = JSON.createObjectNode();
		int status = 200;
		try {
			if ("TrentService.GenerateDataKey".equals(operation)) {
				final String keyId = request.get("KeyId").asText();
				final byte[] dataKey = new byte[request.has("NumberOfBytes") ? request.get("NumberOfBytes").asInt() : 32];
				RANDOM.nextBytes(dataKey);
				response.put("KeyId", keyId)
						.put("Plaintext", dataKey)
						.put("CiphertextBlob", encrypt(keyId, dataKey, request.get("EncryptionContext")));
			} else if ("TrentService.Decrypt".equals(operation)) {
				final ByteBuffer blob = ByteBuffer.wrap(request.get("CiphertextBlob").binaryValue());
				final byte[] keyId = new byte[blob.getShort()];
				blob.get(keyId);
				final byte[] iv = new byte[12];
				blob.get(iv);
				final byte[] encrypted = new byte[blob.remaining()];
				blob.get(encrypted);
				final String id = new String(keyId, StandardCharsets.UTF_8);
				if (request.hasNonNull("KeyId") && !id.equals(request.get("KeyId").asText())) {
					// As AWS KMS does, a data key is only decrypted under the key that encrypted it
					status = 400;
					response.put("__type", "IncorrectKeyException").put("message", "The key ID in the request does not identify the key used to encrypt the ciphertext");
				} else {
					response.put("KeyId", id)
							.put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT")
							.put("Plaintext", cipher(Cipher.DECRYPT_MODE, id, iv, request.get("EncryptionContext")).doFinal(encrypted));
				}
			} else {
				status = 400;
				response.put("__type", "UnsupportedOperationException").put("message", "Unsupported operation " + operation);
			}
		} catch (final GeneralSecurityException | RuntimeException e) {
			status = 400;
			response.put("__type", "InvalidCiphertextException").put("message", String.valueOf(e.getMessage()));
		}
		final byte[] body = JSON.writeValueAsBytes(response);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** @return the key id, the IV and the data key encrypted under the master key, bound to the encryption context */
	private byte[] encrypt(final String keyId, final byte[] dataKey, final JsonNode context) throws GeneralSecurityException {
		final byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, keyId, iv, context).doFinal(dataKey);
		final byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(2 + id.length + iv.length + encrypted.length)
				.putShort((short) id.length).put(id).put(iv).put(encrypted).array();
	}

	private Cipher cipher(final int mode, final String keyId, final byte[] iv, final JsonNode context) throws GeneralSecurityException {
		// The master key of a key id is derived from it, so that the keys outlive the server
		final SecretKey masterKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyId.getBytes(StandardCharsets.UTF_8)), "AES");
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, masterKey, new GCMParameterSpec(128, iv));
		final Map<String, String> sortedContext = new TreeMap<>();
		if (context != null) {
			context.fields().forEachRemaining(field -> sortedContext.put(field.getKey(), field.getValue().asText()));
		}
		cipher.updateAAD(sortedContext.toString().getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
