/*
 * Polls the mailbox on a schedule and routes each mail to the approval handler or the default
 * handler. startFetching sets up one shared daemon scheduler that builds a fresh fetcher for every
 * run. fetchMails lists the inbox, wraps each file in an IncomingMail, has process pick a handler
 * under the default help desk and the system user, then marks the file with its outcome.
 * moveMailsToInbox and getSampleMail work on the same mail server folders, for retries and for
 * configuration.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mailserver.MailMessage;
import com.calvodex.mailserver.MailServer;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.DefaultMailHandler;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Reads the help desk's mailbox (the mail server's incoming folder, setting mail.incoming.dir)
 * and hands every mail to its handler: an approver's reply to an approval mail goes to
 * ApprovalMailHandler, any other mail to DefaultMailHandler. A handled mail is moved out of the
 * inbox; a mail that fails goes to the error folder and raises the mail processing error flag.
 */
public class MailFetcher {
    private static Logger logger = Logger.getLogger(MailFetcher.class.getName());

    /**
     * Shared by all fetchers; non-null means fetching has started.
     */
    private static ScheduledExecutorService fetchTimer = null;

    private final MailServer server;
    private final String mailServerName;
    private final String authType;

    private MailFetcher(MailServer server, String mailServerName, String authType) {
        this.server = server;
        this.mailServerName = mailServerName;
        this.authType = authType;
    }

    /** The fetcher of the configured mailbox. */
    public static MailFetcher getFetcherClass() {
        // Each call builds a new fetcher on the same MailServer instance.
        return new MailFetcher(MailServer.getInstance(), null, null);
    }

    /**
     * The fetcher for a mail server and sign-in type being configured. The mail server stand-in
     * is one folder and takes no sign-in, so both only name the fetcher in the log.
     */
    public static MailFetcher getFetcherClass(String mailServer, String authType) {
        return new MailFetcher(MailServer.getInstance(), mailServer, authType);
    }

    /**
     * Fetches the mailbox now and then every mail.fetch.interval seconds (default 60) on a
     * background thread. Calling it again does nothing.
     */
    public static synchronized void startFetching() {
        if (fetchTimer != null) {
            return;
        }
        // The interval is read before the timer is created, so a non-numeric interval throws
        // NumberFormatException and leaves fetching unstarted for a later call to retry.
        long interval = Long.parseLong(ServiceDeskServer.getSetting("mail.fetch.interval", "60"));
        fetchTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MailFetcher");
            // A daemon thread, so fetching does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the next run starts interval seconds after the last one ends, so
        // runs never overlap: with 60, a 20-second fetch gives a start every 80 seconds.
        fetchTimer.scheduleWithFixedDelay(() -> {
            try {
                getFetcherClass().fetchMails();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Mail fetching failed", t);
            }
        }, 0, interval, TimeUnit.SECONDS);
        logger.log(Level.INFO, "Mail fetching started, every {0} s from {1}", new Object[]{interval, MailServer.getInstance().getIncomingDir()});
    }

    /** Processes every mail of the inbox; returns how many were handled. */
    public synchronized int fetchMails() throws MailException {
        List<Path> files;
        try {
            // A listing failure throws before any mail is touched.
            files = server.listIncoming();
        } catch (IOException e) {
            throw new MailException("The mailbox " + server.getIncomingDir() + " cannot be read", e);
        }
        int handled = 0;
        for (Path file : files) {
            boolean ok = false;
            try {
                // Reading, building and handling share one try, so a failure in any of them leaves
                // ok false.
                IncomingMail incomingMail = new IncomingMail(server.read(file));
                process(incomingMail);
                ok = true;
                handled++;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Mail " + file.getFileName() + " could not be processed", e);
                // The flag is raised for each failed mail, and the loop goes on with the next
                // file.
                MailAPI.getInstance().setMailProcessingErrorFlag();
            }
            try {
                // Called for every file with its outcome, handled or not; a failure here throws
                // and leaves the remaining files for a later fetch.
                server.markRead(file, ok);
            } catch (IOException e) {
                throw new MailException("The mail " + file + " cannot be moved out of the mailbox", e);
            }
        }
        // Only handled mails count: three files with the second failing give 2.
        return handled;
    }

