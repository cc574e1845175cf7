/* Stand-in for the application's sources: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.source;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;

/** A source of data files, by key. */
public interface Source {

	String getKey();

	/** Loads the files of the cloud path of the context. */
	<EntityT extends ICloudEntity> void processCloudPath(SourceContext context);
}
