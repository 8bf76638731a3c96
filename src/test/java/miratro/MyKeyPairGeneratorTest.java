/*
 * Checks that MyKeyPairGenerator writes a matching 1024-bit RSA pair as encoded key bytes, that a
 * second run renames the existing pair before writing a new one, and that a folder path without a
 * trailing separator is refused.
 */
package miratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class MyKeyPairGeneratorTest {

	@Test
	public void writesA1024BitRsaPairToANewFolderAndRenamesTheOldPair() throws Exception {
		// The nanoTime suffix gives a new folder on each run, so the first generation finds no old
		// pair to rename.
		String keyPath = new File("target/keypair-test/" + System.nanoTime()).getAbsolutePath() + "/";
		assertTrue(new MyKeyPairGenerator(keyPath).doKeypairGeneration());

		byte[] publicBytes = Files.readAllBytes(Paths.get(keyPath + "mypubkey.txt"));
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		// The .txt files hold raw X.509 and PKCS#8 encodings, which the key factory parses
		// directly.
		RSAPublicKey publicKey = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(publicBytes));
		RSAPrivateKey privateKey = (RSAPrivateKey) rsa.generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(keyPath + "myprivkey.txt"))));
		assertEquals(1024, publicKey.getModulus().bitLength());
		assertEquals(publicKey.getModulus(), privateKey.getModulus());

		assertTrue(new MyKeyPairGenerator(keyPath).doKeypairGeneration());
		// After the second run there must be exactly one renamed copy of each key, and the renamed
		// public key must hold the first run's bytes.
		String[] renamedPublic = new File(keyPath).list((dir, name) -> name.startsWith("mypubkey_RenamedAt_"));
		String[] renamedPrivate = new File(keyPath).list((dir, name) -> name.startsWith("myprivkey_RenamedAt_"));
		assertEquals(1, renamedPublic.length);
		assertEquals(1, renamedPrivate.length);
		assertArrayEquals(publicBytes, Files.readAllBytes(Paths.get(keyPath + renamedPublic[0])));
		assertTrue(new File(keyPath + "mypubkey.txt").isFile());

		// Without a trailing separator, generation returns false.
		assertFalse(new MyKeyPairGenerator(new File("target/keypair-test/no-separator").getAbsolutePath()).doKeypairGeneration());
	}
}
