/* Stand-in for the application's sources: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.source;

/** What a source needs to process a path. */
public interface SourceContext {
}
