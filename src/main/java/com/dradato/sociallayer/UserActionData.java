package com.dradato.sociallayer;

/**
 * Public data holder for one user action.
 */
public class UserActionData {
    // variables
    public String instanceID;
    public String contextKey;
    public String dateModified;
    public String userID;
    public String displayName;
    public String profileUrl;
    public String contextName;
    /*
    * Motto: The main constructor to set the data into UserActionData
    *
    * Parameters:
    * String instanceId
    * String contextKey
    * String modifiedDate
    * String userId
    * String userDisplayName
    * String profileUrl
    * String contextName
    * */
    public UserActionData(
        String instanceId,
        String contextKey,
        String modifiedDate,
        String userId,
        String userDisplayName,
        String profileUrl,
        String contextName)
    {
        // The instanceId argument is stored in instanceID.
        this.instanceID = instanceId;
        this.contextKey = contextKey;
        this.dateModified = modifiedDate;
        this.userID = userId;
        this.displayName = userDisplayName;
        this.profileUrl = profileUrl;
        this.contextName = contextName;
    }
}
