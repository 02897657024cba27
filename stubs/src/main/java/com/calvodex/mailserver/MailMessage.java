// Stand-in for the mail server's message format: one RFC 822 / MIME mail as read from or written to an .eml file.
package com.calvodex.mailserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mail: its headers (in file order, names matched without case) and its text and HTML bodies.
 * Message ids are kept without the angle brackets that the headers carry.
 */
public class MailMessage
{
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
	private static final Pattern MESSAGE_ID = Pattern.compile("<([^<>\\s]+)>");

	private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
	private String textBody;
	private String htmlBody;

	public MailMessage()
	{
	}

	public String getHeader(String name)
	{
		for(Map.Entry<String, String> e : headers.entrySet())
		{
			if(e.getKey().equalsIgnoreCase(name))
			{
				return e.getValue();
			}
		}
		return null;
	}

	public void setHeader(String name, String value)
	{
		String existing = null;
		for(String key : headers.keySet())
		{
			if(key.equalsIgnoreCase(name))
			{
				existing = key;
				break;
			}
		}
		if(existing != null)
		{
			headers.remove(existing);
		}
		if(value != null)
		{
			headers.put(name, value);
		}
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public String getSubject()
	{
		return getHeader("Subject");
	}

	public String getFrom()
	{
		return getHeader("From");
	}

	public String getTo()
	{
		return getHeader("To");
	}

	public String getCc()
	{
		return getHeader("Cc");
	}

	public String getBcc()
	{
		return getHeader("Bcc");
	}

	public String getMessageId()
	{
		return firstId(getHeader("Message-ID"));
	}

	public String getInReplyTo()
	{
		return firstId(getHeader("In-Reply-To"));
	}

	/** The ids of the References header, oldest first. */
	public List<String> getReferences()
	{
		return ids(getHeader("References"));
	}

	public String getTextBody()
	{
		return textBody;
	}

	public void setTextBody(String textBody)
	{
		this.textBody = textBody;
	}

	public String getHtmlBody()
	{
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody)
	{
		this.htmlBody = htmlBody;
	}

	/** The bare mail address of a header value such as {@code "Ann Lee" <ann@example.com>}. */
	public static String address(String headerValue)
	{
		List<String> all = addresses(headerValue);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Every bare mail address of an address-list header value. */
	public static List<String> addresses(String headerValue)
	{
		List<String> list = new ArrayList<>();
		if(headerValue == null)
		{
			return list;
		}
		for(String part : headerValue.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
		{
			String p = part.trim();
			int lt = p.lastIndexOf('<');
			int gt = p.lastIndexOf('>');
			if(lt >= 0 && gt > lt)
			{
				p = p.substring(lt + 1, gt).trim();
			}
			if(!p.isEmpty() && p.contains("@"))
			{
				list.add(p);
			}
		}
		return list;
	}

	private static String firstId(String value)
	{
		List<String> list = ids(value);
		return list.isEmpty() ? (value == null || value.trim().isEmpty() ? null : value.trim()) : list.get(0);
	}

	private static List<String> ids(String value)
	{
		List<String> list = new ArrayList<>();
		if(value != null)
		{
			Matcher m = MESSAGE_ID.matcher(value);
			while(m.find())
			{
				list.add(m.group(1));
			}
		}
		return list;
	}

	/** Reads a mail from the text of an .eml file. */
	public static MailMessage parse(byte[] raw)
	{
		MailMessage mail = new MailMessage();
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		Part part = Part.parse(text);
		for(Map.Entry<String, String> e : part.headers.entrySet())
		{
			mail.headers.put(e.getKey(), decodeWords(e.getValue()));
		}
		mail.collectBodies(part);
		return mail;
	}

	private void collectBodies(Part part)
	{
		String type = part.contentType();
		if(type.startsWith("multipart/"))
		{
			for(Part child : part.children())
			{
				collectBodies(child);
			}
			return;
		}
		String disposition = part.header("Content-Disposition");
		if(disposition != null && disposition.toLowerCase(Locale.ROOT).startsWith("attachment"))
		{
			return;
		}
		if(type.equals("text/html") && htmlBody == null)
		{
			htmlBody = part.decodedText();
		}
		else if(type.equals("text/plain") && textBody == null)
		{
			textBody = part.decodedText();
		}
	}

	/** Writes the mail as RFC 822 text with CRLF line ends; one body, UTF-8, quoted-printable. */
	public byte[] toEml()
	{
		StringBuilder sb = new StringBuilder();
		if(getHeader("Message-ID") == null)
		{
			setHeader("Message-ID", "<" + newMessageId() + ">");
		}
		if(getHeader("Date") == null)
		{
			setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
		}
		setHeader("MIME-Version", "1.0");
		boolean html = htmlBody != null;
		setHeader("Content-Type", (html ? "text/html" : "text/plain") + "; charset=UTF-8");
		setHeader("Content-Transfer-Encoding", "quoted-printable");
		for(Map.Entry<String, String> e : headers.entrySet())
		{
			sb.append(e.getKey()).append(": ").append(encodeWords(e.getValue())).append("\r\n");
		}
		sb.append("\r\n");
		sb.append(quotedPrintable(html ? htmlBody : (textBody == null ? "" : textBody)));
		sb.append("\r\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public static String newMessageId()
	{
		return UUID.randomUUID().toString().replace("-", "") + "@servicedesk.local";
	}

	private static String encodeWords(String value)
	{
		for(int i = 0; i < value.length(); i++)
		{
			if(value.charAt(i) > 126 || value.charAt(i) < 32)
			{
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "?=";
			}
		}
		return value;
	}

	private static String quotedPrintable(String text)
	{
		byte[] bytes = text.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		int lineLength = 0;
		for(byte b : bytes)
		{
			int c = b & 0xff;
			if(c == '\n')
			{
				out.append("\r\n");
				lineLength = 0;
				continue;
			}
			String piece = (c >= 33 && c <= 126 && c != '=') || c == ' ' ? String.valueOf((char) c) : String.format("=%02X", c);
			if(lineLength + piece.length() > 75)
			{
				out.append("=\r\n");
				lineLength = 0;
			}
			out.append(piece);
			lineLength += piece.length();
		}
		return out.toString();
	}

	static String decodeWords(String value)
	{
		if(value == null || !value.contains("=?"))
		{
			return value;
		}
		Matcher m = ENCODED_WORD.matcher(value.replaceAll("\\?=\\s+=\\?", "?==?"));
		StringBuilder sb = new StringBuilder();
		while(m.find())
		{
			String decoded;
			try
			{
				Charset cs = Charset.forName(m.group(1));
				byte[] bytes = "B".equalsIgnoreCase(m.group(2)) ? Base64.getMimeDecoder().decode(m.group(3)) : decodeQuotedPrintable(m.group(3).replace('_', ' '));
				decoded = new String(bytes, cs);
			}
			catch(Exception e)
			{
				decoded = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static byte[] decodeQuotedPrintable(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '=')
			{
				if(i + 1 < text.length() && text.charAt(i + 1) == '\n')
				{
					i += 1;
					continue;
				}
				if(i + 2 < text.length() && text.charAt(i + 1) == '\r' && text.charAt(i + 2) == '\n')
				{
					i += 2;
					continue;
				}
				if(i + 2 < text.length())
				{
					try
					{
						out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
						i += 2;
						continue;
					}
					catch(NumberFormatException e)
					{
						// a lone '=' is kept as it is
					}
				}
			}
			out.write(c & 0xff);
		}
		return out.toByteArray();
	}

	/** One MIME entity: headers and raw body (ISO-8859-1 text, so bytes survive). */
	private static class Part
	{
		final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
		String body;

		static Part parse(String text)
		{
			Part p = new Part();
			String normal = text.replace("\r\n", "\n");
			int split = normal.indexOf("\n\n");
			String head = split >= 0 ? normal.substring(0, split) : normal;
			p.body = split >= 0 ? normal.substring(split + 2) : "";
			String name = null;
			StringBuilder value = new StringBuilder();
			for(String line : head.split("\n"))
			{
				if((line.startsWith(" ") || line.startsWith("\t")) && name != null)
				{
					value.append(' ').append(line.trim());
					continue;
				}
				if(name != null)
				{
					p.headers.put(name, value.toString());
				}
				int colon = line.indexOf(':');
				if(colon > 0)
				{
					name = line.substring(0, colon).trim();
					value = new StringBuilder(line.substring(colon + 1).trim());
				}
				else
				{
					name = null;
				}
			}
			if(name != null)
			{
				p.headers.put(name, value.toString());
			}
			return p;
		}

		String header(String name)
		{
			for(Map.Entry<String, String> e : headers.entrySet())
			{
				if(e.getKey().equalsIgnoreCase(name))
				{
					return e.getValue();
				}
			}
			return null;
		}

		String contentType()
		{
			String ct = header("Content-Type");
			if(ct == null)
			{
				return "text/plain";
			}
			return ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
		}

		String param(String headerValue, String param)
		{
			if(headerValue == null)
			{
				return null;
			}
			Matcher m = Pattern.compile(";\\s*" + param + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(headerValue);
			if(m.find())
			{
				return m.group(2) != null ? m.group(2) : m.group(1);
			}
			return null;
		}

		List<Part> children()
		{
			List<Part> list = new ArrayList<>();
			String boundary = param(header("Content-Type"), "boundary");
			if(boundary == null)
			{
				return list;
			}
			String delimiter = "--" + boundary;
			String[] pieces = body.split("(?m)^" + Pattern.quote(delimiter));
			for(int i = 1; i < pieces.length; i++)
			{
				String piece = pieces[i];
				if(piece.startsWith("--"))
				{
					break;
				}
				if(piece.startsWith("\n"))
				{
					piece = piece.substring(1);
				}
				list.add(Part.parse(piece));
			}
			return list;
		}

		String decodedText()
		{
			String encoding = header("Content-Transfer-Encoding");
			encoding = encoding == null ? "7bit" : encoding.trim().toLowerCase(Locale.ROOT);
			byte[] bytes;
			if("base64".equals(encoding))
			{
				bytes = Base64.getMimeDecoder().decode(body.trim());
			}
			else if("quoted-printable".equals(encoding))
			{
				bytes = decodeQuotedPrintable(body);
			}
			else
			{
				bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			}
			String charset = param(header("Content-Type"), "charset");
			Charset cs = StandardCharsets.UTF_8;
			try
			{
				if(charset != null)
				{
					cs = Charset.forName(charset);
				}
			}
			catch(Exception e)
			{
				cs = StandardCharsets.UTF_8;
			}
			String s = new String(bytes, cs);
			return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
		}
	}
}
