package miratro;

import com.ibm.crypto.provider.IBMJCE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A POJO that responsible for generating keys.
 * 
 */
public class MyKeyPairGenerator {
	Provider ibmjce = null;
	private String keyPath = "";
	/**
	 * This is a constructor method for MyKeyPairGenerator instance.
	 * 
	 * @param sKeyPath
	 */
	public MyKeyPairGenerator(String sKeyPath) {
		keyPath = sKeyPath;
	}



	/**
	 * Generates a pair of RSA keys and writes them to the key path.
	 * 
	 * @return true if generation completes successfully and
	 * @return false if generation fails.
	 */
	public boolean doKeypairGeneration() {
		boolean bResult = false;
		System.out.println ("Key pair generation started.");

		//check for old keys, rename old if exists
		renameOldKeyPair(keyPath);

		// Old keys have already been renamed by this point, so a failure below leaves no
		// mypubkey.txt or myprivkey.txt at the path.
		try {
			// addProvider returns the 1-based position, or -1 when IBMJCE is already installed, as
			// on a second call.
			int iPosition = Security.addProvider(new IBMJCE());
			System.out.println("Inserted provider at location " + iPosition);

			// RSA KeyPairGenerator and initialize
			KeyPairGenerator rsaKeygen = KeyPairGenerator.getInstance("RSA", "IBMJCE");
			System.out.println ("Instantiated KeyPairGenerator.");

			// This uses a 1024-bit modulus. createSecureRandom exits the JVM rather than returning
			// null.
			rsaKeygen.initialize(1024, createSecureRandom());

			//generate 2 keys
			long lStartTime = System.currentTimeMillis();
			KeyPair rsaKeypair = rsaKeygen.generateKeyPair();
			System.out.println("KeyPair generated in : " + (System.currentTimeMillis() - lStartTime) + " ms");

			// Write rsa keys to file
			System.out.println ("About to save new key pair ...");
			ensureKeyDirectory(keyPath);

			// Keys are written as getEncoded bytes: X.509 for the public key and PKCS#8 for the
			// private key. They are raw binary despite the .txt names.
			if (System.getProperty("os.name").startsWith("Win")) {
				FileOutputStream fs = new FileOutputStream(keyPath + "mypubkey.txt");
				fs.write(rsaKeypair.getPublic().getEncoded());
				fs.close();

				fs = new FileOutputStream(keyPath + "myprivkey.txt");
				fs.write(rsaKeypair.getPrivate().getEncoded());
				fs.close();
			} else {
				FileOutputStream fs = new FileOutputStream(keyPath + "mypubkey.txt");
				fs.write(rsaKeypair.getPublic().getEncoded());
				fs.close();

				fs = new FileOutputStream(keyPath + "myprivkey.txt");
				fs.write(rsaKeypair.getPrivate().getEncoded());
				fs.close();
			}

			System.out.println ("Key pair generation completed successfully.");
			System.out.println ();
			// This is reached only after both files have been written.
			bResult =  true;

		} catch (java.security.InvalidParameterException e) {
			System.out.println ("InvalidParameterException occurred. " + e.getMessage());
			e.printStackTrace();

		} catch (java.security.NoSuchAlgorithmException e) {
			System.out.println ("NoSuchAlgorithmException occurred. " + e.getMessage());
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println ("IOException occurred. " + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			System.out.println ("Exception occurred. " + e.getMessage());
			e.printStackTrace();

		}

		return bResult;
	}



	/**
	 * This method creates the random number generator used for key generation.
	 * 
	 * @return a SHA1PRNG SecureRandom
	 */
	private SecureRandom createSecureRandom() {
		try {
			// left to seed itself from the system entropy source
			return SecureRandom.getInstance("SHA1PRNG");

		} catch (java.security.NoSuchAlgorithmException nsae) {
			System.out.println ("No Random Number Generator Found. " + nsae.getMessage());
			nsae.printStackTrace();
			// Exit status 0 is used even for this failure.
			System.exit(0);  //critical error

		} catch (Exception e) {
			System.out.println ("Exception occurred. " + e.getMessage());
			e.printStackTrace();
			System.exit(0);  //critical error
		}

		return null;
	}

	/**
	 * This method generates a timestamp string
	 * 
	 * @return
	 */
	private String timestamp() {
		Calendar rightNow = new GregorianCalendar();
		String sTemp = "";

		// YYYY_MM_DD_hh_mm_ss_AM/PM
		String sCurrentTime = rightNow.get(Calendar.YEAR) + "_";

		// Calendar.MONTH is zero-based, hence the +1. Each field is padded to two digits.
		sTemp = ( (rightNow.get(Calendar.MONTH)) + 1) + "";
		if (sTemp.length() == 1)
			sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.DATE) + "";
		if (sTemp.length() == 1)
			sTemp = "0" + sTemp;

		sCurrentTime += sTemp + "_";

		// Calendar.HOUR is 0–11, so the AM/PM suffix is needed to tell hours apart. For example,
		// 13:05:09 on the 7th of March gives yyyy_03_07_01_05_09_PM.
		sTemp = rightNow.get(Calendar.HOUR) + "";
		if (sTemp.length() == 1)
			sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.MINUTE) + "";
		if (sTemp.length() == 1)
			sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.SECOND) + "";
		if (sTemp.length() == 1)
			sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sCurrentTime += (rightNow.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
		return sCurrentTime;
	}

	/**
	 * This method renames existing keys to mypubkey_RenamedAt_<timestamp>.txt
	 * and myprivkey_RenamedAt_<timestamp>.txt
	 * 
	 * @param sKeyPath
	 */
	private void renameOldKeyPair(String sKeyPath) {
		File mypubkey = new File (sKeyPath + "mypubkey.txt");
		File myprivkey = new File (sKeyPath + "myprivkey.txt");

		// Keys are renamed only when both files exist. A lone key file stays and is overwritten by
		// the new one.
		if (mypubkey.exists() && myprivkey.exists()) {
			System.out.println ("Found old key pair in specified folder.");
			System.out.println ("About to rename old key pair ...");

			// One shared timestamp keeps the renamed pair matched. It has one-second resolution,
			// so two runs in the same second produce the same target names.
			String sCurrentTime = timestamp();

			mypubkey.renameTo( new File (sKeyPath + "mypubkey_RenamedAt_" + sCurrentTime + ".txt"));
			myprivkey.renameTo( new File (sKeyPath + "myprivkey_RenamedAt_" + sCurrentTime + ".txt"));
		}
	}

	/**
	 * This method validates the key path and creates its directory if missing.
	 * An invalid path throws IllegalArgumentException, and doKeypairGeneration returns false.
	 * 
	 * @param sKeyPath
	 */
	private void ensureKeyDirectory(String sKeyPath) {
		String sPath = "";
		// The path must end with the platform separator, and that last separator must not be at
		// index 0, or IllegalArgumentException is thrown. "/opt/keys/" gives "/opt/keys", "keys/"
		// gives "keys/", and "C:\keys\" gives "C:\keys".
		int firstSlash = sKeyPath.indexOf(File.separatorChar);
		int finalSlash = sKeyPath.lastIndexOf(File.separatorChar);

		if (finalSlash <= 0) {
			System.out.println ("Path provided to generate merchant keys invalid.");
			throw new IllegalArgumentException("Invalid key path: " + sKeyPath);

		} else if (finalSlash + 1 != sKeyPath.length()) {
			System.out.println ("Path provided to generate merchant keys invalid.");
			System.out.println ("Slash is required at the end.");
			throw new IllegalArgumentException("Invalid key path: " + sKeyPath);

		} else if (finalSlash == 1) {
			sPath = sKeyPath;

		} else if (firstSlash == finalSlash) {
			sPath = sKeyPath.substring(0, finalSlash + 1);

		} else
			sPath = sKeyPath.substring(0, finalSlash);

		File file = new File(sPath);
		// An existing path is accepted as is. Only a missing one is created, together with its
		// parents.
		if (file.exists()) {
			if (file.isDirectory() == false) {
				// the specified path is a file and not a directory, cannot create
			}

		} else {
			System.out.println ("About to create the directory.");

			file.mkdirs();
		}
	}



}
