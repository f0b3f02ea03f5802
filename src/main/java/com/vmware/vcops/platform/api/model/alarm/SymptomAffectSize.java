package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

public class SymptomAffectSize implements Serializable {
}
