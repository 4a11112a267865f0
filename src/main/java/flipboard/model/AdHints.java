package flipboard.model;

import java.util.List;

/**
 * Ad units and hints a section sends for its ads.
 */
public class AdHints {
    public List<AdUnit> units;

    public List<AdUnit> getUnits() { return units; }
}