    private void process(IncomingMail incomingMail) throws Exception {
        // The thread's help desk and user are saved here and restored in finally, so the thread is
        // left as it was even when a handler throws.
        Long previousPortal = MDHThreadLocal.getHelpdesk();
        Object previousUser = MDHThreadLocal.getUserId();
        try {
            // Handlers run in the default help desk as the system user.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            logger.log(Level.INFO, "Processing mail {0} from {1}", new Object[]{incomingMail.getMessageId(), incomingMail.getFromAddress()});

            HashMap approvalMap = ApprovalMailHandler.getInstance().getApprovalId(incomingMail);
            String approverEmail = (String) approvalMap.get("approverEmail");
            // The sender must match the approver's address, ignoring case; only a match together
            // with a non-empty map sends the mail to approval handling.
            boolean fromApprover = approverEmail != null && approverEmail.equalsIgnoreCase(incomingMail.getFromAddress());
            if (!approvalMap.isEmpty() && fromApprover) {
                incomingMail.approvalMap = approvalMap;
                incomingMail.module = (String) approvalMap.get("module");
                incomingMail.isApproverReply = Boolean.TRUE;
                // Boolean.TRUE.equals turns a null answer into false.
                incomingMail.isApprovalViaZiaEnabled = Boolean.TRUE.equals(AIUtil.isZiaApprovalEnabled());
                incomingMail.isApprovalViaPlatformAIEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
                ApprovalMailHandler.getInstance().handleMailObject(incomingMail);
            } else {
                // A reply to an approval mail from someone else than the approver still belongs
                // to the approval's record.
                incomingMail.approvalMap = approvalMap;
                incomingMail.isApproverReply = Boolean.FALSE;
                DefaultMailHandler.getInstance().handleMailObject(incomingMail);
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(previousPortal);
            // A previous user that is not a Long is restored as null.
            MDHThreadLocal.setUserId(previousUser instanceof Long ? (Long) previousUser : null);
        }
    }

    /**
     * Moves the mails that failed back into the inbox so that the next fetch tries them again.
     * Answers {"moved": n, "failed": m}.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException {
        HashMap<String, Integer> result = new HashMap<>();
        int moved = 0;
        int failed = 0;
        try {
            // A file that cannot be moved is counted as failed and the rest are still tried: five
            // files with one failure give moved 4, failed 1.
            for (Path file : server.listErrors()) {
                try {
                    server.moveToInbox(file);
                    moved++;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Mail " + file + " could not be moved to the inbox", e);
                    failed++;
                }
            }
        } catch (IOException e) {
            throw new MailException("The error folder of the mailbox cannot be read", e);
        }
        result.put("moved", moved);
        result.put("failed", failed);
        return result;
    }

    /**
     * The oldest unread mail of the mailbox, left unread: from, to, subject, message_id and
     * content. Empty when the mailbox holds no mail.
     */
    public HashMap<String, String> getSampleMail() throws MailException {
        HashMap<String, String> sample = new HashMap<>();
        try {
            // The server name and sign-in type appear only in this log line.
            logger.log(Level.INFO, "Reading a sample mail (server {0}, sign-in {1})", new Object[]{mailServerName, authType});
            List<Path> files = server.listIncoming();
            if (files.isEmpty()) {
                return sample;
            }
            // The first file in listIncoming's order is read but not marked, so the next fetch
            // still processes it.
            MailMessage mail = server.read(files.get(0));
            IncomingMail incomingMail = new IncomingMail(mail);
            sample.put("from", incomingMail.getFromAddress());
            sample.put("to", incomingMail.getToAddress());
            sample.put("subject", incomingMail.getSubject());
            sample.put("message_id", incomingMail.getMessageId());
            sample.put("content", incomingMail.htmlContent);
        } catch (IOException e) {
            throw new MailException("The mailbox " + server.getIncomingDir() + " cannot be read", e);
        }
        return sample;
    }
}
