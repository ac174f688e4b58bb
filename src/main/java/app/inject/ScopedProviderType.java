package app.inject;

import app.provider.Provider;

/**
 * Marker type that adds nothing beyond Provider.
 */
public interface ScopedProviderType extends Provider {
}
