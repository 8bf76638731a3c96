/*
 * Exercises CShroff2 sessions over key folders: loading keys, sealing text for the other side,
 * opening and verifying what arrives, masked logging, and the codes and messages that ErrorFile
 * gives for each failure. makeKeys runs once before any test and crosses the public keys, so each
 * folder's ipgpubkey.txt holds the key of the side it talks to; every round trip below depends on
 * that. seal makes an envelope in a throwaway session, and the assert helpers check both the
 * returned code and that a message was set.
 */
package miratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

public class CShroff2Test {
    private static final String WORK = new File("target/cshroff2-test").getAbsolutePath() + "/";
    // Log keeps the first log folder that it is given for the whole JVM, so every session logs here
    private static final String LOG = WORK + "log/";
    private static final String MERCHANT = WORK + "merchant/";
    private static final String GATEWAY = WORK + "gateway/";
    private static final String OTHER = WORK + "other/";

    private static final String INVOICE = "<invoice><amount>25.00</amount>"
            + "<card_number>4111111111111111</card_number><cvc>123</cvc>"
            + "<exp_month>12</exp_month><exp_year>2028</exp_year></invoice>";
    private static final String RECEIPT = "<receipt><status>APPROVED</status></receipt>";

/**
*   The gateway's part is played by a CShroff2 over the gateway's keys; another party signs with
*   a key that isn't the gateway's, and encrypts for the merchant.
*/
    @BeforeClass
    public static void makeKeys() throws IOException {
        for (String side : new String[] {MERCHANT, GATEWAY, OTHER}) {
            assertTrue(new MyKeyPairGenerator(side).doKeypairGeneration());
        }
        // The merchant checks the gateway's key, and the gateway checks the merchant's key.
        copy(GATEWAY + "mypubkey.txt", MERCHANT + "ipgpubkey.txt");
        copy(MERCHANT + "mypubkey.txt", GATEWAY + "ipgpubkey.txt");
        // OTHER also gets the merchant's public key, so it can seal text that the merchant can
        // decrypt but that is signed with a key that isn't the gateway's.
        copy(MERCHANT + "mypubkey.txt", OTHER + "ipgpubkey.txt");
    }

    @Test
    public void versionOptionPrintsTheVersionAndAnotherOptionTheUsage() throws Exception {
        // The child JVM prints the version followed by a line break, so the output is trimmed
        // before it is compared.
        assertEquals(CShroff2.Version, runMain("-version").trim());
        String out = runMain("-x");
        assertTrue(out, out.contains("Unrecognized option: -x"));
        assertTrue(out, out.contains("Usage to see the version: miratro.CShroff2 -version"));
    }

    @Test
    public void sessionLoadsItsKeysAndLogsToTheLogFolder() {
        File logFile = new File(LOG + ErrorFile.getMsg("LOG_FILENAME"));
        // The length is read before the session starts, so growth proves that the constructor
        // wrote to this file; a file that doesn't exist yet reads as 0.
        long logLength = logFile.length();
        assertEquals(0, new CShroff2(MERCHANT, LOG).getErrorCode());
        assertTrue(logFile.length() > logLength);
        assertThrows(IllegalArgumentException.class, () -> new CShroff2(MERCHANT, WORK + "log"));
    }

    @Test
    public void missingOrBrokenKeyFilesStopTheSession() throws IOException {
        String noKeys = WORK + "no-keys/";
        new File(noKeys).mkdirs();
        // The expected codes fix the order of checks: the private key is read first (-3 if
        // missing, -22 if it can't be parsed), then the gateway key (-5 if missing, -21 if it
        // can't be parsed); the broken-private-key folder has no gateway key and still gives -22.
        assertSessionFails(noKeys, -3);

        String noGatewayKey = WORK + "no-gateway-key/";
        copy(MERCHANT + "myprivkey.txt", noGatewayKey + "myprivkey.txt");
        assertSessionFails(noGatewayKey, -5);

        String brokenGatewayKey = WORK + "broken-gateway-key/";
        copy(MERCHANT + "myprivkey.txt", brokenGatewayKey + "myprivkey.txt");
        Files.write(Paths.get(brokenGatewayKey + "ipgpubkey.txt"), "not a key".getBytes());
        assertSessionFails(brokenGatewayKey, -21);

        String brokenPrivateKey = WORK + "broken-private-key/";
        new File(brokenPrivateKey).mkdirs();
        Files.write(Paths.get(brokenPrivateKey + "myprivkey.txt"), "not a key".getBytes());
        assertSessionFails(brokenPrivateKey, -22);
    }

