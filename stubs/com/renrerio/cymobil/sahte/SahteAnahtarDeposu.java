/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" provider), which Robolectric
 * lacks. Kasa keeps the token's AES key there (KeyStore load(null), containsAlias, getEntry; a
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec). This provider keeps the keys in
 * memory: the generator makes a real random AES key, a SecretKeySpec that the default provider's
 * AES/GCM/NoPadding accepts, and stores it under the spec's alias.
 */
package com.renrerio.cymobil.sahte;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Anahtarları bellekte tutan "AndroidKeyStore" sağlayıcısı. */
public final class SahteAnahtarDeposu extends Provider {

    /** alias → key, shared by every instance the provider hands out. */
    private static final Map<String, SecretKey> ANAHTARLAR = new ConcurrentHashMap<>();

    public SahteAnahtarDeposu() {
        super("AndroidKeyStore", "1.0", "Bellekte AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Depo.class.getName());
        put("KeyGenerator.AES", Uretici.class.getName());
    }

    /** Registers the provider once; later calls do nothing. */
    public static synchronized void kaydet() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new SahteAnahtarDeposu());
    }

    /** The key store; only secret keys, no certificates. */
    public static final class Depo extends KeyStoreSpi {
        @Override public void engineLoad(InputStream giris, char[] parola) { }
        @Override public boolean engineContainsAlias(String ad) { return ANAHTARLAR.containsKey(ad); }
        @Override public boolean engineIsKeyEntry(String ad) { return ANAHTARLAR.containsKey(ad); }
        @Override public Key engineGetKey(String ad, char[] parola) { return ANAHTARLAR.get(ad); }
        @Override public KeyStore.Entry engineGetEntry(String ad, KeyStore.ProtectionParameter p) {
            SecretKey k = ANAHTARLAR.get(ad);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public void engineDeleteEntry(String ad) { ANAHTARLAR.remove(ad); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ANAHTARLAR.keySet()); }
        @Override public int engineSize() { return ANAHTARLAR.size(); }
        @Override public boolean engineIsCertificateEntry(String ad) { return false; }
        @Override public Date engineGetCreationDate(String ad) { return null; }
        @Override public Certificate engineGetCertificate(String ad) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String ad) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineSetKeyEntry(String ad, Key k, char[] p, Certificate[] z) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String ad, byte[] k, Certificate[] z) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String ad, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream cikis, char[] parola) { throw new UnsupportedOperationException(); }
    }

    /** AES key generator initialised with android.security.keystore.KeyGenParameterSpec. */
    public static final class Uretici extends KeyGeneratorSpi {
        private String ad;
        private int boyut = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            // By reflection: under Robolectric the spec's class may come from another sandbox
            // class loader than the one that registered this provider.
            try {
                ad = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int b = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (b > 0) boyut = b;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec bekleniyordu", e);
            }
        }

        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int b, SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bayt = new byte[boyut / 8];
            new SecureRandom().nextBytes(bayt);
            SecretKey k = new SecretKeySpec(bayt, "AES");
            ANAHTARLAR.put(ad, k);
            return k;
        }
    }
}
