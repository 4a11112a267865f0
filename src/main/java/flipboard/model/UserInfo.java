/*
 * Extends the shared base response with the signed-in user's id, services, magazines, experiments
 * and state revisions, all as public fields. It also holds a nested UserInfo of its own type,
 * which may be null.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

/**
 * The user as the server describes it after signing in.
 */
public class UserInfo extends flipboard.model.flapresponse.FlipboardBaseResponse {
    public UserInfo userInfo;
    public LoginDetails loginDetails;
    public Map<String,Object> experiments;
    public boolean hasToc;
    public String userid;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public StateRevisions stateRevisions;
    /**
     * privateProfile has no getter, so it is read as a field.
     */
    public boolean privateProfile;

    public UserInfo getUserInfo() { return userInfo; }
    public LoginDetails getLoginDetails() { return loginDetails; }
    public Map<String,Object> getExperiments() { return experiments; }
    public boolean getHasToc() { return hasToc; }
    public String getUserid() { return userid; }
    public List<UserService> getMyServices() { return myServices; }
    public List<Magazine> getMagazines() { return magazines; }
    public StateRevisions getStateRevisions() { return stateRevisions; }
    /** Why a login failed. */
    public static class LoginDetails {
        public int error;
    }

    /** Revisions of the user's state kept on the server. */
    public static class StateRevisions {
        /**
         * Integer rather than int, so a missing revision stays null instead of becoming 0.
         */
        public Integer user;
    }

}
