/*
 * Stands in, for tests, for the device's "AndroidKeyStore", which Robolectric lacks: its AES
 * KeyGenerator makes a key under the alias of the KeyGenParameterSpec it is given, and its
 * KeyStore hands that key back; keys live in memory.
 */
package fr.meltator.tv;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

/**
 * Registers, under the provider name "AndroidKeyStore", one KeyStore type and one AES KeyGenerator
 * that share the static KEYS map. A key generated under an alias can then be read back by that
 * alias through KeyStore.getInstance("AndroidKeyStore").
 */
public final class DeviceKeyStore extends Provider {
    /**
     * Maps alias to key and is static, so every Generator and Store instance sees the same keys.
     * install does not clear it, so a key made before a later install stays readable.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    DeviceKeyStore() {
        super("AndroidKeyStore", "1", "test stand-in for the device key store");
        // The JCA creates the class named here when getInstance is called, which is why Generator
        // and Store are public static classes with the default public constructor.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
    }

    static void install() {
        // Security.addProvider adds nothing and returns -1 when a provider of the same name is
        // already installed, so the earlier instance is removed first to let each install take
        // effect.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        String alias;
        /**
         * Only a KeyGenParameterSpec is accepted: any other spec fails the cast. The alias is kept
         * until the next init, so a second generateKey replaces the key under the same alias.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        /**
         * Inits without a spec are refused, because they give no alias to store the key under.
         */
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends java.security.KeyStoreSpi {
        /**
         * The password is ignored. An unknown alias gives null, which KeyStore.getKey passes on as
         * "no such entry".
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Callers must still call KeyStore.load, which marks the store initialised, but nothing is
         * read or written because keys exist only in KEYS.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Only secret keys are held, so there are no certificates, chains or creation dates to
         * return.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Keys enter only through Generator, and setting entries directly is refused.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    }
}
