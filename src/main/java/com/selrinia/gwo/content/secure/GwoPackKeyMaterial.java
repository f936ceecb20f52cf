/*
 * Locates, creates and loads an Ed25519 signing key pair stored as two Base64 text files, a PKCS#8
 * private key and an X.509 public key, both named after DEFAULT_SIGNER_ID. initialize must have
 * run, or the files must already exist, before loadSigningPrivate and loadSigningPublic can
 * succeed. decodeSigningPublic parses public-key bytes taken from any source.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class GwoPackKeyMaterial {
  public static final String DEFAULT_SIGNER_ID = "official-signing-v1";
  public static final String SIGNING_PRIVATE_FILE = DEFAULT_SIGNER_ID + ".pk8";
  public static final String SIGNING_PUBLIC_FILE = DEFAULT_SIGNER_ID + ".x509";

  private GwoPackKeyMaterial() {}

  public static Path defaultDirectory() {
    // An unset or blank environment variable falls back to ".gwo-security" in the user's home
    // directory.
    String configured = System.getenv("GWO_SECURITY_DIR");
    if (configured != null && !configured.isBlank()) {
      return Path.of(configured);
    }
    return Path.of(System.getProperty("user.home"), ".gwo-security");
  }

  public static void initialize(Path directory) throws IOException, GeneralSecurityException {
    Files.createDirectories(directory);
    Path privatePath = directory.resolve(SIGNING_PRIVATE_FILE);
    Path publicPath = directory.resolve(SIGNING_PUBLIC_FILE);
    // Exactly one file being present is an error, so a surviving half is never paired with a newly
    // generated key.
    if (Files.exists(privatePath) != Files.exists(publicPath)) {
      throw new IOException("Incomplete Ed25519 key pair in " + directory
          + "; restore the missing file from backup");
    }
    // After the check above, this runs only when both files are absent, so an existing pair is
    // never overwritten.
    if (Files.notExists(privatePath) || Files.notExists(publicPath)) {
      KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
      writeBase64(privatePath, pair.getPrivate().getEncoded());
      writeBase64(publicPath, pair.getPublic().getEncoded());
    }
  }

  public static PrivateKey loadSigningPrivate(Path directory)
      throws IOException, GeneralSecurityException {
    byte[] bytes = readBase64(directory.resolve(SIGNING_PRIVATE_FILE));
    return KeyFactory.getInstance("Ed25519")
        .generatePrivate(new PKCS8EncodedKeySpec(bytes));
  }

  public static PublicKey loadSigningPublic(Path directory)
      throws IOException, GeneralSecurityException {
    return decodeSigningPublic(readBase64(directory.resolve(SIGNING_PUBLIC_FILE)));
  }

  public static PublicKey decodeSigningPublic(byte[] encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519")
        .generatePublic(new X509EncodedKeySpec(encoded));
  }

  private static void writeBase64(Path path, byte[] bytes) throws IOException {
    // Writes with default options, which create or truncate the file; readBase64 trims away the
    // trailing line separator.
    Files.writeString(
        path,
        Base64.getEncoder().encodeToString(bytes) + System.lineSeparator(),
        StandardCharsets.US_ASCII);
  }

  /**
   * A missing file and malformed Base64 both become an IOException that names the path.
   */
  private static byte[] readBase64(Path path) throws IOException {
    if (Files.notExists(path)) {
      throw new IOException("Missing security material: " + path);
    }
    try {
      return Base64.getDecoder().decode(
          Files.readString(path, StandardCharsets.US_ASCII).trim());
    } catch (IllegalArgumentException exception) {
      throw new IOException("Invalid Base64 security material: " + path, exception);
    }
  }
}
