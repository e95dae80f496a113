package com.dalsatro.n6platform.datadictionary.marketplace;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implements Marketplace functions.
 */
public class Marketplace {

  private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
  private static final String SOURCE = "n6";

  public static String generateMetadataUri(String baseUrl, String version, String namespace, String entity,
      String field) {
    // Only the namespace is lowercased, so namespace case does not change the URI but entity and
    // field case does.
    return String.format("%s/%s/%s", baseUrl, Marketplace.mintContext(version),
        Marketplace.mintUri(Marketplace.SOURCE, namespace.toLowerCase(), entity, field));
  }

  /**
   * Generate a context, which is used to generate URI's
   *
   * @param version
   *          Version
   * @return context string
   */
  public static String mintContext(String version) {
    // A null or empty version hashes the same as "v1".
    if (version == null || version.isEmpty()) {
      version = "v1";
    }
    return Marketplace.generateHash(version, "", "", "", 16);
  }

  /**
   * Generate URI from provider, namespace, contract, and tag
   *
   * @param source
   *          Provider
   * @param namespace
   *          Namespace
   * @param type
   *          Contract
   * @param field
   *          Tag
   * @return unique URI in hash string format
   */
  public static String mintUri(String source, String namespace, String type, String field) {
    return Marketplace.generateHash(source, namespace, type, field, 64);
  }

  /**
   * Generate hash with a specific length
   *
   * @param source
   *          Provider
   * @param namespace
   *          Namespace
   * @param type
   *          Contract
   * @param field
   *          Tag
   * @param targetIntegerBits
   *          number of target integer bits in the hash
   * @return unique URI in hash string format
   */
  public static String generateHash(String source, String namespace, String type, String field,
      int targetIntegerBits) {

    // Parts are joined without a separator, so "ab"+"c" and "a"+"bc" give the same hash.
    String hashValue = Marketplace.sha256(source + namespace + type + field);
    BigInteger hashIntValue = new BigInteger(hashValue, 16);
    BigInteger modulus = BigInteger.ONE.shiftLeft(targetIntegerBits);
    // Keeps the low bits: 16 bits gives at most 3 characters, 64 bits at most 11.
    hashIntValue = hashIntValue.mod(modulus);

    StringBuilder encoded = new StringBuilder();
    // A zero value gives an empty string, and there is no padding to a fixed length.
    while (hashIntValue.compareTo(BigInteger.ZERO) > 0) {
      BigInteger[] divRem = hashIntValue.divideAndRemainder(BigInteger.valueOf(ALPHABET.length()));
      encoded.insert(0, ALPHABET.charAt(divRem[1].intValue()));
      hashIntValue = divRem[0];
    }

    return encoded.toString();
  }


  /**
   * Generate SHA-256 digest as a string of hexadecimal digits
   *
   * @param str
   *          input string
   * @return string with hexadecimal digits
   */
  private static String sha256(String str) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Uses the platform default charset, so non-ASCII input may hash differently between
      // platforms.
      byte[] hash = digest.digest(str.getBytes());
      StringBuilder hexString = new StringBuilder();
      for (byte element : hash) {
        String hex = Integer.toHexString(0xff & element);
        // Pads each byte to two digits so the result is always 64 hex characters.
        if (hex.length() == 1) {
          hexString.append('0');
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }
}
