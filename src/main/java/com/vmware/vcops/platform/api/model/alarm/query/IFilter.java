package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

/** A part of a query: a single field filter or a group of them. */
public interface IFilter extends Serializable {
}
