/* Stand-in for the application's loading parameters: the real application is not in this project. */
package com.ixdaro.vallarel.application.internal.loading.impl;

/** How a table is loaded; the stand-in has no parameter beyond those of the sources. */
public class LoadingParams {
}
