package com.ixdaro.source.common.api.foundry.operation;

/** The scope of a data load operation. */
public interface IDataLoadScope {
}
