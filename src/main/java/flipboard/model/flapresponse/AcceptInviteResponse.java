package flipboard.model.flapresponse;

/**
 * Answer to accepting an invitation.
 */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    public String magazineTarget;
    /** The magazine joined, as a section. */
    public java.util.List<flipboard.model.TocSection> results;
    /** True when accepting made a new section for the user. */
    public boolean created;

    public String getMagazineTarget() { return magazineTarget; }
}
