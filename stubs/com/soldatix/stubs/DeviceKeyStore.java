// Stand-in for the device's AndroidKeyStore (README, "Stand-ins").
package com.soldatix.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * that keeps key pairs in memory. KeyPairGenerator "EC" with a KeyGenParameterSpec makes a real
 * P-256 pair (the JDK's) under the spec's alias; the KeyStore serves it. Signing is the JDK's.
 */
public final class DeviceKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, KeyPair> keys = new HashMap<>();

  private DeviceKeyStore() {
    super(NAME, "1.0", "In-memory stand-in for the device keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Installs the provider with no keys, as on a new device. */
  public static void install() {
    Security.removeProvider(NAME);
    keys.clear();
    Security.addProvider(new DeviceKeyStore());
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        // The pair is a plain JDK key: purposes and any user-authentication requirement in the
        // spec are not enforced, unlike AndroidKeyStore, which refuses to use such a key before
        // the user authenticates.
        keys.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      // Throws here, while AndroidKeyStore returns a chain holding the key's self-signed
      // certificate.
      throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Throws here, while AndroidKeyStore returns the entry's creation date.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /** Carries the pair's public key, which is all the app reads of the certificate. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }

    @Override
    public byte[] getEncoded() {
      // Throws here, while the certificates AndroidKeyStore returns are real X.509 certificates
      // with an encoding.
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String provider) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Certificate of " + key;
    }
  }
}
