package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler{

   private IntegrationUtil integrationUtil;
   private SDPBotUtil sdpBotUtil;
   private Logger logger;
   private Long serviceID;
   private JSONObject serviceConfigObject;
   private JSONObject userRequestObject;
   private ZiaPluginUtil ziaPluginUtil;

   /*+
    * This function builds the overview card.
    * The card contains:
    * - The portal's logo and name
    * - Pending Approvals
    * - List of requests that belong to the user
    * - Button to create a request
    * - Button to start a chat
    */
   public JSONObject constructOverviewCardObject(JSONObject requestObj, JSONArray approvalArray, Long userID, Long portalID) throws Exception{

      JSONArray actionArray;
      JSONArray bodyArray = new JSONArray();
      SDResourceBundle bnd = new SDResourceBundle(userID);

      // The logo path is the hosted domain plus "esm-" and the portal short name. For a portal
      // with short name "it", that gives the hosted domain followed by
      // /custom/customimages/integration/esm-it.png.
      String portalURL =serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/esm-"+MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID)+".png";

      JSONObject column = constructColumn(new JSONArray().put(constructImage("Default","Small",portalURL)),"auto");
      JSONArray columns = new JSONArray().put(column);

      column = constructColumn(new JSONArray().put(constructTextBlock("Medium","Bolder",MDHSettings.getInstance().getHelpdeskName(portalID),true)),"stretch");

      columns.put(column);
      bodyArray.put(constructColumnSet(columns));
      // Users without a name are greeted as "Guest".
      bodyArray.put(constructTextBlock("Hey "+SDUtil.getUserName(userID,"Guest")+" \uD83D\uDC4B","ExtraLarge","Center"));

      // The pending approvals section is added only when there is at least one approval.
      if(approvalArray.length() > 0)
      {
         JSONArray itemArray = new JSONArray();

         itemArray.put(constructTextBlock(bnd.getString("sdp.purchase.status.pendingapproval"),"Bolder","Default","Center",false,true));

         JSONArray requestApprovals = new JSONArray();
         JSONArray purchaseRequestApprovals = new JSONArray();
         JSONArray purchaseOrderApprovals = new JSONArray();
         JSONArray changeApprovals = new JSONArray();
         approvalArray.length();
         HashMap<String,JSONArray>  cmApprovals = new HashMap<String,JSONArray>();
         HashMap<String,String>  cmDisplyName = new HashMap<String,String>();
         String module;
         for(int iterate=0; iterate < approvalArray.length(); iterate++)
         {
            JSONObject approvalObject = approvalArray.getJSONObject(iterate);
            String entity = approvalObject.getString("associated_entity");
            JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
            // The subject falls back to the entity's name, then to "No Subject". Changes and
            // custom modules replace it with their title, and getString throws if that title is
            // absent.
            String entitySubject = entityObject.optString("subject",entityObject.optString("name","No Subject"));
            Long entityID = entityObject.getLong("id");
            Long entityPortalID = approvalObject.getLong("portal_id");
            Long approvalID = approvalObject.getLong("id");
            Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");
            String entityLink = "";
            // The module lookup runs under the approval's own portal, because custom modules are
            // resolved per helpdesk. The previous helpdesk is restored in the finally block, so
            // later lookups and the caller see the original helpdesk even if the lookup throws.
            Long prevModulePortalID = MDHThreadLocal.getHelpdesk();
            try {
               MDHThreadLocal.setHelpdeskId(entityPortalID);
                module = (SDModuleUtil.getModuleDetails(entity) != null && SDModuleUtil.getModuleDetails(entity).isCustomModule()) ? "custom_module" : entity;
            }
            finally {
               MDHThreadLocal.setHelpdeskId(prevModulePortalID);
            }

            // There is no default branch, so an approval whose module is not one of these five
            // adds no link and does not appear in the card.
            switch (module){

               case "request" :
                  // Under an MSP licence the web URL is resolved per request, because requests can
                  // live under different hosts. Otherwise the shared web URL is used.
                  String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+modifiedURL+"/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+entityPortalID+")";
                  requestApprovals.put(entityLink);
                  break;

               case "purchase_request" :
                  entityLink ="[#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+entityPortalID+")";
                  purchaseRequestApprovals.put(entityLink);
                  break;

               case "purchase_order" :
                  entityLink ="[#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+entityPortalID+")";
                  purchaseOrderApprovals.put(entityLink);
                  break;

               case "change" :
                  entitySubject = entityObject.getString("title");
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/print?entity_id="+entityID+"&module=change&externalframe=true&"+"approvals_level="+approvalLevel+"&approval="+approvalID+"&PORTALID="+entityPortalID+")";
                  changeApprovals.put(entityLink);
                  break;

               case "custom_module":
                  entitySubject = entityObject.getString("title");
                  // Custom module links are grouped by entity name, so each custom module gets its
                  // own heading with a count. The display name is taken from the first approval
                  // seen for that entity.
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/modules/"+entityObject.getString("cm_api_plural_name")+"/"+entityID+")";                 if(cmApprovals.containsKey(entity)){
                  JSONArray cmArray = cmApprovals.get(entity);
                  cmArray.put(entityLink);
                  cmApprovals.put(entity, cmArray);
               }
               else{
                  JSONArray cmArray = new JSONArray();
                  cmArray.put(entityLink);
                  cmApprovals.put(entity, cmArray);
               }
                  if(! cmDisplyName.containsKey(entity)){
                     cmDisplyName.put(entity, entityObject.getString("cm_display_name"));
                  }
            }
         }

         if(requestApprovals.length() > 0){
            int requestApprovalsLength = requestApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("api.module.request")+" ("+requestApprovalsLength+")",false));
            for(int iter=0; iter < requestApprovalsLength; iter++)
            {
               itemArray.put(constructTextBlock(requestApprovals.getString(iter),"Default","Left"));
            }
         }

         if(purchaseRequestApprovals.length() > 0){
            int purchaseRequestApprovalsLength = purchaseRequestApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.purchase.request")+" ("+purchaseRequestApprovalsLength+")",false));
            for(int iter=0; iter < purchaseRequestApprovalsLength; iter++) {
               itemArray.put(constructTextBlock(purchaseRequestApprovals.getString(iter),"Default","Left"));
            }
         }

         if(purchaseOrderApprovals.length() > 0)
         {
            int purchaseOrderApprovalsLength = purchaseOrderApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.header.newpo")+" ("+purchaseOrderApprovalsLength+")",false));
            for(int iter=0; iter < purchaseOrderApprovalsLength; iter++)
            {
               itemArray.put(constructTextBlock(purchaseOrderApprovals.getString(iter),"Default","Left"));
            }
         }

         if(changeApprovals.length() > 0){
            int changeApprovalsLength = changeApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.report.task.module.change")+" ("+changeApprovalsLength+")",false));
            for(int iter=0; iter < changeApprovalsLength; iter++){
               itemArray.put(constructTextBlock(changeApprovals.getString(iter),"Default","Left"));
            }
         }

         if(cmApprovals.size() > 0 )
         {
            // HashMap gives no fixed order, so custom module sections can appear in any order.
            // They always follow the request, purchase request, purchase order and change
            // sections.
            for(String cm_module : cmApprovals.keySet())
            {
               JSONArray cmArray = cmApprovals.get(cm_module);
               itemArray.put(constructTextBlock("Default","Bolder",cmDisplyName.get(cm_module)+" ("+cmArray.length()+")",false));
               for(int iter=0; iter < cmArray.length(); iter++)
               {
                  itemArray.put(constructTextBlock(cmArray.getString(iter),"Default","Left"));
               }
            }
         }

         JSONObject containerObject = constructContainer(itemArray);
         containerObject.put("id","pendingApprovals");
         containerObject.put("separator",true);
         bodyArray.put(containerObject);

      }

      JSONArray requestArray = requestObj.getJSONArray("requests");

      if(requestArray.length() > 0)
      {
         // When the list has more rows than returned, the heading also links to the full
         // open-requests view for the current helpdesk.
         if(requestObj.getJSONObject("list_info").getBoolean("has_more_rows"))
         {
            bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests") +": ["+"("+bnd.getString("sdp.project.history.viewmore")+")"+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WOListView.do?viewName=Open_System&requestViewChanged=true&PORTALID="+MDHThreadLocal.getHelpdesk()+")","Bolder","Default","Center",false,true).put("separator",true));
         }
         else
         {
            bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests"),"Bolder","Default","Center",false,true).put("separator",true));
         }

         JSONObject richTextBlock;
         int requestArrayLength = requestArray.length();
         for(int iterate =0;iterate < requestArrayLength; iterate++)
         {
            JSONObject requestObject = requestArray.getJSONObject(iterate);
            columns = new JSONArray();

            if(requestObject.getBoolean("is_service_request"))
            {
               columns.put(constructColumn(new JSONArray().put(constructImage("default","Small",serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/service-default.png")),"auto"));
            }
            else
            {
               columns.put(constructColumn(new JSONArray().put(constructImage("default","Small",serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/incident-default.png")),"auto"));
            }

            JSONArray inlineArray = new JSONArray();
            // The submit action carries the request ID as a string in its id, and the data carries
            // the showRequest action with the numeric ID.
            inlineArray.put(constructTextRun("#"+requestObject.getLong("id")+" "+requestObject.getString("subject"),"default",constructAction("Action.Submit",requestObject.getString("id"),"default",new JSONObject().put("action","showRequest").put("id",requestObject.getLong("id")))));

            richTextBlock = constructRichTextBlock(inlineArray);
            columns.put(constructColumn(new JSONArray().put(richTextBlock),"auto"));
            bodyArray.put(constructColumnSet(columns));
         }
      }
      else
      {
         bodyArray.put(constructTextBlock("Default","Bolder",bnd.getString("common.entity.notavailable",new Object[] {bnd.getString("sdp.requests.viewrequest.openrequests")}),false).put("separator",true));
      }

      JSONObject actionSet = new JSONObject();
      actionSet.put("type","ActionSet");

      actionArray = new JSONArray();

      // The create button appears only for users with the CreateRequests role. The chat button
      // appears only for non-technicians who have requester chat enabled.
      if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userID))
      {
         actionArray.put(constructShowCardAction(bnd.getString("sdp.leftpanel.quickcreate.title"),"Positive",constructCreateRequestCard(userID, null, false, false)));
      }

      if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && ChatUtil.getInstance().isChatEnabled(userID,"Requester"))
      {
         actionArray.put(constructAction("Action.Submit",bnd.getString("zia.bot.chat.tech"),"Positive",new JSONObject("{'action':'chatWithTechnician'}")));
      }

      actionSet.put("actions",actionArray);
      actionSet.put("separator",true);
      JSONObject overviewCard = constructAdaptiveCard(bodyArray,actionArray);

      return new JSONObject().put("type","message").put("attachments",constructAttachArray(overviewCard)).put("action","sendActivity");
   }


   /*+
    * This function builds the portal selection card object.
    * The card contains a list of items, one for each accessible production portal of the user,
    * which sets that portal when tapped.
    */
   public JSONObject getPortalSelectionObject(Long userID)throws Exception
   {
      JSONObject cardObject = new JSONObject();
      JSONObject listCard = new JSONObject();
      JSONArray items = new JSONArray();
      Long portalID;
      String portalName, shortName, logoURL,encodedPortalName;
      Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
      Set portalSet = portalMap.keySet();
      // Map.keySet is a view backed by the map, so retainAll also removes the non-production
      // portals from portalMap itself. Only portals that are both accessible to the user and
      // production portals remain to be listed.
      portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
      JSONObject resultItem;
      JSONObject temp;
      JSONArray attachments;
      Iterator portalIterator = portalSet.iterator();
      while(portalIterator.hasNext())
      {
         // Keys are parsed through toString, but the lookup below uses this Long. The map's keys
         // must therefore be Long values, or get returns null and toString throws.
         portalID = new Long(portalIterator.next().toString());
         portalName = portalMap.get(portalID).toString();
         // The title shows the raw portal name, while the tap payload carries the HTML-encoded
         // name.
         encodedPortalName = XSSEncoder.getInstance().encodeHTML(portalName);
         shortName= MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID);
         logoURL = "/custom/customimages/integration/esm-"+shortName+".png";
         resultItem = new JSONObject();
         resultItem.put("type","resultItem");
         resultItem.put("icon",serviceConfigObject.optString("hostedDomain")+logoURL);
         resultItem.put("title",portalName);
         resultItem.put("tap",
                        new JSONObject().put("type","invoke").put("value",
            new JSONObject().put("action","setPortal").put("portalID",portalID).put("portalName",encodedPortalName)));
         items.put(resultItem);
      }

      listCard.put("title","Select your instance").put("items",items);
      // The Teams list card content type renders each result item as a tappable row.
      temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.list").put("content",listCard);
      attachments = new JSONArray().put(temp);
      cardObject.put("type","message").put("attachments",attachments).put("action","sendActivity");
      return cardObject;
   }


   public void handleAttachment(Long attID, Long attSize, String attName, String serviceName, Long userID)throws Exception
   {
      JSONObject postObj;
      JSONObject fileCard = new JSONObject();
      fileCard.put("description","Attachment from Technician");
      fileCard.put("sizeInBytes",attSize);
      // acceptContext carries the attachment ID, so the consent accept response can identify which
      // attachment to upload. rejectContext is left empty.
      fileCard.put("acceptContext",new JSONObject().put("attID",attID)).put("rejectContext",new JSONObject());
      // The Teams file consent card asks the user before the file is sent, and sizeInBytes is
      // shown to the user as the file size.
      JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.file.consent").put("content",fileCard).put("name",attName);
      JSONArray attachments = new JSONArray().put(temp);
      postObj = new JSONObject().put("type","message").put("attachments",attachments).put("action","sendActivity");
      Long serviceID = integrationUtil.getServiceID(serviceName);
   }


   /* This function handles the create request payload and eventually creates a request
    * Requests coming from Zia are created through ZiaPluginUtil; otherwise, or if that fails,
    * the request is created through the SDPBotUtil quickCreateRequest function
    */
   public JSONObject handleCreateRequest(JSONObject bodyObject, Long userID) throws Exception{

      JSONObject valueObject = bodyObject.getJSONObject("value");
      boolean fromZia = valueObject.optBoolean("fromZia", false);
      if(fromZia) {
         try {
            JSONObject requestDetails = new JSONObject();
            if(valueObject.has("subject")) {
               requestDetails.put("subject", valueObject.getString("subject"));
            }
            if(valueObject.has("description")) {
               requestDetails.put("description", valueObject.getString("description"));
            }
            if(valueObject.has("template_id")) {
               requestDetails.put("template_id", valueObject.getLong("template_id"));
            }
            JSONObject response = ziaPluginUtil.createRequest("msTeams", requestDetails, userID);
            // On status 2000 the prediction history is recorded and Zia is restarted before the
            // response card is built.
            if(response.getJSONObject("response_status").getLong("status_code") == 2000) {
               long request_id = response.getJSONObject("request").getLong("id");
               ziaPluginUtil.addPredictionHistory(request_id, userID, "msTeams");
               // restart Zia on successful prediction and request creation
               ziaPluginUtil.restartZia("msTeams",userID);
               return handleCreateRequestResponse(response, bodyObject, userID);
            }
         } catch (Exception e) {
            logger.severe("Error handling Zia request creation: "+e.getMessage());
         }
      }
      JSONObject responseObj = new JSONObject();
      // A template chosen earlier is kept per user under the user ID key and used once. It is
      // removed only after quickCreateRequest returns, so if that call throws, the template stays
      // for the next attempt.
      if(userRequestObject.has(String.valueOf(userID)) && userRequestObject.optJSONObject(String.valueOf(userID)).has("templateID")) {
         responseObj = sdpBotUtil.quickCreateRequest(bodyObject.getJSONObject("value"), userID, userRequestObject.optJSONObject(String.valueOf(userID)).optLong("templateID"));
         userRequestObject.remove(String.valueOf(userID));
      }
      else {
         responseObj = sdpBotUtil.quickCreateRequest(bodyObject.getJSONObject("value"), userID, null);
      }
      return handleCreateRequestResponse(responseObj, bodyObject, userID);

   }


   /**
    * Status 2000 deletes the card that was replied to and posts a link to the new request. Status
    * 4000 deletes the card and posts an error message. Any other status returns an empty object.
    * bodyObject must contain replyToId, or getString throws before anything is sent.
    */
   public JSONObject handleCreateRequestResponse(JSONObject responseObj, JSONObject bodyObject, Long userID) throws Exception{

      JSONObject postObj = new JSONObject();
      SDResourceBundle bnd = new SDResourceBundle(userID);
      if(responseObj.getJSONObject("response_status").getLong("status_code") == 2000)
      {
         //Delete the activity that was replied to
         postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
         executeTeamsAction("deleteActivity",serviceID,userID,postObj);
         postObj = new JSONObject();

         postObj.put("type","message");
         // The message takes the request ID and a link to view the request under the current
         // helpdesk.
         postObj.put("text",bnd.getString("msteams.createrequest.success",new Object[] {responseObj.getJSONObject("request").getString("id"),ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+responseObj.getJSONObject("request").getLong("id")+"&PORTALID="+MDHThreadLocal.getHelpdesk()}));
         postObj.put("action","sendActivity");
      }
      else if(responseObj.getJSONObject("response_status").getLong("status_code") == 4000) {
         //Delete the activity that was replied to
         postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
         executeTeamsAction("deleteActivity",serviceID,userID,postObj);
         postObj = new JSONObject();
         postObj.put("type","message").put("action","sendActivity");
         // Only the first message in the response status is examined.
         JSONObject statusObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
         int statusCode = statusObj.getInt("status_code");
         if(statusCode == 4012) {
            if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
               postObj.put("text", "***" + bnd.getString("sdp.srequest.execute.failure.disabled.template") + "***");
            } else {
               postObj.put("text","***"+bnd.getString("api.validation.mandatory") + "***");
            }
         }
         else if(statusCode == 4001) {
            if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
               postObj.put("text","***"+bnd.getString("sdp.template.not.available") + "***");
            } else if(statusObj.has("fields")){
               postObj.put("text","***"+bnd.getString("sdp.api.invalid.fields") + "***");
            }
         }
      }
      return  postObj;
   }

   /**
    * serviceID and the service config are loaded lazily under the default helpdesk. The caller's
    * helpdesk is restored in the finally block on every path, including the early return.
    */
   public void notifyUser(String module, Long moduleID, String event, Long userID, JSONObject notification)throws Exception
   {
      Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
      if(serviceConfigObject == null || serviceID == null)
      {
          try
          {
              Long defaultHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
              MDHThreadLocal.setHelpdeskId(defaultHelpDeskID);

              serviceID = integrationUtil.getIntegrationServiceID("msTeams");
              serviceConfigObject = getIntegrationConfigfromVariables(serviceID);

              JSONObject userObj = getUserObject(userID);
              // With no user object the method returns here and sends no notification. The finally
              // block still restores the helpdesk.
              if (userObj == null)
              {
                  return;
              }
              MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
          } catch (Exception e)
          {
              e.printStackTrace();
          }
          finally {
              MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
          }
      }
      // Only users who have a login are notified.
      boolean userLoginExists = ServiceDeskUtil.getInstance().hasLogin(userID) != null ? true: false;

      if(userLoginExists)
      {
         String display_message = notification.getJSONObject("notification").optString("display_message","");

         if ("Request".equals(module))
         {
            // The request is fetched as the system user, so the lookup does not depend on the
            // notified user's permissions.
            JSONObject request = sdpBotUtil.getRequest(moduleID,ServiceDeskUtil.getInstance().getSystemUser()).getJSONObject("request");
            if(request != null){
               // Only these request events notify the user; any other event is ignored.
               switch (event)
               {
                  case "notes-add" :
                  case "req-assign" :
                  case "req-approval" :
                  case "req-approved" :
                  case "req-rejected" :
                  case "request-notes-mention" :
                  case "req-share" :
                  case "req-reply" :
                     notifyTechOnRequestAssign(request,userID,display_message,event,notification);
                     break;
               }
            }
         }
         else if("Purchase-Request".equals(module))
         {
            switch(event)
            {
               case "PR-approval" :
                  // Purchase request approvals carry no request object, so null is passed.
                  notifyTechOnRequestAssign(null,userID,display_message,event,notification);
                  break;
            }
         }
      }
   }

}
