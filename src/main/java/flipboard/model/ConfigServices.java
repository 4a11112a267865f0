package flipboard.model;

import java.util.List;

/**
 * The services the configuration lists.
 */
public class ConfigServices {
    public List<ConfigService> services;

    public List<ConfigService> getServices() { return services; }
}
