/*
 * Builds and opens encrypted messages exchanged between a merchant and the IPG, using RSA keys
 * read from files under a key directory and a Triple DES session key. The constructor installs the
 * IBMJCE provider, then loads the merchant private key and the IPG public key and generates a
 * fresh DESede key. A caller then either passes an invoice to setPlainTextInvoice and reads
 * getEncryptedInvoice, or passes a hex receipt to setEncryptedReceipt and reads
 * getPlainTextReceipt. Outgoing data is signed, joined with its signature, DESede-encrypted and
 * followed by the RSA-encrypted session key; incoming data is split the same way in reverse. Every
 * step resets and then records its outcome in the shared failed and errorCode fields, and callers
 * test failed right after each step to decide whether to go on.
 */
package miratro;

import com.ibm.crypto.provider.IBMJCE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
*   IPG session to encrypt invoice and decrypt encrypted receipt
*/

public class CShroff2 {
    public static String Version = "CShroff2 - 1.0.6";

    /**
     * Outcome flag of the most recent step. Every step clears it on entry, so it describes only
     * the last call made, and callers must read it immediately after that call.
     */
    private boolean failed = false;
    /**
     * Zero for success, or a negative code set by the failing step, e.g. -3 when myprivkey.txt
     * cannot be read; getErrorMsg turns it into text.
     */
    private int errorCode = 0;

    /**
     * Joined directly to the key file names, so it needs its own trailing separator: "/keys/"
     * gives "/keys/myprivkey.txt".
     */
    private String keyPath = null;
    private String logFilePath = null;

    /**
     * Session key, generated in the constructor for outgoing invoices and replaced by the key
     * recovered from a receipt when decryptMessage runs.
     */
    private SecretKey secretDESKey = null;
    /**
     * Encrypts the outgoing session key and checks the signature on incoming receipts.
     */
    private PublicKey ipgPublicKey = null;
    /**
     * Signs outgoing invoices and decrypts the session key of incoming receipts.
     */
    private PrivateKey merPrivateKey = null;

    /**
     * Byte length of a SHA1withRSA signature made with a 1024-bit RSA key; the signature is stored
     * at this fixed width after the message.
     */
    private static final int SIGNATURE_LENGTH = 128;
    /**
     * Byte length of the RSA-encrypted session key appended to each envelope. RSA output equals
     * the modulus size, so the keys must be 1024-bit for the split to land on the right byte.
     */
    private static final int RSA_BLOCK_LENGTH = 128;

    /**
     * Set by the signature check in decryptMessage; setEncryptedReceipt stores the plain receipt
     * only when it is true.
     */
    private boolean receiptDecrypted = false;

    /**
     * Each holds the last successful result and keeps it when a later call fails; each is null
     * until a call succeeds.
     */
    private String plainTextReceipt = null;
    private String encryptedInvoice = null;

