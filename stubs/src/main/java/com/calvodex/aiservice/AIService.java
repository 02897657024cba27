// Stand-in for the AI services (Zia and platform AI vendors): answers deterministically from the text it is given, on only when the setting ai.enabled is true.
package com.calvodex.aiservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The AI service: approval decisions read from reply text, a category picked by the words of a
 * request, short summaries. Nothing is learnt or remembered: the same text gives the same answer.
 */
public class AIService
{
	public static final String APPROVE = "Approve";
	public static final String REJECT = "Reject";
	public static final String NEED_CLARIFICATION = "Need Clarification";
	public static final String UNABLE_TO_PREDICT = "Unable to predict";

	private static final Pattern REJECT_WORDS = Pattern.compile("\\b(reject(ed|ing)?|declin(e|ed|ing)|den(y|ied)|disapprov(e|ed)|(not|n't|cannot|never)\\s+(be\\s+)?approv(e|ed|ing))\\b");
	private static final Pattern CLARIFY_WORDS = Pattern.compile("\\b(clarif\\w*|question\\w*|explain\\w*|more (info|information|details)|why)\\b");
	private static final Pattern APPROVE_WORDS = Pattern.compile("\\b(approv(e|ed|ing)|accept(ed)?|ok|okay|go ahead|agreed?|yes|fine|lgtm)\\b");

	private static AIService service = new AIService();

	private AIService()
	{
	}

	public static AIService getInstance()
	{
		return service;
	}

	/** The service answers only when the setting ai.enabled is true (default false). */
	public boolean isEnabled()
	{
		return Boolean.parseBoolean(ServiceDeskServer.getSetting("ai.enabled", "false"));
	}

	private void checkEnabled()
	{
		if(!isEnabled())
		{
			throw new IllegalStateException("The AI service is off (setting ai.enabled)");
		}
	}

	/**
	 * Reads an approver's reply: {"prediction": Approve | Reject | Need Clarification | Unable to
	 * predict, "predicted_content": the sentence that decided it}. The first sentence that says
	 * something decides; a refusal wins over the word "approve" in it, a question over a consent.
	 */
	public JSONObject predictApproval(String text)
	{
		checkEnabled();
		JSONObject result = new JSONObject();
		result.put("prediction", UNABLE_TO_PREDICT);
		result.put("predicted_content", "");
		for(String sentence : sentences(text))
		{
			String s = sentence.toLowerCase(Locale.ROOT);
			String prediction = null;
			if(REJECT_WORDS.matcher(s).find())
			{
				prediction = REJECT;
			}
			else if(s.endsWith("?") || CLARIFY_WORDS.matcher(s).find())
			{
				prediction = NEED_CLARIFICATION;
			}
			else if(APPROVE_WORDS.matcher(s).find())
			{
				prediction = APPROVE;
			}
			if(prediction != null)
			{
				result.put("prediction", prediction);
				result.put("predicted_content", sentence);
				break;
			}
		}
		return result;
	}

	/** The candidate whose words occur most often in the text; null when none occurs. */
	public String predictCategory(String text, Collection<String> candidates)
	{
		checkEnabled();
		String lower = " " + (text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ")) + " ";
		String best = null;
		int bestScore = 0;
		for(String candidate : candidates)
		{
			int score = 0;
			for(String word : candidate.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			{
				if(word.length() > 2 && lower.contains(" " + word + " "))
				{
					score++;
				}
			}
			if(score > bestScore)
			{
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/** The first three sentences of the text, at most 500 characters. */
	public String summarize(String text)
	{
		checkEnabled();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for(String sentence : sentences(text))
		{
			if(count == 3 || sb.length() + sentence.length() > 500)
			{
				break;
			}
			if(sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(sentence);
			count++;
		}
		return sb.toString();
	}

	private static List<String> sentences(String text)
	{
		List<String> list = new ArrayList<>();
		if(text == null)
		{
			return list;
		}
		for(String line : text.split("\\r?\\n"))
		{
			for(String sentence : line.split("(?<=[.!?])\\s+"))
			{
				String s = sentence.trim();
				if(!s.isEmpty())
				{
					list.add(s);
				}
			}
		}
		return list;
	}
}
