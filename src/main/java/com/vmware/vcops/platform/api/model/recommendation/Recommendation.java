package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;

public class Recommendation implements Serializable {
}
