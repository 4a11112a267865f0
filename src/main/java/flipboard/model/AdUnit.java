package flipboard.model;

import java.util.Map;

/**
 * An ad unit of an ad network, with its targeting key-values.
 */
public class AdUnit {
    public String type;
    public String unit_id;
    public Map<String,Object> kvs;

    public String getType() { return type; }
    public String getUnit_id() { return unit_id; }
    public Map<String,Object> getKvs() { return kvs; }

}