    /**
     * Static, so every instance shares one logger, and each new instance replaces it with the
     * logger for its own log path.
     */
    private static Logger log = null;

/**
*   CShroff2 Constructor
*   @param sKeyPath Path for the Key files
*   @param sLogFilePath Log file path
*/
    public CShroff2(String sKeyPath, String sLogFilePath) {
        failed = false;
        errorCode = 0;
        logFilePath = sLogFilePath;
        keyPath = sKeyPath;

        // Throws IllegalArgumentException for a log path without a trailing separator, so a bad
        // path aborts construction instead of setting an error code. The directory is created
        // here, before the logger is obtained for that path.
        ensureLogDirectory(sLogFilePath);
        log = Log.getLogger(sLogFilePath);

        // Transaction lines are written at fatal level, the highest log4j level, so they appear
        // under any threshold other than off.
        log.fatal("----- Transaction initiated. -----");
        log.fatal("Version : " + CShroff2.Version);

        int iPosition = -1;
        try {
            // Inserts the provider at preference position 2. The call returns -1 and changes
            // nothing if a provider of that name is already installed, as on a second construction
            // in the same JVM. Every later lookup names "IBMJCE" explicitly.
            iPosition = Security.insertProviderAt(new IBMJCE(), 2); 
            if (log.isDebugEnabled()) {
                log.debug("JCE jrovider loaded at position " + iPosition);
            }
        }
        catch(SecurityException se) {
            failed = true;
            errorCode = -1;
            log.fatal("Failed to load JCE jrovider", se);
        }

        // Each loader clears failed on entry, so these guards chain: a failure in one step skips
        // the rest and leaves that step's errorCode. For example, a missing IPG key file stops
        // here with -5, and no session key is made.
        if(!failed) merPrivateKey = loadMerPrivateKey();
        if(!failed) ipgPublicKey = loadIpgPublicKey();
        if(!failed) secretDESKey = generateDesKey();

        // An instance that fails here is still returned to the caller, with the keys it could not
        // load left null; callers must check getErrorCode before using it.
        if(failed) {
            log.info("CShroff2 class NOT Initialized. iErrorCode ="
                            + errorCode + " : " + getErrorMsg());
        }
        else log.info("CShroff2 class Initialized successfully.");
    }

/**
*   Generates DES key.
*   @return SecretDESKey
*/
    private SecretKey generateDesKey() {
        // Returns a new DESede key. Returns null, with failed set and errorCode -2, when the
        // algorithm or the IBMJCE provider is unavailable.
        failed = false;
        errorCode = 0;

        SecretKey tempSecretDESKey = null;

        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // Draw once so the generator seeds itself; the seed below then only supplements it
            random.nextBytes(new byte[20]);
            random.setSeed(("This#Is*Some!Characters%To@Be$Used+As-Random~Seed.BOOH BOOH" +
                    System.currentTimeMillis()).getBytes());

            if(log.isDebugEnabled()) {
                // Debug only: lists the installed providers in preference order, which shows where
                // IBMJCE landed.
                Provider installedProviders[] = Security.getProviders();
                if(installedProviders != null) {
                    log.debug("Number of security providers =" + installedProviders.length);
                    for(int i = 0; i < installedProviders.length; i++) {
                        Provider aProvider = installedProviders[i];
                        log.debug("Security Provider " + i + " : " + aProvider.getName() +
                            ", Ver " + aProvider.getVersion());
                        log.debug("\tInfo    : " + aProvider.getInfo());
                    }
                }
                else {
                    log.debug("No Security Providers found.");
                }
            }

            // The key size is the provider default for DESede, since init receives only the random
            // source; decryptTripleDesKey later requires 24 encoded bytes.
            KeyGenerator keygen = KeyGenerator.getInstance("DESede", "IBMJCE");
            keygen.init(random);
            tempSecretDESKey = keygen.generateKey();

            if(log.isDebugEnabled()) log.debug("Passed stage 1.0");
        } 
        catch(NoSuchAlgorithmException e) {
            failed = true;
            tempSecretDESKey = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch(NoSuchProviderException e) {
            failed = true;
            tempSecretDESKey = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            errorCode = -2;
            log.info("Stage 1.0 failed.");
        }
        else {
            log.info("Passed stage 1.0");
        }

        return tempSecretDESKey;
    }

/**
*   Loads private key of Merchant.
*   @return PrivateKey
*/
    private PrivateKey loadMerPrivateKey() {
        // Reads myprivkey.txt under keyPath and builds an RSA private key from its bytes. Codes:
        // -3 for a read failure, -22 for a bad key encoding, -4 for a missing algorithm or
        // provider.
        failed = false;
        errorCode = 0;

        PrivateKey tempMERCPrivateKey = null;
        byte[] bakey = null;

        try {
            RandomAccessFile rf = new RandomAccessFile(keyPath + "myprivkey.txt", "r");
            bakey = new byte[(int)rf.length()];
            rf.read(bakey);
            rf.close();

            if(log.isDebugEnabled()) log.debug("Found My Private Key. ");
        }
        catch(FileNotFoundException e) {
            failed = true;
            tempMERCPrivateKey = null;
            log.fatal("FileNotFoundException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "myprivkey.txt");
        }
        catch(IOException e) {
            failed = true;
            tempMERCPrivateKey = null;
            log.fatal("IOException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "myprivkey.txt");
        }
        if(failed) {
            errorCode = -3;
        }
        else {
            try {
                KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
                // PKCS8EncodedKeySpec takes the file bytes exactly as read, so the file must hold
                // the DER encoding; other formats raise InvalidKeySpecException and give -22.
                tempMERCPrivateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(bakey));

                if(log.isDebugEnabled()) log.debug("My Private Key Loaded Successfully.");
            }
            catch(NoSuchAlgorithmException e) {
                failed = true;
                tempMERCPrivateKey = null;
                log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
            }
            catch(NoSuchProviderException e) {
                failed = true;
                tempMERCPrivateKey = null;
                log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
            }
            catch(InvalidKeySpecException e) {
                failed = true;
                tempMERCPrivateKey = null;
                errorCode = -22;
                log.error("InvalidKeySpecException occurred. " + e.getMessage(), e);
            }
            // Only the key-spec branch sets its own code, so -4 covers the two lookup failures
            // without overwriting -22.
            if(failed && errorCode == 0) {
                errorCode = -4;
            }
        }
        if(failed) {
            log.info("My private key NOT loaded.");
        }
        else {
            log.info("My Private Key Loaded Successfully.");
        }

        return tempMERCPrivateKey;
    }

/**
*   Loads IPG public key.
*   @return PublicKey
*/
    private PublicKey loadIpgPublicKey() {
        // Same flow as the private key loader, for ipgpubkey.txt, which must hold an X.509-encoded
        // public key. Codes: -5 for a read failure, -21 for a bad encoding, -6 for a missing
        // algorithm or provider.
        failed = false;
        errorCode = 0;

        PublicKey tempIPGPublicKey = null;
        byte[] bakey = null;

        try {
            RandomAccessFile rf = new RandomAccessFile(keyPath + "ipgpubkey.txt", "r");
            bakey = new byte[(int)rf.length()];
            rf.read(bakey);
            rf.close();

            if(log.isDebugEnabled()) log.debug("Found IPG Public Key. ");
        }
        catch(FileNotFoundException e) {
            failed = true;
            tempIPGPublicKey = null;
            log.fatal("FileNotFoundException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "ipgpubkey.txt");
        }
        catch(IOException e) {
            failed = true;
            tempIPGPublicKey = null;
            log.fatal("IOException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "ipgpubkey.txt");
        }
        if(failed) {
            errorCode = -5;
        }
        else {
            try {
                KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
                tempIPGPublicKey = keyFact.generatePublic(new X509EncodedKeySpec(bakey));

                if(log.isDebugEnabled()) log.debug("IPG Public Key Loaded Successfully.");
            }
            catch(NoSuchAlgorithmException e) {
                failed = true;
                tempIPGPublicKey = null;
                log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
            }
            catch(NoSuchProviderException e) {
                failed = true;
                tempIPGPublicKey = null;
                log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
            }
            catch(InvalidKeySpecException e) {
                failed = true;
                tempIPGPublicKey = null;
                errorCode = -21;
                log.error("InvalidKeySpecException occurred. " + e.getMessage(), e);
            }

            if(failed && errorCode == 0) {
                errorCode = -6;
            }
        }
        if(failed) {
            log.info("IPG Public key NOT loaded.");
        }
        else {
            log.info("IPG Public Key Loaded Successfully.");
        }

        return tempIPGPublicKey;
    }

/**
*   Loads Merchant public key.
*   @return PublicKey
*/
    private PublicKey loadMerPublicKey() {
        // Same flow for mypubkey.txt, the merchant's own public key; only sign uses it. Codes: -10
        // for a read failure, -23 for a bad encoding, -11 for a missing algorithm or provider.
        failed = false;
        errorCode = 0;

        PublicKey tempMERPublicKey = null;
        byte[] bakey = null;

        try {
            RandomAccessFile rf = new RandomAccessFile(keyPath + "mypubkey.txt", "r");
            bakey = new byte[(int)rf.length()];
            rf.read(bakey);
            rf.close();

            if(log.isDebugEnabled()) log.debug("Found My Public Key. ");
        }
        catch(FileNotFoundException e) {
            failed = true;
            tempMERPublicKey = null;
            log.fatal("FileNotFoundException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "mypubkey.txt");
        }
        catch(IOException e) {
            failed = true;
            tempMERPublicKey = null;
            log.fatal("IOException occurred. " + e.getMessage(), e);
            log.fatal("Key Path =" + keyPath + "mypubkey.txt");
        }
        if(failed) {
            errorCode = -10;
        }
        else {
            try {
                KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
                tempMERPublicKey = keyFact.generatePublic(new X509EncodedKeySpec(bakey));

                if(log.isDebugEnabled()) log.debug("My Public Key Loaded Successfully.");
            }
            catch(NoSuchAlgorithmException e) {
                failed = true;
                tempMERPublicKey = null;
                log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
            }
            catch(NoSuchProviderException e) {
                failed = true;
                tempMERPublicKey = null;
                log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
            }
            catch(InvalidKeySpecException e) {
                failed = true;
                tempMERPublicKey = null;
                errorCode = -23;
                log.error("InvalidKeySpecException occurred. " + e.getMessage(), e);
            }
            if(failed && errorCode == 0) {
                errorCode = -11;
            }
        }
        if(failed) {
            log.info("My Public key NOT loaded.");
        }
        else {
            log.info("My Public Key Loaded Successfully.");
        }

        return tempMERPublicKey;
    }

/**
*   Encrypts the invoice from Merchant to IPG.
*   @param abytePlainText Plain text innvoice
*   @return Byte array of the envelop
*/
    private byte[] encryptMessage(byte[] abytePlainText) {
        // Produces the encrypted body followed by the key block. The invoice and its 128-byte
        // signature are DESede-encrypted together, and then the 128-byte RSA-encrypted session key
        // is appended. Each stage runs only when the previous one left failed clear.
        failed = false;
        errorCode = 0;

        byte[] abyteSignature = null;
        byte[] abyteTripleDESEncryptedMessage = null;
        byte[] abyteDigitalEnvelop = null;
        byte[] abyteCipherTextMessage = null;

        abyteSignature = sign(abytePlainText, merPrivateKey);
        if(!failed) {
            abyteTripleDESEncryptedMessage = tripleDesEncrypt(abytePlainText, abyteSignature);
        }
        if(!failed) {
            // Encrypts the current secretDESKey, the same key tripleDesEncrypt has just used, so
            // the IPG can recover it with its private key.
            abyteDigitalEnvelop = rsaEncryptKey(secretDESKey);
            abyteCipherTextMessage = concatEnvelope(abyteTripleDESEncryptedMessage, abyteDigitalEnvelop);
        }

        if (failed) {
            log.info("Failed to encrypt message.");
        }
        else {
            log.info("Message encrypted successfully.");
        }
        return abyteCipherTextMessage;
    }

/**
*   Signs the invoice.
*   @param abyteMessage Plain text invoice
*   @param thePrivateKey PrivateKey of Merchant
*   @return Byte array of digital signature
*/
    private byte[] sign(byte[] abyteMessage, PrivateKey thePrivateKey) {
        // Signs with SHA1withRSA, then verifies the result with mypubkey.txt, which proves the
        // private and public key files belong together before anything is sent. Codes: -19 when
        // verification fails, the loader's codes when mypubkey.txt cannot be loaded, and -7
        // otherwise.
        byte returnThis[] = null;

        failed = false;
        errorCode = 0;

        Signature sha1WithRSA = null;

        try {
            sha1WithRSA = Signature.getInstance("SHA1withRSA", "IBMJCE");
            sha1WithRSA.initSign(thePrivateKey);
            sha1WithRSA.update(abyteMessage);
            byte[] sha1WithRSA_Signature = sha1WithRSA.sign();
            if (log.isDebugEnabled()) log.debug("Passed stage 2.0");

            // loadMerPublicKey resets failed and errorCode, so the test below reflects only the
            // key load.
            PublicKey theMERPublicKey = loadMerPublicKey();

            if(!failed) {
                // Re-initialising the same Signature object for verification discards the signing
                // state, so the message must be fed to it again.
                sha1WithRSA.initVerify(theMERPublicKey);
                sha1WithRSA.update(abyteMessage);

                if(sha1WithRSA.verify(sha1WithRSA_Signature)) {
                    returnThis = sha1WithRSA_Signature;
                    if(log.isDebugEnabled()) log.debug("Passed stage 2.1");
                }
                else {
                    failed = true;
                    returnThis = null;
                    errorCode = -19;
                    if (log.isDebugEnabled()) log.debug("Stage 2.1 failed");
                }
            }
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            returnThis = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e) {
            failed = true;
            returnThis = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            returnThis = null;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (SignatureException e) {
            failed = true;
            returnThis = null;
            log.error("SignatureException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            // Keeps -19 or a loader code that is already set; only the exception paths fall back
            // to -7.
            if(errorCode == 0) {
                errorCode = -7;
            }
            log.info("Stage 2.0 failed.");
        }
        else {
            log.info("Passed stage 2.0");
        }

        return returnThis;
    }

/**
*   Triple DES Encryption of Invoice
*   @param abyteMessage Plain text invoice
*   @param abyteSignature Digital signature
*   @return Byte array of TripleDES encrypted invoice
*/
    private byte[] tripleDesEncrypt(byte[] abyteMessage, byte[] abyteSignature) {
        // Layout before encryption: the message bytes, then exactly SIGNATURE_LENGTH signature
        // bytes. A 100-byte invoice, for example, gives a 228-byte buffer. The signature must be
        // at least 128 bytes long, or the second copy runs past its end.
        failed = false;
        errorCode = 0;
        int iMessageLength = abyteMessage.length;

        byte[] abyteMergedMessage = new byte[iMessageLength+SIGNATURE_LENGTH];

        for(int i = 0; i < iMessageLength; i++) {
            abyteMergedMessage[i] = abyteMessage[i];
        }

        for(int i = iMessageLength; i < (iMessageLength+SIGNATURE_LENGTH); i++) {
            abyteMergedMessage[i] = abyteSignature[i-iMessageLength];
        }

        byte[] ciphertext = null;
        Cipher cipher = null;
        try {
            // "DESede" without a mode or padding uses the provider's default transformation, and
            // the receiving side decrypts with the same string.
            cipher = Cipher.getInstance("DESede", "IBMJCE");
            cipher.init(Cipher.ENCRYPT_MODE, secretDESKey);
            ciphertext = cipher.doFinal(abyteMergedMessage);
            if(log.isDebugEnabled()) log.debug("Passed stage 3.0");
        }
        catch (NoSuchProviderException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            ciphertext = null;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            failed = true;
            ciphertext = null;
            log.error("BadPaddingException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            failed = true;
            ciphertext = null;
            log.error("IllegalBlockSizeException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchPaddingException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchPaddingException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            // -8 covers every failure in this stage.
            errorCode = -8;
            log.info("Stage 3.0 failed.");
        }
        else {
            log.info("Passed stage 3.0");
        }
        return ciphertext;
    }

/**
*   RSA encrypts the symmetric key from Merchant to IPG.
*   @param theSecretDESKey DES Secret key
*   @return Byte array of the encrypted key
*/
    private byte[] rsaEncryptKey (SecretKey theSecretDESKey) {
        // RSA-encrypts the raw encoded session key under the IPG public key; with a 1024-bit key
        // the result is one 128-byte block. Any failure sets -9.
        failed = false;
        errorCode = 0;

        byte[] abyteTripleDESKey = null;
        byte[] ciphertext = null;
        Cipher cipher = null;
        abyteTripleDESKey = theSecretDESKey.getEncoded();
        try {
            // "RSA" uses the provider's default padding; decryptTripleDesKey uses the same
            // transformation string on the other side.
            cipher = Cipher.getInstance("RSA", "IBMJCE");
            cipher.init(Cipher.ENCRYPT_MODE, ipgPublicKey);
            ciphertext = cipher.doFinal(abyteTripleDESKey);
            if(log.isDebugEnabled()) log.debug("Passed stage 4.0");
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchPaddingException e) {
            failed = true;
            ciphertext = null;
            log.error("NoSuchPaddingException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            ciphertext = null;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            failed = true;
            ciphertext = null;
            log.error("BadPaddingException occurred. " + e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            failed = true;
            ciphertext = null;
            log.error("IllegalBlockSizeException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            errorCode = -9;
            log.info("Stage 4.0 failed.");
        }
        else {
            log.info("Passed stage 4.0");
        }
        return ciphertext;
    }

/**
*   Concatenates Triple DES Encrypted message and symmetric key to form the Digital Envelop.
*   @param abyteTripleDESEncryptedMessage Triple DES encrypted invoice with signature
*   @param abyteDigitalEnvelop RSA encrypted symmetric key
*   @return Byte array of Digital Envelop
*/
    private byte[] concatEnvelope(byte[] abyteTripleDESEncryptedMessage, byte[] abyteDigitalEnvelop) {
        // Copies the encrypted body first and the key block last; extractEnvelope and
        // extractEncryptedMessage rely on this order to split on the fixed 128-byte tail. For
        // example, a 232-byte body and a 128-byte block give 360 bytes, with the block at offsets
        // 232 to 359.
        int iMessageLength = abyteTripleDESEncryptedMessage.length;
        byte[] returnThis = new byte[abyteTripleDESEncryptedMessage.length + abyteDigitalEnvelop.length];
        for(int i = 0; i < iMessageLength; i++) {
            returnThis[i] = abyteTripleDESEncryptedMessage[i];
        }
        for(int i = iMessageLength; i < iMessageLength + abyteDigitalEnvelop.length; i++) {
            returnThis[i] = abyteDigitalEnvelop[i - iMessageLength];
        }
        return (returnThis);
    }

/**
*   Decrypts the receipt from IPG to Merchant.
*   @param abyteCipherText Cipher text in digital envelope.
*   @return Byte array of the decrypted Receipt
*/
    private byte[] decryptMessage(byte[] abyteCipherText) {
        // Reverses encryptMessage: splits the envelope, recovers the session key with the merchant
        // private key, decrypts, splits off the trailing signature and checks it against the IPG
        // public key. The returned receipt bytes can be non-null even when the signature check
        // fails, so callers must also test failed or receiptDecrypted.
        failed = false;
        errorCode = 0;

        byte[] abyteEnvelope = null;
        byte[] abyteEncryptedMessage = null;
        byte[] abyteDecryptedMessageWithSignature = null;
        byte[] abytePlainTextMessageExtracted = null;
        byte[] abyteSignatureExtracted = null;

        abyteEnvelope = extractEnvelope(abyteCipherText);
        if(!failed) {
            abyteEncryptedMessage = extractEncryptedMessage(abyteCipherText);
        }
        if(!failed) {
            // Overwrites the shared session key with the key from the receipt; any later
            // encryption on this instance uses it.
            secretDESKey = decryptTripleDesKey(abyteEnvelope);
        }
        if(!failed) {
            abyteDecryptedMessageWithSignature = tripleDesDecrypt(abyteEncryptedMessage, secretDESKey);
            if(!failed) {
                // Both extractions expect the decrypted buffer to end with exactly 128 signature
                // bytes, mirroring the layout tripleDesEncrypt builds.
                abytePlainTextMessageExtracted = extractPlainText(abyteDecryptedMessageWithSignature);
                abyteSignatureExtracted = extractSignature(abyteDecryptedMessageWithSignature);
            }
        }
        if(!failed) {
            receiptDecrypted = verifySignature(abytePlainTextMessageExtracted, abyteSignatureExtracted);
        }

        if (failed) {
            log.info("Failed to decrypt message.");
        }
        else {
            log.info("Message decrypted successfully.");
        }

        return abytePlainTextMessageExtracted;
    }

/**
*   Retrieves the encrypted symmetric key from the digital envelope.
*   @param abyteReceivedMessage Digital envelope
*   @return Encrypted symmetric key.
*/
    private byte[] extractEnvelope(byte[] abyteReceivedMessage) {
        // Takes the last RSA_BLOCK_LENGTH bytes, so 360 bytes yield offsets 232 to 359. Input of
        // 128 bytes or fewer sets failed with -24, since no room would be left for an encrypted
        // body.
        failed = false;
        errorCode = 0;
        byte[] returnThis = new byte[RSA_BLOCK_LENGTH]; // Hardcode

        int iReceivedMessageLength = abyteReceivedMessage.length;
        int startPoint = iReceivedMessageLength - RSA_BLOCK_LENGTH;
        if (startPoint > 0) {
            for(int i=startPoint; i<iReceivedMessageLength; i++) {
                returnThis[i-startPoint] = abyteReceivedMessage[i];
            }
        }
        else {
            failed = true;
            errorCode = -24;
        }

        return (returnThis);
    }

/**
*   Extracts the Triple DES Encrypted Invoice from the Digital Envelope.
*   @param abyteReceivedMessage Digital envelope
*   @return Tripel DES encrypted invoice.
*/
    private byte[] extractEncryptedMessage(byte[] abyteReceivedMessage) {
        // Takes everything before the final 128-byte key block, e.g. the first 232 of 360 bytes,
        // and sets -25 when nothing is left. decryptMessage calls it only after extractEnvelope
        // has required more than 128 bytes.
        failed = false;
        errorCode = 0;

        int iReceivedMessageLength = abyteReceivedMessage.length;
        int endPoint = iReceivedMessageLength - RSA_BLOCK_LENGTH; // Hardcode
        byte[] returnThis = new byte[endPoint];
        if (endPoint > 0) {
            for(int i=0; i<endPoint; i++) {
                returnThis[i] = abyteReceivedMessage[i];
            }
        }
        else {
            failed = true;
            errorCode = -25;
        }

        return (returnThis);
    }

/**
*   Decrypts RSA encrypted symmetric key.
*   @param abyteEnvelope Encrypted key in digital envelop
*   @return DES Secret Key
*/
    private SecretKey decryptTripleDesKey(byte[] abyteEnvelope) {
        // Decrypts the 128-byte key block with the merchant private key. The result must be 24
        // bytes, the DESede length of three 8-byte DES keys; any other length sets -20, and other
        // failures set -12.
        failed = false;
        errorCode = 0;

        Cipher cipher = null;
        byte[] abyteTripleDESKey = null;
        SecretKey tempTripleDESKey = null;

        try {
            cipher = Cipher.getInstance("RSA", "IBMJCE");
            cipher.init(Cipher.DECRYPT_MODE, merPrivateKey);
            abyteTripleDESKey = cipher.doFinal(abyteEnvelope);

            if(abyteTripleDESKey.length != 24) {
                failed = true;
                tempTripleDESKey = null;
                errorCode = -20;
                if(log.isDebugEnabled()) log.debug("Stage 5.0 failed.");
            }
            else {
                // Wraps the raw bytes directly as a DESede key, without a key factory.
                tempTripleDESKey = new SecretKeySpec(abyteTripleDESKey, "DESede");
                if(log.isDebugEnabled()) log.debug("Passed stage 5.0");
            }
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchPaddingException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("NoSuchPaddingException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("BadPaddingException occurred. " + e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            failed = true;
            tempTripleDESKey = null;
            log.error("IllegalBlockSizeException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            if(errorCode == 0) {
                errorCode = -12;
            }
            log.info("Stage 5.0 failed.");
        }
        else {
            log.info("Passed stage 5.0");
        }
        return (tempTripleDESKey);
    }

/**
*   Decrypts Triple DES encrypted message.
*   @param abyteEncryptedMessage Encrypted receipt
*   @param theSecretDESkey Secret DES Key
*   @return Byte array of Decrypted Receipt
*/
    private byte[] tripleDesDecrypt(byte[] abyteEncryptedMessage, SecretKey theSecretDESkey) {
        // Decrypts with the secretDESKey field, which decryptMessage has just set from the
        // envelope. Any failure sets -13, including a padding error when the key and the data do
        // not match.
        failed = false;
        errorCode = 0;

        byte[] plainText = null;
        Cipher cipher = null;
        try {
                cipher = Cipher.getInstance("DESede", "IBMJCE");
                cipher.init(Cipher.DECRYPT_MODE, secretDESKey);
                plainText = cipher.doFinal(abyteEncryptedMessage);
                if (log.isDebugEnabled()) log.debug("Passed stage 6.0");
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            plainText = null;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e) {
            failed = true;
            plainText = null;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchPaddingException e) {
            failed = true;
            plainText = null;
            log.error("NoSuchPaddingException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            plainText = null;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (BadPaddingException e) {
            failed = true;
            plainText = null;
            log.error("BadPaddingException occurred. " + e.getMessage(), e);
        }
        catch (IllegalBlockSizeException e) {
            failed = true;
            plainText = null;
            log.error("IllegalBlockSizeException occurred. " + e.getMessage(), e);
        }
        if(failed) {
                errorCode = -13;
                log.info("Stage 6.0 failed.");
        }
        else {
                log.info("Passed stage 6.0");
        }

        return plainText;
    }

/**
*   Retrieves plain text receipt from the decrypted receipt.
*   @param decryptedMessageWithSignature Decrypted receipt with signature
*   @return Byte array of the Receipt
*/
    private byte[] extractPlainText(byte[] decryptedMessageWithSignature) {
        // Returns all but the last 128 bytes; 228 decrypted bytes, for example, give a 100-byte
        // receipt.
        int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
        byte[] returnThis = new byte[decryptedMessageWithSignatureLength - SIGNATURE_LENGTH]; // Hardcode
        for(int i = 0; i < (decryptedMessageWithSignatureLength - SIGNATURE_LENGTH); i++) {
            returnThis[i] = decryptedMessageWithSignature[i];
        }
        return returnThis;
    }

/**
*   Retrieves signature from the decrypted receipt.
*   @param decryptedMessageWithSignature Decrypted receipt with signature
*   @return Byte array of the digital signature in the Receipt
*/
    private byte[] extractSignature(byte[] decryptedMessageWithSignature) {
        // Returns the last 128 bytes, e.g. offsets 100 to 227 of a 228-byte buffer.
        byte[] returnThis = new byte[SIGNATURE_LENGTH]; // Hardcode

        int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
        int startPoint = decryptedMessageWithSignatureLength - SIGNATURE_LENGTH;
        for(int i = startPoint; i < decryptedMessageWithSignatureLength; i++) {
            returnThis[i - startPoint] = decryptedMessageWithSignature[i];
        }
        return returnThis;
    }

/**
*   Verifies the IPG signature on receipt.
*   @param abytePlainTextMessageExtracted Plain text receipt
*   @param abyteSignatureExtracted Digital Signature
*   @return Boolean result of verification
*/
    private boolean verifySignature(byte[] abytePlainTextMessageExtracted, byte[] abyteSignatureExtracted) {
        // Checks the receipt signature with the IPG public key. A mismatch returns false with -17,
        // and an exception returns false with -14.
        failed = false;
        errorCode = 0;

        boolean returnThis = false;
        Signature sha1WithRSA = null;
        try {
            sha1WithRSA = Signature.getInstance("SHA1withRSA", "IBMJCE");
            sha1WithRSA.initVerify(ipgPublicKey);
            sha1WithRSA.update(abytePlainTextMessageExtracted);
            if(sha1WithRSA.verify(abyteSignatureExtracted)) {
                returnThis = true;
                if(log.isDebugEnabled()) log.debug("Passed stage 7.0");
            }
            else {
                failed = true;
                errorCode = -17;
                if(log.isDebugEnabled()) log.debug("Stage 7.0 failed.");
            }
        }
        catch (NoSuchAlgorithmException e) {
            failed = true;
            returnThis = false;
            log.error("NoSuchAlgorithmException occurred. " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e) {
            failed = true;
            returnThis = false;
            log.error("NoSuchProviderException occurred. " + e.getMessage(), e);
        }
        catch (InvalidKeyException e) {
            failed = true;
            returnThis = false;
            log.error("InvalidKeyException occurred. " + e.getMessage(), e);
        }
        catch (SignatureException e) {
            failed = true;
            returnThis = false;
            log.error("SignatureException occurred. " + e.getMessage(), e);
        }
        if(failed) {
            if(errorCode == 0) {
                errorCode = -14;
            }
            log.info("Stage 7.0 failed.");
        }
        else {
            log.info("Passed stage 7.0");
        }

        return returnThis;
    }

/**
*   Provides plain text invoice to CShroff2 for encryption.
*   @param sInvoice Plain text invoice
*   @return Error Code
*/
    public int setPlainTextInvoice(String sInvoice) {
        // Encrypts the invoice and stores it as hex text for getEncryptedInvoice. Returns 0 on
        // success, -18 for null or empty input, or the code of the failing stage.
        failed = false;
        errorCode = 0;
        // The card number, CVC and expiry are masked before the invoice reaches the log.
        log.fatal("Plain Text Invoice =" + maskSensitive(sInvoice));
        if(sInvoice != null && sInvoice.length() >= 1) {
            // getBytes uses the platform default charset, and setEncryptedReceipt decodes the
            // receipt with the same default.
            byte[] theInvoice = encryptMessage(sInvoice.getBytes());

            if(!failed)
            {
                // BigInteger reads the bytes as a signed big-endian number, and toString(16) drops
                // leading zeros and adds a minus sign for negative values. Bytes FF 10 give -240,
                // written "-f0"; bytes 00 1F give "1f".
                BigInteger bigIntInvoice = new BigInteger(theInvoice);
                encryptedInvoice = bigIntInvoice.toString(16);
                log.fatal("Encrypted Invoice =" + encryptedInvoice);
            }
        }
        else {
            errorCode = -18;
            failed = true;
            log.error("Plain Text Invoice is null or blank.");
        }
        if(failed) {
            log.info("iErrorCode =" + errorCode + " : " + getErrorMsg());
        }
        return errorCode;
    }

/**
*   Gets encrypted receipt from IPG for decryption
*   @param sReceipt Encrypted receipt in Digital Envelope
*   @return Error Code
*/
    public int setEncryptedReceipt(String sReceipt) {
        // Parses the hex receipt, rebuilds the byte envelope, decrypts it, and stores the text
        // only when the IPG signature checks out. Returns 0 on success, -15 for null or empty
        // input, -16 for text that is not hex, or the code of the failing stage.
        failed = false;
        errorCode = 0;

        log.fatal("Encrypted Receipt =" + sReceipt);

        if(sReceipt != null && sReceipt.length() >= 1) {
            byte[] thePlainReceipt = null;
            BigInteger bigIntReceipt = null;
            try {
                bigIntReceipt = new BigInteger(sReceipt, 16);
            }
            catch(NumberFormatException nfe) {
                errorCode = -16;
                failed = true;
                log.error("NoSuchAlgorithmException occurred. " + nfe.getMessage(), nfe);
                log.error("Encrypted Receipt =" + sReceipt);
            }
            if(!failed)  {
                // BigInteger text drops leading zero or sign bytes; the envelope is whole 8-byte blocks
                byte[] abyteReceipt = bigIntReceipt.toByteArray();
                // Rounds the length up to the next multiple of 8: a 14-byte array becomes 16
                // bytes, and a 2-byte array becomes 8 bytes.
                byte[] abyteCipherText = new byte[(abyteReceipt.length + 7) / 8 * 8];
                // Pads with sign-extension bytes, 0xFF for a negative value and 0x00 otherwise, so
                // "-f0" rebuilds to FF FF FF FF FF FF FF 10.
                Arrays.fill(abyteCipherText, (byte)(bigIntReceipt.signum() < 0 ? -1 : 0));
                // Right-aligns the value, so the padding fills the leading positions that the hex
                // text dropped.
                System.arraycopy(abyteReceipt, 0, abyteCipherText, abyteCipherText.length - abyteReceipt.length, abyteReceipt.length);
                thePlainReceipt = decryptMessage(abyteCipherText);
            }
            // Both conditions must hold before the text is stored; the receipt bytes are decoded
            // with the platform default charset.
            if(!failed && receiptDecrypted) {
                plainTextReceipt = new String(thePlainReceipt);
                log.fatal("Plain Text Receipt =" + plainTextReceipt);
            }
        } else {
            errorCode = -15;
            failed = true;
            log.error("Encrypted Receipt is null or blank.");
        }
        if(failed) {
            log.info("iErrorCode =" + errorCode + " : " + getErrorMsg());
        }
        return errorCode;
    }

/**
*   Provides decrypted plain-text receipt to the merchant.
*   @return plainTextReceipt
*/
    public String getPlainTextReceipt() {
        // Holds the last receipt whose signature verified; a later failed call leaves that value
        // in place.
        return plainTextReceipt;
    }

/**
*   Provides encrypted invoice to the merchant for the IPG Post.
*   @return encryptedInvoice
*/
    public String getEncryptedInvoice() {
        // Hex text from setPlainTextInvoice, which may start with a minus sign.
        return encryptedInvoice;
    }

/**
*   Provides Error Description associated with the Error Code.
*   @return Description
*/
    public String getErrorMsg() {
        // Looks up the message by the code written as decimal text, e.g. "-18", so it describes
        // only the most recent step.
        return ErrorFile.getMsg(errorCode + "");
    }

/**
*   Obtains error code.
*   @return errorCode
*/
    public int getErrorCode() {
        return errorCode;
    }

/**
*   Ensures the log file directory exists
*   @param sLogFilePath Path for log file
*/
    private void ensureLogDirectory(String sLogFilePath) {
        // Requires a path that ends in the separator and has a separator after index 0, then
        // creates the directory if it is missing. Examples with '/': "/logs/app/" checks
        // "/logs/app"; "logs/" stays "logs/"; "a/" stays "a/"; "/" and "/logs" throw
        // IllegalArgumentException.
        String sPath = "";
        int firstSlash = sLogFilePath.indexOf(File.separatorChar);
        int finalSlash = sLogFilePath.lastIndexOf(File.separatorChar);
    
        if(finalSlash <= 0) {
            System.out.println("Path provided to generate log files invalid.");
            throw new IllegalArgumentException("Invalid log path: " + sLogFilePath);
        }
        else {
            if((finalSlash + 1) != sLogFilePath.length()) {
                System.out.println("Path provided to generate log files invalid.");
                System.out.println("Slash is required at the end.");
                throw new IllegalArgumentException("Invalid log path: " + sLogFilePath);
            }
            else {
                // The path is two characters long here, e.g. "a/", and is used whole.
                if(finalSlash == 1) {
                    sPath = sLogFilePath;
                }
                else if (firstSlash == finalSlash) { // only one separator, kept at the end
                    sPath = sLogFilePath.substring(0, finalSlash + 1);
                }
                else { // several separators, trailing one dropped
                    sPath = sLogFilePath.substring(0, finalSlash);
                }
            }
        }

        // An existing plain file at this path is left alone; only a missing path is created,
        // together with any missing parents.
        File file = new File(sPath);
        if(file.exists()) {
            if(file.isDirectory()) return; // Everything all set.
        }
        else {
            System.out.println("About to create the directory to hold log files.");
            file.mkdirs();
        }
    }

/**
*    Masks the content of the given tag, leaving the last iNoOfUnmaskedChars characters visible
*
*    @param sReqMsg String
*    @param sTag String
*    @param iNoOfUnmaskedChars int
*
*    @return String
*/
    private String maskField( String sReqMsg, String sTag, int iNoOfUnmaskedChars) {
        // Masks only the first occurrence of the tag pair, replacing all but the last
        // iNoOfUnmaskedChars characters with X. With card_number and 4,
        // "<r><card_number>4111111111111111</card_number></r>" becomes
        // "<r><card_number>XXXXXXXXXXXX1111</card_number></r>".
        String sMaskedReqMsg = "";
        String sField = "";
        if(sReqMsg != null && sReqMsg.length() > 0) {
            int iStart = sReqMsg.indexOf("<" + sTag + ">");
            int iEnd = sReqMsg.indexOf("</" + sTag + ">");
            if(iStart > 0 && iEnd > iStart) {
                // The content starts after "<", the tag name and ">", hence the +2.
                sField = sReqMsg.substring(iStart + sTag.length() + 2, iEnd);
                String sMaskedField = "";
                // A field no longer than the visible count, including an empty field, is left as
                // it is.
                if(sField.length() > iNoOfUnmaskedChars) {
                    while(sMaskedField.length() < sField.length() - iNoOfUnmaskedChars){
                        sMaskedField = sMaskedField + "X";
                    }
                    // The kept tail starts iNoOfUnmaskedChars characters before the closing tag,
                    // so the visible characters and everything after them are copied unchanged.
                    sMaskedReqMsg = sReqMsg.substring(0, iStart + sTag.length() + 2) +
                                                    sMaskedField + sReqMsg.substring(iEnd - iNoOfUnmaskedChars, sReqMsg.length());
                }
                else sMaskedReqMsg = sReqMsg;
            }
            else sMaskedReqMsg = sReqMsg;
        }
        else sMaskedReqMsg = sReqMsg;

        return sMaskedReqMsg;
    }

/**
*    Masks the invoice with Sensitive data. Shows only the last 4 digits of Card Number
*    Masks CVC and expiry date
*
*    @param sReqMsg String - XML invoice
*
*    @return String - Masked XML invoice
*/
    private String maskSensitive(String sReqMsg) {
        // The CVC and expiry fields are fully masked, and the card number keeps its last 4
        // characters; null or empty input passes through unchanged.
        sReqMsg = maskField(sReqMsg, "cvc", 0);
        sReqMsg = maskField(sReqMsg, "exp_year", 0);
        sReqMsg = maskField(sReqMsg, "exp_month", 0);
        sReqMsg = maskField(sReqMsg, "card_number", 4);

        return sReqMsg;
    }

/**
*   Provides product version number when used with the following parameter
*   Usage to see the version: miratro.CShroff2 -version
*/
    public static void main(String[] args) {
        // Prints the version for "-version" and a usage hint for any other option that starts with
        // a dash. Text without a dash prints nothing, and a missing or empty argument raises an
        // exception that is swallowed.
        String sOption = "";
        try {
            sOption = args[0];

            if(sOption.substring(0, 1).equals("-")) {
                if(sOption.equals("-version")) {
                    System.out.println(Version);
                }
                else {
                    System.out.println("Unrecognized option: " + sOption);
                    System.out.println("Usage to see the version: miratro.CShroff2 -version");
                }
            }
        }
        catch(Exception e) {}

        // The exit status is 0 in every case.
        System.exit(0);
    }
}
