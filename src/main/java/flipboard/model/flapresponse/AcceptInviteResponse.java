package flipboard.model.flapresponse;

/**
 * Answer to accepting an invitation.
 */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    public String magazineTarget;

    public String getMagazineTarget() { return magazineTarget; }
}
