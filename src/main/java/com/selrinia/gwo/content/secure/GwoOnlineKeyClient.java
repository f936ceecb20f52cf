/*
 * Fetches, creates and signs content keys through a remote key service over HTTP. Each key call
 * makes a fresh ephemeral key pair and a 32-byte random nonce, then posts an encoded request
 * through post. The returned envelope goes to verifyAndUnwrap, which checks it against the
 * request, an expiry window and the configured signer before unwrapping the key with the ephemeral
 * private key. Connection failures and HTTP 429 or 5xx replies surface as TransientFailure, and
 * other rejections surface as plain IOException. Instances hold only final fields, and one
 * HttpClient serves every call.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

public final class GwoOnlineKeyClient {
    /** Retryable network/server-availability failures, never local corruption/security rejections. */
    public static final class TransientFailure extends IOException {
        public TransientFailure(String message, Throwable cause) { super(message, cause); }
    }

    /** Canonical service identity for release clients. */
    public static final URI PRODUCTION_API = URI.create("https://keys.content-service.example");
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Caps response bodies at 16 KiB. A larger body fails as a plain IOException, not as
     * TransientFailure.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    private final URI api;
    private final PublicKey trustedSigner;
    private final HttpClient http;

    public GwoOnlineKeyClient(URI api, PublicKey trustedSigner) {
        this(api, trustedSigner, false);
    }

    /** Plain HTTP is accepted only when allowInsecureHttp is set. */
    public GwoOnlineKeyClient(URI api, PublicKey trustedSigner, boolean allowInsecureHttp) {
        // The null check runs before the scheme check, so a null URI fails here and not with a
        // NullPointerException. A relative URI has a null scheme and is rejected unless insecure
        // HTTP is allowed.
        if (api == null || trustedSigner == null) throw new IllegalArgumentException("API and signer are required");
        if (!"https".equalsIgnoreCase(api.getScheme()) && !allowInsecureHttp) {
            throw new IllegalArgumentException("GWO key API must use HTTPS");
        }
        // Strips any run of trailing slashes, so a base ending in two slashes loses both. Every
        // path later passed to resolve starts with a slash, so it replaces whatever path the base
        // holds.
        this.api = URI.create(api.toString().replaceAll("/+$", ""));
        this.trustedSigner = trustedSigner;
        // Redirects are never followed. A 3xx reply therefore reaches the status checks and fails,
        // and in post it fails as a plain IOException because 3xx is below 429.
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** Key id and raw content key returned by the server. */
    public record KeyMaterial(String keyId, byte[] contentKey) {}

    /**
     * Checks that the server supports the selective-encryption ZIP protocol v1.
     */
    public void requireSelectiveZipSupport() throws IOException {
        HttpRequest request = HttpRequest.newBuilder(api.resolve("/v1/capabilities"))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();
        final java.net.http.HttpResponse<String> response;
        try {
            response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so that callers higher up still see the interruption,
            // which is reported as a plain IOException.
            Thread.currentThread().interrupt();
            throw new IOException("GWO key API capability check was interrupted", exception);
        }
        // Only this call bypasses post, so an IOException from send propagates unwrapped and never
        // becomes TransientFailure. The body must equal the protocol token exactly once
        // surrounding whitespace is trimmed.
        if (response.statusCode() != 200
                || !"selective-zip-v1".equals(response.body().trim())) {
            throw new IOException("GWO key server does not support selective-encryption ZIP packs");
        }
    }

    /**
     * Resolves the key for a whole pack. The envelope must echo the same pack id, key id and nonce
     * that were sent.
     */
    public byte[] resolve(String packId, String keyId) throws IOException, GeneralSecurityException {
        KeyPair client = GwoKeyEnvelopeCrypto.ephemeralKeyPair();
        byte[] requestNonce = GwoPackCrypto.randomBytes(32);
        GwoKeyApiProtocol.KeyRequest body = new GwoKeyApiProtocol.KeyRequest(
                packId, keyId, requestNonce, client.getPublic().getEncoded());
        byte[] response = post("/v1/content/session",
                GwoKeyApiProtocol.encodeKeyRequest(body), null);
        return verifyAndUnwrap(GwoKeyApiProtocol.decodeKeyEnvelope(response),
                packId, keyId, requestNonce, client);
    }

    /**
     * Online key resolution for one selectively encrypted asset. The returned AES key is only
     * held in memory.
     */
    public byte[] resolveAsset(String packId, String keyId, String assetPath)
            throws IOException, GeneralSecurityException {
        // The envelope for an asset is matched against this derived id rather than against the
        // keyId that was sent.
        String responseKeyId = SelectiveZipFormat.responseKeyId(keyId, assetPath);
        KeyPair client = GwoKeyEnvelopeCrypto.ephemeralKeyPair();
        byte[] requestNonce = GwoPackCrypto.randomBytes(32);
        GwoKeyApiProtocol.AssetKeyRequest body = new GwoKeyApiProtocol.AssetKeyRequest(
                packId, keyId, assetPath, requestNonce, client.getPublic().getEncoded());
        byte[] response = post("/v1/content/asset-key",
                GwoKeyApiProtocol.encodeAssetKeyRequest(body), null);
        return verifyAndUnwrap(GwoKeyApiProtocol.decodeKeyEnvelope(response),
                packId, responseKeyId, requestNonce, client);
    }

    /** Creates a new content key for a pack, authorized by a publisher token. */
    public KeyMaterial create(String publisherToken, String packId)
            throws IOException, GeneralSecurityException {
        // Rejects the token before any key generation or network traffic takes place.
        requireToken(publisherToken);
        KeyPair client = GwoKeyEnvelopeCrypto.ephemeralKeyPair();
        byte[] requestNonce = GwoPackCrypto.randomBytes(32);
        GwoKeyApiProtocol.CreateKeyRequest body = new GwoKeyApiProtocol.CreateKeyRequest(
                packId, requestNonce, client.getPublic().getEncoded());
        byte[] response = post("/v1/publisher/keys",
                GwoKeyApiProtocol.encodeCreateKeyRequest(body), publisherToken);
        GwoKeyApiProtocol.KeyEnvelope envelope = GwoKeyApiProtocol.decodeKeyEnvelope(response);
        // The server assigns the key id, so the id is checked against the envelope's own value.
        // The pack id and the nonce still bind the reply to this request.
        byte[] key = verifyAndUnwrap(envelope, packId, envelope.keyId(), requestNonce, client);
        return new KeyMaterial(envelope.keyId(), key);
    }

    /** The publisher signing key remains on the backend and never touches this client. */
    public GwoKeyApiProtocol.SignResponse sign(String publisherToken, String packId,
            String keyId, byte[] signatureData) throws IOException, GeneralSecurityException {
        requireToken(publisherToken);
        GwoKeyApiProtocol.SignRequest request =
                new GwoKeyApiProtocol.SignRequest(packId, keyId, signatureData);
        return GwoKeyApiProtocol.decodeSignResponse(post("/v1/publisher/sign",
                GwoKeyApiProtocol.encodeSignRequest(request), publisherToken));
    }

    private byte[] verifyAndUnwrap(GwoKeyApiProtocol.KeyEnvelope envelope,
            String expectedPack, String expectedKey, byte[] expectedNonce, KeyPair clientKeys)
            throws IOException, GeneralSecurityException {
        // Binds the reply to this request. A replayed or swapped envelope carries a different
        // nonce, pack or key id and is rejected before any cryptographic work.
        if (!expectedPack.equals(envelope.packId())
                || !expectedKey.equals(envelope.keyId())
                || !Arrays.equals(expectedNonce, envelope.requestNonce())) {
            throw new IOException("GWO key API response does not match the request");
        }
        long now = Instant.now().getEpochSecond();
        // Accepts expiries from now to now plus 300 seconds, checked against the local clock. For
        // example, at now = 1000, the value 1300 passes, while 999 and 1301 both fail.
        if (envelope.expiresAtEpochSeconds() < now
                || envelope.expiresAtEpochSeconds() > now + 300) {
            throw new IOException("GWO key API response has an invalid expiry");
        }
        // The signature covers the envelope without its signature field and is checked before
        // unwrapping. The private key is therefore used only on content the signer vouched for.
        if (!GwoPackCrypto.verify(trustedSigner,
                GwoKeyApiProtocol.unsignedEnvelopeBytes(envelope), envelope.signature())) {
            throw new IOException("GWO key API response signature is invalid");
        }
        byte[] key = GwoKeyEnvelopeCrypto.unwrap(envelope, clientKeys.getPrivate());
        if (key.length != 32) {
            // Zeroes a key of the wrong length before throwing, so the rejected material does not
            // remain in memory.
            GwoPackCrypto.erase(key);
            throw new IOException("GWO key API returned an invalid content key");
        }
        return key;
    }

    private byte[] post(String path, byte[] body, String token) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(api.resolve(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/vnd.gwo.key-v1")
                .header("Accept", "application/vnd.gwo.key-v1")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // The header is added only when a token is given. requireToken has already refused CR or
        // LF, which would otherwise break the header line.
        if (token != null) builder.header("Authorization", "Bearer " + token);
        final java.net.http.HttpResponse<byte[]> response;
        try {
            response = http.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("GWO key API request was interrupted", exception);
        } catch (IOException exception) {
            // Every IOException from send becomes TransientFailure, including timeouts, because
            // HttpTimeoutException is an IOException.
            throw new TransientFailure("Cannot connect to GWO content server " + api, exception);
        }
        // The size is checked after the whole body is buffered and before the status is examined.
        // An oversized error page therefore also fails as a non-transient IOException.
        if (response.body().length > MAX_RESPONSE_BYTES) {
            throw new IOException("GWO key API response is too large");
        }
        if (response.statusCode() != 200) {
            String detail = new String(response.body(), StandardCharsets.UTF_8).trim();
            String message = "GWO key API rejected the request (HTTP " + response.statusCode()
                    + ")" + (detail.isBlank() ? "" : ": " + detail);
            // Only 429 and 5xx are treated as retryable. For example, 503 gives TransientFailure,
            // while 401 or 404 gives a plain IOException carrying the server's trimmed text.
            if (response.statusCode() == 429 || response.statusCode() >= 500) {
                throw new TransientFailure(message, null);
            }
            throw new IOException(message);
        }
        return response.body();
    }

    private static void requireToken(String token) {
        // A blank token, or a token with a line break in it, is rejected because it would be sent
        // in the Authorization header.
        if (token == null || token.isBlank() || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Publisher token is required");
        }
    }
}
