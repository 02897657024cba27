// Stand-in for the mail server (incoming mailbox and outgoing relay): a folder of .eml files is the inbox, sent mail is written as .eml files to an outbox folder.
package com.calvodex.mailserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The mailbox folder (setting {@code mail.incoming.dir}) holds the unread mails as *.eml files; a
 * read mail is moved to its "processed" sub-folder, a mail that could not be handled to its
 * "error" sub-folder. Sent mails go to the folder of setting {@code mail.outbox.dir}.
 */
public class MailServer
{
	private static Logger logger = Logger.getLogger(MailServer.class.getName());

	public static final String PROCESSED_FOLDER = "processed";
	public static final String ERROR_FOLDER = "error";

	private static MailServer server = null;

	private final Path incomingDir;
	private final Path outboxDir;

	public MailServer(Path incomingDir, Path outboxDir)
	{
		this.incomingDir = incomingDir;
		this.outboxDir = outboxDir;
	}

	/** The server of the settings file. */
	public static synchronized MailServer getInstance()
	{
		if(server == null)
		{
			server = new MailServer(Paths.get(ServiceDeskServer.getSetting("mail.incoming.dir", "data/mail/incoming")),
					Paths.get(ServiceDeskServer.getSetting("mail.outbox.dir", "data/mail/outbox")));
		}
		return server;
	}

	public Path getIncomingDir()
	{
		return incomingDir;
	}

	public Path getOutboxDir()
	{
		return outboxDir;
	}

	/** The unread mails, oldest file first. */
	public List<Path> listIncoming() throws IOException
	{
		return list(incomingDir);
	}

	/** The mails that could not be handled. */
	public List<Path> listErrors() throws IOException
	{
		return list(incomingDir.resolve(ERROR_FOLDER));
	}

	private List<Path> list(Path dir) throws IOException
	{
		List<Path> files = new ArrayList<>();
		if(!Files.isDirectory(dir))
		{
			return files;
		}
		try(Stream<Path> s = Files.list(dir))
		{
			s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".eml")).forEach(files::add);
		}
		files.sort((a, b) -> {
			try
			{
				int c = Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b));
				return c != 0 ? c : a.getFileName().compareTo(b.getFileName());
			}
			catch(IOException e)
			{
				return a.getFileName().compareTo(b.getFileName());
			}
		});
		return files;
	}

	public MailMessage read(Path file) throws IOException
	{
		return MailMessage.parse(Files.readAllBytes(file));
	}

	/** Moves a read mail out of the inbox: to "processed", or to "error" when it failed. */
	public Path markRead(Path file, boolean handled) throws IOException
	{
		Path target = incomingDir.resolve(handled ? PROCESSED_FOLDER : ERROR_FOLDER);
		Files.createDirectories(target);
		return Files.move(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Moves a mail of the "error" folder back into the inbox. */
	public Path moveToInbox(Path errorFile) throws IOException
	{
		return Files.move(errorFile, incomingDir.resolve(errorFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Sends a mail: writes it to the outbox folder and returns its Message-ID (without angle
	 * brackets). A mail needs at least one To, Cc or Bcc address.
	 */
	public String send(MailMessage mail) throws IOException
	{
		if(MailMessage.addresses(mail.getTo()).isEmpty() && MailMessage.addresses(mail.getCc()).isEmpty() && MailMessage.addresses(mail.getBcc()).isEmpty())
		{
			throw new IOException("No recipient address given");
		}
		String messageId = mail.getMessageId();
		if(messageId == null)
		{
			messageId = MailMessage.newMessageId();
			mail.setHeader("Message-ID", "<" + messageId + ">");
		}
		Files.createDirectories(outboxDir);
		String name = System.currentTimeMillis() + "-" + messageId.replaceAll("[^A-Za-z0-9._-]", "_") + ".eml";
		Path temp = outboxDir.resolve(name + ".tmp");
		Files.write(temp, mail.toEml());
		Files.move(temp, outboxDir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		logger.log(Level.INFO, "Mail {0} written to the outbox: {1}", new Object[]{messageId, name});
		return messageId;
	}
}
