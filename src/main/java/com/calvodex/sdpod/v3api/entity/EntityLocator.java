/*
 * Turns an API path into a URIParseResult naming the entity, record id, navigation chain and any
 * convenience operation. parse normalizes the path and resolves the first token through
 * EntityMetaData as a top-level plural name. It then walks the remaining tokens, each one either
 * setting the id, stepping into a child entity with a new NavigationInfo chained to the previous
 * one, or ending the walk as an operation. getURIParseResult wraps parse for callers that want
 * null instead of an exception.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Finds the entity, handler and navigation of a v3 API path.
 *
 * A path is /{plural}[/{id}][/{child}[/{id}]...][/{operation}[/{param}]], with or without the
 * leading "/api/v3". The first segment is the plural name of a top-level entity. After it, a
 * number is the id of the current record, the name of a child link field of the current entity
 * moves to that sub-entity (e.g. requests/5/notes), the name of a reference field asks for the
 * allowed values of that field (e.g. requests/technician: the entity becomes the referred one and
 * the operation "allowed_values"), and any other name is a convenience operation, followed by an
 * optional parameter.
 */
public class EntityLocator
{
	private static Logger logger = Logger.getLogger(EntityLocator.class.getName());

	/**
	 * Compared after leading slashes are removed, so it carries no leading slash.
	 */
	public static final String API_PREFIX = "api/v3/";

	private EntityLocator()
	{
	}

	public static APIHandler getEntityHandler(Object entity)
	{
		Entity ent = Entity.getByName(entity);
		return ent == null ? null : ent.getHandlerInstance();
	}

	/**
	 * The parsed path, or null when the path does not name a known entity.
	 */
	public static URIParseResult getURIParseResult(String path)
	{
		try
		{
			return parse(path);
		}
		catch(SDPAPIException e)
		{
			logger.log(Level.FINE, "Invalid API path " + path, e);
			return null;
		}
	}

	/**
	 * Parses a path; an unknown entity or a malformed path gives SDPAPIException 4007.
	 */
	public static URIParseResult parse(String path) throws SDPAPIException
	{
		if(path == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		// E.g. "/api/v3/requests/5/notes/7?x=1" loses its query, leading slash and prefix, leaving
		// requests, 5, notes, 7: requests sets the entity, 5 its id, and if notes is a child link
		// field the walk moves to its entity with the id reset, so 7 becomes that record's id.
		String cleanPath = path;
		int query = cleanPath.indexOf('?');
		if(query >= 0)
		{
			cleanPath = cleanPath.substring(0, query);
		}
		while(cleanPath.startsWith("/"))
		{
			cleanPath = cleanPath.substring(1);
		}
		if(cleanPath.startsWith(API_PREFIX))
		{
			cleanPath = cleanPath.substring(API_PREFIX.length());
		}
		List<String> tokens = new ArrayList<>();
		// Empty tokens from doubled or trailing slashes are dropped, so "requests//5/" reads as
		// requests, 5.
		for(String token : cleanPath.split("/"))
		{
			if(!token.isEmpty())
			{
				tokens.add(token);
			}
		}
		if(tokens.isEmpty())
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		URIParseResult result = new URIParseResult();
		// The stored path is the normalized one, without query, prefix or empty segments.
		result.path = "/" + String.join("/", tokens);
		result.firstTokenInPath = tokens.get(0);
		Entity current = EntityMetaData.getInstance().getTopLevelEntity(tokens.get(0));
		if(current == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		Long currentId = null;
		NavigationInfo nav = null;
		for(int i = 1; i < tokens.size(); i++)
		{
			String token = tokens.get(i);
			Long number = toLong(token);
			if(number != null)
			{
				// Two numbers without a field between them, such as requests/5/6, are rejected.
				if(currentId != null)
				{
					throw new SDPAPIException("sdp.api.error.4007", 4007);
				}
				currentId = number;
				continue;
			}
			Field field = current.getFieldByName(token);
			if(field != null && field.isChildLink() && field.getRefEntity() != null)
			{
				// Each step keeps the entity and id it left from, chained to the earlier step,
				// then continues in the referred entity with no id.
				nav = new NavigationInfo(current, currentId, field, nav);
				current = field.getRefEntity();
				currentId = null;
				continue;
			}
			// A reference counts as allowed-values navigation only when its name is not also a
			// default operation name; otherwise the token falls through to the operation branch
			// below.
			if(field != null && field.isReference() && field.getRefEntity() != null && PreDefaultEntityHandler.DefaultOperations.getOperation(token) == null)
			{
				nav = new NavigationInfo(current, currentId, field, nav);
				current = field.getRefEntity();
				currentId = null;
				result.convenienceOperationName = "allowed_values";
				// Only the next token is read as the parameter, then the walk stops.
				if(i + 1 < tokens.size())
				{
					result.convenienceOperationParam = tokens.get(i + 1);
				}
				break;
			}
			PreDefaultEntityHandler.DefaultOperations defaultOp = PreDefaultEntityHandler.DefaultOperations.getOperation(token);
			// A default operation's own name is used when the token matches one; any other token
			// is passed through as the operation name.
			result.convenienceOperationName = defaultOp != null ? defaultOp.getOperationName() : token;
			if(i + 1 < tokens.size())
			{
				result.convenienceOperationParam = tokens.get(i + 1);
				// An operation takes at most one parameter, so requests/5/op/a/b fails.
				if(i + 2 < tokens.size())
				{
					throw new SDPAPIException("sdp.api.error.4007", 4007);
				}
			}
			break;
		}
		result.entity = current;
		result.entityId = currentId;
		result.navigationInfo = nav;
		return result;
	}

	private static Long toLong(String token)
	{
		// Only all-digit tokens of 1 to 19 characters count as ids; anything else is treated as a
		// name.
		if(token.isEmpty() || token.length() > 19)
		{
			return null;
		}
		for(int i = 0; i < token.length(); i++)
		{
			if(!Character.isDigit(token.charAt(i)))
			{
				return null;
			}
		}
		return Long.valueOf(token);
	}
}
