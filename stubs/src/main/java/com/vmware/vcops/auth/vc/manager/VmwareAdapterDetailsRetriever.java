package com.vmware.vcops.auth.vc.manager;

public class VmwareAdapterDetailsRetriever {
}
