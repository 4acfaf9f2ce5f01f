/*
 * Handles incoming push messages and turns them into notifications. A push addressed to an account
 * other than the logged-in one only triggers re-registration of the push token. Otherwise the
 * alertType chooses a branch. A new message either tells a visible inbox to refresh, or fetches
 * and stores the message and posts a notification that opens it. An organization status change
 * syncs organizations and posts a notification that opens the organization or directory screen.
 * Any other type posts an alert-list notification with a per-type notification id, so different
 * alert types do not replace one another.
 */
package com.melnofen.community.thompson;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutionException;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class GCMIntentService extends net.dorrilin.common.GCMIntentService
{
    /**
     * The two fixed ids mean a later new-message or org-status notification replaces the earlier
     * one of the same kind; alert ids start at FIRST_ALERT_ID and go up to FIRST_ALERT_ID + 5.
     */
    private static final int NEW_MESSAGE_ID = 100;
    private static final int ORG_STATUS_ID = 200;
    private static final int FIRST_ALERT_ID = 300;

    @Override
    protected void onMessage(Context context,Intent intent)
    {
        Data.resetDatabaseOnUpgrade();
        PLLog.debug(">>>>> GCM Message Received");

        String alertBody = intent.getStringExtra("alertBody");
        String alertType = intent.getStringExtra("alertType");
        // All extras arrive as strings; the numeric ones are parsed with Integer.parseInt, which
        // throws NumberFormatException on non-numeric text.
        String accountID = intent.getStringExtra("accountID");

        // Check if push is for a person that's not logged in/not current user.
        // Note that accountID from server will be as a string, not an int
        if (accountID != null && (!PLUtil.isLoggedIn() || Integer.parseInt(accountID) != PLUtil.getMyAccountID()))
        {
            PLLog.debug(">>>>> Received push for person not logged in. curAccountID: " + PLUtil.getMyAccountID() + ". account from notification: " + accountID);

            // Try to re-establish gcmToken with server
            Api.GcmTokenRegister();
        }
        else if (PLUtil.validateString(alertType))
        {
            switch (alertType)
            {
                case "NewMessage":
                    // Check if this is a new message for the currently logged in user
                    if (intent.hasExtra("messageID"))
                    {
                        // When the inbox is on screen it gets only a local refresh broadcast; no
                        // message is fetched and no notification is posted.
                        if(Inbox.isOnScreen)
                        {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_INBOX_CHANGED"));
                        }
                        else
                        {
                            int messageID = Integer.parseInt(intent.getStringExtra("messageID"));

                            JSONObject msg;
                            try
                            {
                                // Blocking fetch of the full message; on interruption or failure
                                // the break leaves the switch with nothing stored and no
                                // notification.
                                msg = Api.InboxMessageGet(messageID, new VolleyFuture<JSONObject>()).get();
                            }
                            catch (InterruptedException | ExecutionException e)
                            {
                                break;
                            }
                            // The message is stored locally before the notification that opens it
                            // is built.
                            CommunityDataUtil.insertInboxMessage(msg);
                            Intent messageIntent = new Intent(this, MessageViewPager.class);
                            messageIntent.putExtra("id", messageID);
                            messageIntent.putExtra("fromNotification", true);
                            // The parent stack makes Back from the opened message go through
                            // MessageViewPager's declared parents. FLAG_UPDATE_CURRENT with
                            // request code NEW_MESSAGE_ID reuses one PendingIntent and refreshes
                            // its extras, so tapping opens the newest message.
                            PendingIntent contentIntent = TaskStackBuilder.create(PLApplication.getContext())
                                    .addParentStack(MessageViewPager.class)
                                    .addNextIntent(messageIntent)
                                    .getPendingIntent(NEW_MESSAGE_ID, PendingIntent.FLAG_UPDATE_CURRENT);
                            postNotification(context, NEW_MESSAGE_ID, contentIntent, alertBody);
                        }
                    }
                    break;
                case "OrgStatusChange":
                    Intent nextIntent = null;
                    // Tracks which activity's parent stack is built; it stays OrganizationInfo
                    // unless the directory branch is taken, and orgID wins when both extras are
                    // present.
                    Class cls = OrganizationInfo.class;

                    if (intent.hasExtra("orgID"))
                    {
                        nextIntent = new Intent(this, OrganizationInfo.class);
                        nextIntent.putExtra("orgID", Integer.parseInt(intent.getStringExtra("orgID")));
                    }
                    else if (intent.hasExtra("directoryID"))
                    {
                        nextIntent = new Intent(this, Directory.class);
                        nextIntent.putExtra("extraID", Integer.parseInt(intent.getStringExtra("directoryID")));
                        cls = Directory.class;
                    }

                    // With neither orgID nor directoryID, nothing is synced and no notification is
                    // posted.
                    if (nextIntent != null)
                    {
                        nextIntent.putExtra("fromNotification", true);

                        // In case of an org status push, sync all Organizations
                        // so our local data stays accurate.
                        Organization.fetchAllFromServer();

                        PendingIntent contentIntent =
                                TaskStackBuilder.create(PLApplication.getContext())
                                        .addParentStack(cls)
                                        .addNextIntent(nextIntent)
                                        .getPendingIntent(ORG_STATUS_ID, PendingIntent.FLAG_UPDATE_CURRENT);
                        postNotification(context, ORG_STATUS_ID, contentIntent, alertBody);
                    }
                    break;
                default:
                    // Dynamically determine the alertID so we don't overwrite existing alerts
                    Intent alertIntent = new Intent();
                    alertIntent.setClass(this, AlertList.class);
                    alertIntent.putExtra("alertType", alertType);
                    alertIntent.putExtra("fromNotification", true);

                    int alertID = FIRST_ALERT_ID;
                    // Maps each known type to its own id; for example "MissingAssignment" gives
                    // 300 + 2 = 302. An unlisted type keeps 300 and so shares its slot with
                    // "ClassGradeUpdate".
                    switch (alertType)
                    {
                        case "ClassGradeUpdate":
                            alertID = FIRST_ALERT_ID;
                            break;
                        case "AssignmentUpdate":
                            alertID = FIRST_ALERT_ID + 1;
                            break;
                        case "MissingAssignment":
                            alertID = FIRST_ALERT_ID + 2;
                            break;
                        case "LowAssignmentScore":
                            alertID = FIRST_ALERT_ID + 3;
                            break;
                        case "ClassGradeDropped":
                            alertID = FIRST_ALERT_ID + 4;
                            break;
                        case "CafeteriaBalance":
                            alertID = FIRST_ALERT_ID + 5;
                            break;
                    }

                    // The request code equals the notification id, so each alert type keeps its
                    // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the alertType extra for
                    // repeats of the same type.
                    PendingIntent contentIntent =
                            TaskStackBuilder.create(PLApplication.getContext())
                                    .addParentStack(MessageViewPager.class)
                                    .addNextIntent(alertIntent)
                                    .getPendingIntent(alertID, PendingIntent.FLAG_UPDATE_CURRENT);
                    postNotification(context, alertID, contentIntent, alertBody);
                    break;
            }
        }
        else
        {
            PLLog.debug(">>>>> Received notification with no alertType.");
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        // A new registration id triggers the same token registration used when a push arrives for
        // the wrong account.
        Api.GcmTokenRegister();
    }
}
