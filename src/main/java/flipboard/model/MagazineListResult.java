/*
 * Holds a magazine list answer: a success flag and the magazines, stored unchecked and possibly
 * null.
 */
package flipboard.model;

import java.util.List;

/**
 * The magazines of a user.
 */
public class MagazineListResult {
    public boolean success;
    public List<Magazine> magazines;

    public boolean getSuccess() { return success; }
    public List<Magazine> getMagazines() { return magazines; }
}
