/*
 * Example: the merchant's part in one exchange with the IPG, for a work folder that ends in "/".
 * The IPG, a payment server, is not rebuilt: a stand-in, a second CShroff2 over the IPG's key
 * pair, opens the invoice and answers with an encrypted receipt.
 * Run after the build: java -cp "target/classes:target/lib/*" example/Exchange.java /tmp/ipg-example/
 */
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.nio.file.Files;
import java.nio.file.Paths;

import miratro.CShroff2;
import miratro.MyKeyPairGenerator;

public class Exchange {
    public static void main(String[] args) throws Exception {
        String merchant = args[0] + "merchant/", ipg = args[0] + "ipg/", log = args[0] + "log/";
        new MyKeyPairGenerator(merchant).doKeypairGeneration();
        new MyKeyPairGenerator(ipg).doKeypairGeneration();
        Files.copy(Paths.get(ipg + "mypubkey.txt"), Paths.get(merchant + "ipgpubkey.txt"), REPLACE_EXISTING);
        Files.copy(Paths.get(merchant + "mypubkey.txt"), Paths.get(ipg + "ipgpubkey.txt"), REPLACE_EXISTING);

        CShroff2 shop = new CShroff2(merchant, log);
        System.out.println("Merchant session: " + shop.getErrorCode());
        System.out.println("Invoice encrypted: " + shop.setPlainTextInvoice("<invoice><order_id>1001</order_id>"
                + "<amount>25.00</amount><card_number>4111111111111111</card_number><cvc>123</cvc>"
                + "<exp_month>12</exp_month><exp_year>2028</exp_year></invoice>"));

        // The IPG's stand-in opens the invoice and answers with a receipt encrypted for the merchant
        CShroff2 gateway = new CShroff2(ipg, log);
        System.out.println("IPG session: " + gateway.getErrorCode());
        System.out.println("IPG opened the invoice: " + gateway.setEncryptedReceipt(shop.getEncryptedInvoice()));
        System.out.println("IPG encrypted the receipt: " + gateway.setPlainTextInvoice(
                "<receipt><order_id>1001</order_id><status>APPROVED</status></receipt>"));

        System.out.println("Receipt decrypted: " + shop.setEncryptedReceipt(gateway.getEncryptedInvoice()));
        System.out.println("Receipt: " + shop.getPlainTextReceipt());
    }
}
