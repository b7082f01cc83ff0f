/*
 * Stand-in for the client of the vendor's FastTrade web service (not served here), which delivers
 * a trade of plays from a sender's account to its recipients. It keeps what it receives instead:
 * each trade becomes a text file trade-N.txt in the folder named by the system property
 * "fasttrade.outbox" (default: the folder "fasttrade-outbox" in the working folder), with the
 * plays as the sender serialized them beside it in trade-N.plays, so what was sent can be seen
 * and read back.
 */
package com.wellarel.api.service.fasttrade;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

public class FastTradeClient {

    public static final String OUTBOX_PROPERTY = "fasttrade.outbox";

    public void sendTrade(String sender, List<String> recipients, String subject, String message,
                          String sport, Date date, List<String> playNames, byte[] plays) throws IOException {
        File outbox = new File(System.getProperty(OUTBOX_PROPERTY, "fasttrade-outbox"));
        if (!outbox.isDirectory() && !outbox.mkdirs())
            throw new IOException("Cannot create " + outbox.getAbsolutePath());
        File trade = File.createTempFile("trade-", ".txt", outbox);
        try (PrintWriter out = new PrintWriter(trade, "UTF-8")) {
            out.println("From: " + sender);
            out.println("To: " + String.join(", ", recipients));
            out.println("Subject: " + subject);
            out.println("Sport: " + sport);
            out.println("Date: " + date);
            out.println("Plays: " + String.join(", ", playNames));
            out.println();
            out.println(message);
        }
        String name = trade.getName();
        Files.write(new File(outbox, name.substring(0, name.length() - 4) + ".plays").toPath(), plays);
    }

}
