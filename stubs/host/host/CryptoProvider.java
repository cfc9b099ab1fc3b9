// Stand-in for Android's "Crypto" security provider (gone after Android 7, absent from Robolectric):
// a SHA1PRNG whose output is fully set by setSeed, handing on to the JDK's SHA1PRNG.
package host;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {
	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG stand-in for the Robolectric host");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	public static final class Sha1Prng extends SecureRandomSpi {
		private final SecureRandom delegate;

		public Sha1Prng() throws GeneralSecurityException {
			delegate = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			delegate.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			delegate.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return delegate.generateSeed(numBytes);
		}
	}
}