    @Test
    public void invoiceOpensAtTheGatewayAndIsLoggedMasked() throws IOException {
        File logFile = new File(LOG + ErrorFile.getMsg("LOG_FILENAME"));
        // Only the text after this offset is searched, so lines left by earlier tests can't
        // satisfy the check.
        int logLength = (int) logFile.length();
        CShroff2 gateway = new CShroff2(GATEWAY, LOG);
        // The gateway opens the merchant's invoice with setEncryptedReceipt, the same call that
        // the merchant uses for receipts.
        assertEquals(0, gateway.setEncryptedReceipt(seal(MERCHANT, INVOICE)));
        assertEquals(INVOICE, gateway.getPlainTextReceipt());

        String log = new String(Files.readAllBytes(logFile.toPath())).substring(logLength);
        // All but the last four card digits are masked, as is every character of cvc, exp_month
        // and exp_year, so 4111111111111111 becomes twelve X's followed by 1111; the amount stays
        // readable.
        assertTrue(log.contains("Plain Text Invoice =<invoice><amount>25.00</amount>"
                + "<card_number>XXXXXXXXXXXX1111</card_number><cvc>XXX</cvc>"
                + "<exp_month>XX</exp_month><exp_year>XXXX</exp_year></invoice>"));
    }

    @Test
    public void nullOrBlankInvoiceGives18() {
        CShroff2 merchant = new CShroff2(MERCHANT, LOG);
        assertEquals(-18, merchant.setPlainTextInvoice(null));
        assertEquals(-18, merchant.setPlainTextInvoice(""));
        assertFalse(merchant.getErrorMsg().isEmpty());
    }

    @Test
    public void receiptFromTheGatewayOpensToItsText() {
        CShroff2 merchant = new CShroff2(MERCHANT, LOG);
        assertEquals(0, merchant.setEncryptedReceipt(seal(GATEWAY, RECEIPT)));
        assertEquals(RECEIPT, merchant.getPlainTextReceipt());

        // about one envelope in 256 loses a leading zero or sign byte in its hex
        String receipt;
        do receipt = seal(GATEWAY, RECEIPT);
        while (new BigInteger(receipt, 16).toByteArray().length % 8 == 0);
        assertEquals(0, merchant.setEncryptedReceipt(receipt));
    }

    @Test
    public void receiptsThatCannotBeOpenedOrVerifiedGiveTheirCodes() {
        CShroff2 merchant = new CShroff2(MERCHANT, LOG);
        // Empty input gives -15, input that isn't hex gives -16, and 16 hex digits (8 bytes) that
        // are no real envelope give -24.
        assertReceiptFails(merchant, "", -15);
        assertReceiptFails(merchant, "not hex", -16);
        assertReceiptFails(merchant, "0123456789abcdef", -24);
        // made for the merchant's key, opened by another party
        assertReceiptFails(new CShroff2(OTHER, LOG), seal(GATEWAY, RECEIPT), -12);
        // signed by a key that isn't the gateway's
        assertReceiptFails(merchant, seal(OTHER, RECEIPT), -17);
    }

    @Test
    public void everyErrorCodeHasAMessageAndTheLogSettingsAreSet() {
        // Codes are looked up as strings, from "-1" down to "-25".
        for (int code = -1; code >= -25; code--) {
            assertFalse("message for " + code, ErrorFile.getMsg(code + "").isEmpty());
        }
        for (String setting : new String[] {"LOG_LEVEL", "LOG_PATTERN", "LOG_FILENAME", "LOG_MAXFILESIZE", "LOG_BACKUPINDEX"}) {
            assertFalse(setting, ErrorFile.getMsg(setting).isEmpty());
        }
    }

/**
*   Encrypts the text in a new session over the key folder.
*/
    private static String seal(String keyPath, String text) {
        // A fresh session keeps the caller's session state untouched, and the assert stops the
        // test here rather than passing an empty envelope on.
        CShroff2 session = new CShroff2(keyPath, LOG);
        assertEquals(0, session.setPlainTextInvoice(text));
        return session.getEncryptedInvoice();
    }

    private static void assertSessionFails(String keyPath, int errorCode) {
        CShroff2 session = new CShroff2(keyPath, LOG);
        assertEquals(errorCode, session.getErrorCode());
        assertFalse(session.getErrorMsg().isEmpty());
    }

    private static void assertReceiptFails(CShroff2 session, String receipt, int errorCode) {
        assertEquals(errorCode, session.setEncryptedReceipt(receipt));
        assertFalse(session.getErrorMsg().isEmpty());
    }

    private static void copy(String from, String to) throws IOException {
        // Creates the target folder, since folders such as no-gateway-key exist only once a file
        // is copied into them.
        new File(to).getParentFile().mkdirs();
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String runMain(String option) throws Exception {
        // Runs main in a child JVM with the same java binary and classpath, with stderr merged
        // into stdout so that the usage text is captured; even an unknown option must exit with 0.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "miratro.CShroff2", option)
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can't block on a full pipe.
        String out = new String(java.getInputStream().readAllBytes());
        assertEquals(0, java.waitFor());
        return out;
    }
}
